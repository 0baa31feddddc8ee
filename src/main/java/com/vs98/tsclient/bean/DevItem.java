/*
 * Plain serializable bean with getters and setters only and no checks, so any value, null
 * included, is kept as given.
 */
package com.vs98.tsclient.bean;

import java.io.Serializable;

/**
 * A stored camera: the row that DbUtils keeps for each device (its table is
 * com_vs98_tsclient_bean_DevItem) and the base of NetDevManager's DevNode.
 */
public class DevItem implements Serializable {
    /**
     * An int separate from devID; DevListAdapter shows devID, not this.
     */
    private int id;
    private String devID;
    private String user;
    private String pass;
    /**
     * The label DevListAdapter shows above the device id.
     */
    private String devName;
    private int camNum;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDevID() {
        return devID;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public int getCamNum() {
        return camNum;
    }

    public void setCamNum(int camNum) {
        this.camNum = camNum;
    }
}
