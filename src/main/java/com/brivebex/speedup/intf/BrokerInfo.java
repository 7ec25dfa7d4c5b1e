/*
 * An output holder; MasterTest connects to brokerPort on loopback and releases by brokerId.
 */
package com.brivebex.speedup.intf;

/**
 * Filled by Master.tcpBrokerAcquire when it returns 0.
 */
public class BrokerInfo {
    public int brokerId;
    public int brokerPort;
}
