/*
 * onRevoke passes active false and, as necessary, whether the VPN had been active.
 */
package com.brivebex.speedup.intf;

/**
 * Told by BoostService when its VPN becomes active or stops being active.
 */
public interface VPNStateListener {
    void onVPNStateChanged(boolean active, boolean necessary);
}
