/*
 * Implements TunnelSdk by forwarding nearly every call straight to the static native methods of
 * Jni, so every instance shares one native state. Only init does work of its own. It refuses
 * Android releases below Lollipop. In mode 0 it also starts BoostService and installs a
 * VpnStateWatcher. It then passes the application context, files directory, channel, app key, mode
 * and an optional callback adapter to Jni.init. tcpBrokerAcquire unpacks the native two-int output
 * into a BrokerInfo.
 */
package app.tunnel.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brivebex.speedup.BoostService;
import com.brivebex.speedup.Jni;
import com.brivebex.speedup.intf.AsyncInitCallback;
import com.brivebex.speedup.intf.BrokerInfo;
import com.brivebex.speedup.intf.TunnelEventListener;
import com.brivebex.speedup.intf.VPNStateListener;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * An implementation of {@link TunnelSdk}.
 *
 */

public class JniTunnelSdk implements TunnelSdk {

    /**
     * Installed on BoostService by init in mode 0. It holds its owner weakly, so the static
     * BoostService.vpnStateListener field does not keep this SDK object reachable.
     */
    public static class VpnStateWatcher implements VPNStateListener {
        public final WeakReference<JniTunnelSdk> owner;
        public VpnStateWatcher(JniTunnelSdk owner) {
            this.owner = new WeakReference<>(owner);
        }
        @Override
        public void onVPNStateChanged(boolean active, boolean necessary) {
            JniTunnelSdk tunnel = this.owner.get();
            // Once the owner has been collected, the event is ignored.
            if (tunnel == null) {
                return;
            }
            // Only a change to inactive acts, tearing down the native tunnel through Jni.hangUp;
            // the necessary flag is not consulted.
            if (!active) {
                Jni.hangUp();
            }
        }
    }

    /**
     * Bridges the native init callback to the public AsyncInitCallback, passing the native result
     * code through unchanged.
     */
    public static class InitCallbackAdapter implements Jni.InitCallback {
        public final AsyncInitCallback callback;

        public InitCallbackAdapter(AsyncInitCallback callback) {
            this.callback = callback;
        }

        @Override public void onSpeedupInitResult(int result) {
            this.callback.onSDKInitCompleted(result);
        }
    }

    public final Context appContext;
    public final String channel;
    /**
     * Tunnel mode fixed at construction: 0 makes init start BoostService, and the value is handed
     * unchanged to Jni.init.
     */
    public final int mode;

    public JniTunnelSdk(Context context, String channel, int mode) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // retained.
        appContext = context.getApplicationContext();
        this.channel = channel;
        this.mode = mode;
    }

    @Override
    public int init(String appKey, AsyncInitCallback callback) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Releases before Lollipop get 1014 before any service or native work begins.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            Log.e("speedup-master", String.format(Locale.US, "Illegal android version: %d.", sdkInt));
            return 1014;
        }

        if (mode == 0) {
            // In mode 0 the boost service must start first; if start reports failure, init returns
            // 1015 and native init is never called.
            if (!BoostService.start(appContext)) {
                Log.e("speedup-master", "Booster service start failed.");
                return 1015;
            }
            // Set only after a successful start; it replaces any listener already held in the
            // static field.
            BoostService.vpnStateListener = new VpnStateWatcher(this);
        }

        // A null callback reaches native code as null instead of being wrapped.
        Jni.InitCallback finalCallback = (callback == null ? null : new InitCallbackAdapter(callback));

        // Set before native init because Jni.startServiceIfNeed passes this field to
        // BoostService.start.
        Jni.appContext = appContext.getApplicationContext();

        // The app's files directory becomes the native working directory, and the native result
        // code is returned as is.
        return Jni.init(appContext.getApplicationContext(), sdkInt, appContext.getFilesDir().getAbsolutePath(), channel, appKey, mode, finalCallback);
    }

    @Override
    public int setAuthHost(String host) {
        return Jni.setAuthHost(host);
    }

    @Override
    public String getDeviceId() {
        return Jni.getDeviceId();
    }

    @Override
    public String getServerLabel() {
        return Jni.getServerLabel();
    }

    @Override
    public String getVersion() {
        return Jni.getVersion();
    }

    @Override
    public int tcpBrokerRelease(int brokerId) {
        return Jni.tcpBrokerRelease(brokerId);
    }

    @Override
    public int setTunnelMode(int mode) {
        return Jni.setTunnelMode(mode);
    }

    @Override
    public int setLogLevel(int logLevel) {
        return Jni.setLogLevel(logLevel);
    }

    @Override
    public int setTunnelEventListener(TunnelEventListener listener) {
        return Jni.setTunnelEventListener(listener);
    }

    @Override
    public int dialUp(String remoteIp4, String user, String password, String appName) {
        return Jni.dialUp(remoteIp4, user, password, appName);
    }

    @Override
    public int hangUp() {
        return Jni.hangUp();
    }

    @Override
    public int updateToken(String token) {
        return Jni.updateToken(token);
    }

    @Override
    public int getTrafficInfo(long[] values) {
        return Jni.getTrafficInfo(values);
    }

    @Override
    public int tcpBrokerAcquire(String dstHost, int dstPort, String proto,
                                BrokerInfo brokerInfo) {
        // Native code writes the broker id to index 0 and the port to index 1. brokerInfo is
        // written only on result 0, so on failure it keeps its previous contents.
        int[] outVals = new int[2];
        int result = Jni.tcpBrokerAcquire(dstHost, dstPort, proto, outVals);
        if (result == 0) {
            brokerInfo.brokerId = outVals[0];
            brokerInfo.brokerPort = outVals[1];
        }
        return result;
    }

    @Override
    public int setEnv(int env) {
        return Jni.setEnv(env);
    }

}
