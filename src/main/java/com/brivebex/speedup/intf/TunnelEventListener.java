/*
 * In tests, event 1 follows dial-up, 2 a hang-up, and 3 a failed dial.
 */
package com.brivebex.speedup.intf;

/**
 * Receives the native tunnel's events, on the thread that raised them.
 */
public interface TunnelEventListener {
    void onTunnelEvent(int event, int code, String extra);
}
