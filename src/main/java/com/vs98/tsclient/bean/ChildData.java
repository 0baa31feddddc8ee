/*
 * One camera channel under a node, identified by nodeID and channelNo, with a checked flag for
 * selection.
 */
package com.vs98.tsclient.bean;

public class ChildData {
    public String nodeID;//该节点的imei号
    public int channelNo;//该节点下的摄像头通道号
    public boolean checked;

    @Override
    public String toString() {
        return "ChildData{" +
                "channelNo=" + channelNo +
                ", checked=" + checked +
                ", nodeID='" + nodeID + '\'' +
                '}';
    }
}
