/*
 * Serializable request for one device channel, with wndIndex picking the display window.
 */
package com.vs98.tsclient.bean;

import java.io.Serializable;

public class RequesetBean implements Serializable {
    public String devID;
    public int channelNo;
    public int wndIndex;//for surfaceView

    /**
     * A fixed id keeps serialized forms readable across builds as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = -2300611876613014859L;

    @Override
    public String toString() {
        return "RequesetBean{" +
                "devID='" + devID + '\'' +
                ", channelNo=" + channelNo +
                ", wndIndex=" + wndIndex +
                '}';
    }
}
