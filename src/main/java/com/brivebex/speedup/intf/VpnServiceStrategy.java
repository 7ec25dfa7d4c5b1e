/*
 * Holds three filter constants and one writable static mode shared by the whole process;
 * applyFilter treats any value besides 1 and 2 like FILTER_NONE and adds no app rule.
 */
package com.brivebex.speedup.intf;

/**
 * Which apps the VPN carries, read by BoostService.applyFilter when the VPN is built.
 */
public class VpnServiceStrategy {
    /** Every app goes through the VPN. */
    public static final int FILTER_NONE = 0;
    /** Only this app goes through the VPN. */
    public static final int FILTER_ONLY_SELF = 1;
    /** Every app but this one goes through the VPN. */
    public static final int FILTER_EXCEPT_SELF = 2;

    public static int appFilterMode = FILTER_NONE;
}
