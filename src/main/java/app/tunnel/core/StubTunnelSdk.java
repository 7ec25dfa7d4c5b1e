/*
 * Placeholder TunnelSdk that touches no native code: each int method returns 1000 and each String
 * method returns an empty string. Master holds it as sdk until Master.init passes its checks and
 * installs JniTunnelSdk, so calls made before that get these values instead of failing on a null
 * reference.
 */
package app.tunnel.core;

import com.brivebex.speedup.intf.AsyncInitCallback;
import com.brivebex.speedup.intf.BrokerInfo;
import com.brivebex.speedup.intf.TunnelEventListener;

/**
 * An empty implementation of {@link TunnelSdk}.
 *
 */

public class StubTunnelSdk implements TunnelSdk {

    @Override
    public int init(String appKey, AsyncInitCallback callback) {
        // Returns 1000 without invoking the callback, so a caller waiting on AsyncInitCallback
        // receives no result.
        return 1000;
    }

    @Override
    public int tcpBrokerAcquire(String dstHost, int dstPort, String proto, BrokerInfo brokerInfo) {
        return 1000;
    }

    @Override
    public int tcpBrokerRelease(int tcpBrokerId) {
        return 1000;
    }

    @Override
    public int getTrafficInfo(long[] values) {
        return 1000;
    }

    @Override
    public int hangUp() {
        return 1000;
    }

    @Override
    public int dialUp(String remoteIp4, String user, String password, String appName) {
        return 1000;
    }

    @Override
    public int setTunnelEventListener(TunnelEventListener listener) {
        return 1000;
    }

    @Override
    public int setLogLevel(int logLevel) {
        return 1000;
    }

    @Override
    public int setTunnelMode(int mode) {
        return 1000;
    }

    @Override
    public int updateToken(String token) {
        return 1000;
    }

    @Override
    public int setAuthHost(String host) {
        return 1000;
    }

    @Override
    public int setEnv(int env) {
        return 1000;
    }

    @Override
    public String getServerLabel() {
        return "";
    }

    @Override
    public String getDeviceId() {
        return "";
    }

    @Override
    public String getVersion() {
        return "";
    }

}
