/*
 * Stand-in for the TUTK IOTC SDK's session information (com.tutk.IOTC.St_SInfoEx, part of a native
 * library served nowhere): the fields NetDevManager prints, filled by IOTCAPIs.IOTC_Session_Check_Ex
 * from the stand-in cameras (StubCameras).
 */
package com.tutk.IOTC;

public class St_SInfoEx {
    public byte Mode; // 0 P2P, 1 relay, 2 LAN
    public byte[] RemoteIP = new byte[47];
    public int RemotePort;
    public byte[] RemoteWANIP = new byte[47];
    public int RemoteWANPort;
    public int LocalNatType;
    public int RemoteNatType;
    public int RelayType;
    public int IOTCVersion;
}
