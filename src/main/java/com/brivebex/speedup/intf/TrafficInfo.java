/*
 * Plain fields; upBytes counts the bytes written into the tun, per MasterTest.
 */
package com.brivebex.speedup.intf;

/**
 * Duration of the tunnel and the bytes it carried, as Master.getTrafficInfo reads them.
 */
public class TrafficInfo {
    public long duration;
    public long upBytes;
    public long downBytes;
}
