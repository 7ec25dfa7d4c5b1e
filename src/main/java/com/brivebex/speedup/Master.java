/*
 * Static entry point that holds one shared TunnelSdk and forwards nearly every call to it; x1024
 * instead goes to Jni directly. sdk starts as StubTunnelSdk, so calls before init return
 * placeholder values. init validates its arguments, lets only one call through via the initialized
 * flag, then installs JniTunnelSdk and returns its init result.
 */
package com.brivebex.speedup;

import app.tunnel.core.JniTunnelSdk;
import app.tunnel.core.StubTunnelSdk;
import app.tunnel.core.TunnelSdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brivebex.speedup.intf.AsyncInitCallback;
import com.brivebex.speedup.intf.BrokerInfo;
import com.brivebex.speedup.intf.TrafficInfo;
import com.brivebex.speedup.intf.TunnelEventListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class Master {
    /**
     * Becomes true on the first init call that passes the argument checks and is not reset here,
     * even if the SDK's own init then fails.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static TunnelSdk sdk = new StubTunnelSdk();

    public static final int INIT_RESULT_OK =  0;
    public static final int INIT_RESULT_PENDING =  1;

    public static int setEnv(int env) {
        return sdk.setEnv(env);
    }

    public static int updateToken(String token) {
        return sdk.updateToken(token);
    }

    public static String getDeviceId() {
        return sdk.getDeviceId();
    }

    public static int x1024(byte[] code) {
        return Jni.x1024(code);
    }

    public static int setAuthHost(String host) {
        return sdk.setAuthHost(host);
    }

    public static int init(Context context,
                           String channel,
                           String appKey,
                           int tunnelMode,
                           AsyncInitCallback callback) {
        // Bad arguments return 1012 before the flag is touched, so a corrected later call can
        // still initialise.
        if (context == null
                || TextUtils.isEmpty(channel)
                || TextUtils.isEmpty(appKey)) {
            Log.e("speedup-master", "Invalid arguments for init()");
            return 1012;
        }

        // compareAndSet lets only one caller past even under concurrent calls; later calls return
        // 1002 and leave sdk unchanged.
        if (!initialized.compareAndSet(false, true)) {
            return 1002;
        }

        sdk = new JniTunnelSdk(context, channel, tunnelMode);

        return sdk.init(appKey, callback);
    }

    public static int setTunnelMode(int mode) {
        return sdk.setTunnelMode(mode);
    }

    public static int setLogLevel(int logLevel) {
        return sdk.setLogLevel(logLevel);
    }

    public static int setTunnelEventListener(TunnelEventListener listener) {
        return sdk.setTunnelEventListener(listener);
    }

    public static int dialUp(String remoteIp4, String user, String password, String appName) {
        return sdk.dialUp(remoteIp4, user, password, appName);
    }

    public static int hangUp() {
        return sdk.hangUp();
    }

    public static int tcpBrokerAcquire(String dstHost,
                                       int dstPort,
                                       String proto,
                                       BrokerInfo brokerInfo) {
        return sdk.tcpBrokerAcquire(dstHost, dstPort, proto, brokerInfo);
    }

    public static int tcpBrokerRelease(int tcpBrokerId) {
        return sdk.tcpBrokerRelease(tcpBrokerId);
    }

    public static TrafficInfo getTrafficInfo() {
        // Slots 0, 1 and 2 become duration, up and down bytes; any non-zero code, including the
        // stub's 1000 before init, yields null.
        long[] outVals = new long[3];
        int errorCode = sdk.getTrafficInfo(outVals);
        if (errorCode == 0) {
            TrafficInfo info = new TrafficInfo();
            info.duration = outVals[0];
            info.upBytes = outVals[1];
            info.downBytes = outVals[2];
            return info;
        }
        return null;
    }

    public static String getVersion() {
        return sdk.getVersion();
    }

    public static String getServerLabel() {
        return sdk.getServerLabel();
    }

    /**
     * Values for setEnv, passed to the SDK unchanged.
     */
    public static final int ENV_PRO = 0;
    public static final int ENV_PRE = 1;
    public static final int ENV_TST = 2;
    public static final int ENV_DEV = 3;
}
