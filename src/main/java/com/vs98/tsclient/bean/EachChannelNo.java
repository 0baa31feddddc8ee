/*
 * Pairs a device node with one boxed channel number, which may be null.
 */
package com.vs98.tsclient.bean;

import com.vs98.manager.NetDevManager;

public class EachChannelNo {
    public NetDevManager.DevNode node;
    public Integer channelNo;
}
