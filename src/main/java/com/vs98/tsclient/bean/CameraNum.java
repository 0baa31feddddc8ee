/*
 * Pairs a NetDevManager device node with a list of its channel numbers; the fields are public, so
 * the setters are optional.
 */
package com.vs98.tsclient.bean;

import com.vs98.manager.NetDevManager;

import java.util.List;

public class CameraNum {
    public NetDevManager.DevNode node;
    public List<Integer> channelNumList;

    public void setNode(NetDevManager.DevNode node) {
        this.node = node;
    }

    public void setChannelNumList(List<Integer> channelNumList) {
        this.channelNumList = channelNumList;
    }

}
