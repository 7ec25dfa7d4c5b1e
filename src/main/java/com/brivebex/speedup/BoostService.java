/*
 * Runs as Android's VpnService and offers static helpers for building the tun device: applyConfig
 * sets the address and a catch-all route, and applyFilter picks the apps carried. The instance is
 * published in service only between onCreate and onDestroy, so static callers must expect null.
 * Changes reach the one static vpnStateListener through notifyState.
 */
package com.brivebex.speedup;

import app.tunnel.core.VpnConfig;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.util.Log;

import com.brivebex.speedup.intf.VPNStateListener;
import com.brivebex.speedup.intf.VpnServiceStrategy;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * The VPN service that the native engine builds its tun device in, through Jni.
 */
public class BoostService extends VpnService {

    /** Returned by applyConfig for a subnet mask that is not a netmask. */
    public static final int ERROR_BAD_SUBNET = 8005;

    /** The running service, set in onCreate and cleared in onDestroy. */
    public static BoostService service = null;

    /**
     * Init installs JniTunnelSdk's watcher here, per MasterTest; while null, changes go
     * unreported.
     */
    public static VPNStateListener vpnStateListener = null;

    /** True while a tun device built by this service is up. */
    public boolean tunnelActive = false;

    /**
     * Whether the VPN counts as up; onRevoke reads it so the listener learns whether a live tunnel
     * was lost.
     */
    private boolean active = false;

    public static class VpnFdResult {
        public final int errorCode;
        public final int vpnFd;

        public VpnFdResult(int errorCode, int vpnFd) {
            this.errorCode = errorCode;
            this.vpnFd = vpnFd;
        }

        public static VpnFdResult error(int errorCode) {
            return new VpnFdResult(errorCode, -1);
        }
    }

    public static class QuietCloser {
        public static void closeQuietly(Closeable closeable) {
            if (closeable == null) return;
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing to do: the stream is finished with either way.
            }
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override public void onDestroy() {
        // Cleared before super.onDestroy so static callers stop reaching a service that is
        // shutting down.
        service = null;
        super.onDestroy();
    }

    /**
     * The user or another VPN app took the VPN away: the tunnel is gone, and the listener decides
     * what the native side does about it.
     */
    @Override public void onRevoke() {
        boolean wasActive = active;
        setActive(false);
        notifyState(false, wasActive);
    }

    /**
     * Returns false when Android refuses the start or throws.
     */
    public static boolean start(Context context) {
        try {
            ComponentName name = context.startService(new Intent(context, BoostService.class));
            // startService gives null when no such service exists; a refused start throws instead.
            if (name != null) return true;
            Log.e("speedup-master", "BoostService was not found.");
        } catch (RuntimeException e) {
            Log.e("speedup-master", "BoostService start refused.", e);
        }
        return false;
    }

    public static String sessionName() {
        return "SpeedUp";
    }

    /**
     * Adds the tun address, with the prefix of config.subnet (/32 without one), and a route that
     * sends all traffic into the tunnel. A malformed address throws UnknownHostException.
     */
    public static int applyConfig(VpnService.Builder builder, VpnConfig config) throws IOException {
        int prefix = 32;
        if (config.subnet != null) {
            int bits = ByteBuffer.wrap(parseAddress(config.subnet).getAddress()).getInt();
            prefix = Integer.bitCount(bits);
            if (bits != (prefix == 0 ? 0 : -1 << (32 - prefix))) {
                Log.e("speedup-master", "Not a netmask: " + config.subnet);
                // Returns before the builder is touched, so a refused mask adds neither address
                // nor route.
                return ERROR_BAD_SUBNET;
            }
        }
        // A bad address throws here, still before anything is added to the builder.
        builder.addAddress(parseAddress(config.address), prefix);
        builder.addRoute(InetAddress.getByAddress(new byte[4]), 0);
        return 0;
    }

    /**
     * Parses a dotted IPv4 address without a name lookup.
     */
    private static InetAddress parseAddress(String text) throws UnknownHostException {
        // The -1 limit keeps trailing empty fields, so "1.2.3.4." gives five parts and is refused;
        // null gives no parts.
        String[] parts = (text == null ? new String[0] : text.split("\\.", -1));
        if (parts.length != 4) throw new UnknownHostException(text);
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int value;
            try {
                value = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new UnknownHostException(text);
            }
            if (value < 0 || value > 255) throw new UnknownHostException(text);
            bytes[i] = (byte) value;
        }
        return InetAddress.getByAddress(bytes);
    }

    public void applyFilter(VpnService.Builder builder, int mode)
            throws PackageManager.NameNotFoundException {
        // Any other mode, FILTER_NONE included, adds no app rule, so every app is carried.
        if (mode == VpnServiceStrategy.FILTER_ONLY_SELF) {
            builder.addAllowedApplication(getPackageName());
        } else if (mode == VpnServiceStrategy.FILTER_EXCEPT_SELF) {
            builder.addDisallowedApplication(getPackageName());
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        // Only the off switch touches tunnelActive; turning active on leaves it as it was.
        if (!active) {
            tunnelActive = false;
        }
    }

    public void notifyState(boolean active, boolean necessary) {
        // Read once into a local so a listener cleared meanwhile cannot cause a null dereference.
        VPNStateListener listener = vpnStateListener;
        if (listener != null) {
            listener.onVPNStateChanged(active, necessary);
        }
    }
}
