/*
 * One saved wireless account with a public numeric id; SSID, BSSID and password sit behind plain
 * getters and setters that do no checks, so null is accepted.
 */
package com.vs98.tsclient.bean;

public class WlanAccountBean {
    public int id;
    private String ssid;
    private String bssid;
    private String pwd;

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    @Override
    public String toString() {
        return "WlanAccountBean{" +
                "id=" + id +
                ", ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", pwd='" + pwd + '\'' +
                '}';
    }
}
