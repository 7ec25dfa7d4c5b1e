/*
 * Master routes most of its calls through this contract to either StubTunnelSdk or JniTunnelSdk.
 * The int results are status codes; JniTunnelSdk.tcpBrokerAcquire and Master.getTrafficInfo treat
 * 0 as success and read output values only then.
 */
package app.tunnel.core;

import com.brivebex.speedup.intf.AsyncInitCallback;
import com.brivebex.speedup.intf.BrokerInfo;
import com.brivebex.speedup.intf.TunnelEventListener;

/**
 * An interface for tunnel sdk.
 *
 */

public interface TunnelSdk {

    int init(String appKey, AsyncInitCallback callback);

    int setAuthHost(String host);
    String getDeviceId();
    String getServerLabel();
    String getVersion();
    int tcpBrokerRelease(int tcpBrokerId);
    int setTunnelMode(int mode);
    int setLogLevel(int logLevel);
    int setTunnelEventListener(TunnelEventListener listener);
    int dialUp(String remoteIp4, String user, String password, String appName);

    int hangUp();

    int updateToken(String token);
    int getTrafficInfo(long[] values);
    int tcpBrokerAcquire(String dstHost, int dstPort, String proto, BrokerInfo brokerInfo);
    int setEnv(int env);

}
