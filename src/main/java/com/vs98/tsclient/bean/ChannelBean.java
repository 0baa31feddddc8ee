/*
 * Holds a device id and a channel name stored as an int.
 */
package com.vs98.tsclient.bean;

public class ChannelBean {
    public String devID;//下级节点的设备ID
    public int channelName;
}
