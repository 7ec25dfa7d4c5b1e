/*
 * Bridge between the native speedup library and Android: it loads the library on first use,
 * declares the native entry points, and offers static helpers for VPN setup, socket protection,
 * disconnection, HTTP requests and starting BoostService. The VPN helpers share state through
 * BoostService.service and its tunnelActive flag. Establishing an interface sets the flag, and
 * protectSocket calls protect only while it is set. appContext must be set, as JniTunnelSdk.init
 * does, before startServiceIfNeed can start the service.
 */
package com.brivebex.speedup;

import app.tunnel.core.MainHandler;
import app.tunnel.core.ThreadUtils;
import app.tunnel.core.VpnConfig;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import com.brivebex.speedup.intf.VpnServiceStrategy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Jni {

    static {
        System.loadLibrary("speedup");
    }

    /**
     * Written by JniTunnelSdk.init and passed by startServiceIfNeed to BoostService.start.
     */
    public static Context appContext = null;

    /**
     * On success errorCode is 0 and vpnFd is the detached descriptor; otherwise errorCode holds
     * the failure code chosen in establishVpnService.
     */
    public static class EstablishResult {
        public final int vpnFd;
        public final int errorCode;

        public EstablishResult(BoostService.VpnFdResult result) {
            this.errorCode = result.errorCode;
            this.vpnFd = result.vpnFd;
        }
    }

    public static class HttpResponseInfo {
        public int code;
        public String content;
        public String eTag;
        public String cacheControl;
    }

    /**
     * Checks run in order: a pre-Lollipop device gives 1014, and no running BoostService gives
     * 1008. Otherwise the builder is configured, and a failure maps to a code: a missing package
     * in applyFilter gives 8001, an IOException in the inner block gives 8009, and any other
     * RuntimeException during configuration gives 8010.
     */
    private static EstablishResult establishVpnService(String addr,
                                                       String subnet,
                                                       String dns,
                                                       int mtu) {
        BoostService.VpnFdResult result = null;

        VpnConfig config = new VpnConfig(addr, subnet, dns, mtu);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result = BoostService.VpnFdResult.error(1014);
        } else if (BoostService.service == null) {
            result = BoostService.VpnFdResult.error(1008);
        } else {
            BoostService service = BoostService.service;
            // The service is marked active before building, and this method does not reset that on
            // failure.
            service.setActive(true);
            Log.d("speedup-master", "establish ...");
            VpnService.Builder builder = service.new Builder();
            int errCode = 0;
            try {
                builder.setSession(BoostService.sessionName());
                builder.setMtu(config.mtu);

                try {
                    builder.addDnsServer(config.dnsServer);
                    Log.i("speedup-master", String.format("Set DNS IP: %s", config.dnsServer));

                    // A non-zero code from applyConfig skips applyFilter and becomes the result.
                    errCode = BoostService.applyConfig(builder, config);
                    if (errCode == 0) {
                        try {
                            service.applyFilter(builder, VpnServiceStrategy.appFilterMode);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            errCode = 8001;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    errCode = 8009;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                errCode = 8010;
            }

            if (errCode != 0) {
                result = BoostService.VpnFdResult.error(errCode);
            } else {
                // establish returning null gives 8002, a thrown Exception 8003 and a thrown Error
                // 8004; in each case fd ends null, so the success branch is skipped.
                ParcelFileDescriptor fd;
                try {
                    fd = builder.establish();
                    if (fd == null) {
                        result = BoostService.VpnFdResult.error(8002);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = BoostService.VpnFdResult.error(8003);
                    fd = null;
                } catch (Error e) {
                    e.printStackTrace();
                    result = BoostService.VpnFdResult.error(8004);
                    fd = null;
                }
                if (fd != null) {
                    Log.d("speedup-master", "establish success");
                    // tunnelActive is set before the state notification, and from this point
                    // protectSocket really protects sockets.
                    service.tunnelActive = true;
                    service.notifyState(true, false);
                    // detachFd hands ownership of the raw descriptor to the caller, so the
                    // ParcelFileDescriptor no longer closes it.
                    int vpnFd = fd.detachFd();
                    result = new BoostService.VpnFdResult(0, vpnFd);
                }
            }
        }
        return new EstablishResult(result);
    }

    /**
     * Returns true without protecting when no service exists or the tunnel is inactive, so only a
     * live tunnel whose protect call fails yields false.
     */
    private static boolean protectSocket(int socketFd) {
        BoostService service = BoostService.service;
        return service == null || !service.tunnelActive || service.protect(socketFd);
    }

    /**
     * Only clears the service's active flag and leaves tunnelActive as it is; does nothing when no
     * service is running.
     */
    private static void disconnectVpnService() {
        BoostService service = BoostService.service;
        if (service != null) {
            service.setActive(false);
        }
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks and decodes it as UTF-8; both streams are
     * closed quietly even when reading throws.
     */
    public static String readBody(HttpURLConnection conn) throws IOException {
        byte[] content = null;
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream cache = new ByteArrayOutputStream(4096);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int len = in.read(buffer);
                    if (len <= 0) {
                        break;
                    }
                    cache.write(buffer, 0, len);
                }
            } finally {
                BoostService.QuietCloser.closeQuietly(cache);
            }
            content = cache.toByteArray();
        } finally {
            BoostService.QuietCloser.closeQuietly(in);
        }
        return new String(content, StandardCharsets.UTF_8);
    }

    /**
     * Does nothing when a service exists. BoostService.start always runs on the main thread:
     * directly when the caller is already there, otherwise posted through MainHandler, so it
     * happens after this method returns.
     */
    private static void startServiceIfNeed() {
        if (BoostService.service != null) return;

        if (ThreadUtils.isMainThread()) {
            BoostService.start(appContext);
        } else {
            MainHandler.INSTANCE.handler.post(new Runnable (){
                @Override public void run() {
                    BoostService.start(appContext);
                }
            });
        }
    }

    /**
     * Sends one request with a 5 s connect and 8 s read timeout, writing a body only when data is
     * non-empty. headers is a CRLF-separated block, so "Accept: text/plain\r\nX-A" yields
     * ("Accept","text/plain") and ("X-A",""). Any IOException propagates, and the connection is
     * disconnected once reading ends or fails.
     */
    public static HttpResponseInfo performHttpRequest(String method, String url, String headers, byte[] data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5*1000);
        conn.setReadTimeout(8*1000);

        // add headers
        if (headers != null) {
            ArrayList<Pair<String, String>> hs = new ArrayList<>(4);
            for (String h : headers.split("\r\n")) {
                int index = h.indexOf(':');
                // Only the first colon splits, so values may themselves contain colons.
                String key = (index < 0 ? h : h.substring(0, index)).trim();
                String val = (index < 0 ? "" : h.substring(index + 1)).trim();
                hs.add(new Pair<>(key, val));
            }
            for (Pair<String, String> pair : hs) {
                conn.addRequestProperty(pair.first, pair.second);
            }
        }

        // write content.
        if (data != null && data.length > 0) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                BoostService.QuietCloser.closeQuietly(out);
            }
        }

        conn.connect();
        HttpResponseInfo info = new HttpResponseInfo();
        try {
            info.code = conn.getResponseCode();
            info.content = readBody(conn);
            info.eTag = conn.getHeaderField("ETag");
            info.cacheControl = conn.getHeaderField("Cache-Control");
        } finally {
            conn.disconnect();
        }
        return info;
    }

    /**
     * Same as performHttpRequest, but prints the stack trace of an IOException before rethrowing
     * it unchanged.
     */
    public static HttpResponseInfo httpRequest(String method, String url, String headers, byte[] data) throws IOException {
        try {
            return performHttpRequest(method, url, headers, data);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public interface InitCallback {
        void onSpeedupInitResult(int ret);
    }

    public static native int init(Context context,
                                  int androidVer,
                                  String workDir,
                                  String channelName,
                                  String appKey,
                                  int tunnelMode,
                                  InitCallback callback);

    public static native int hangUp();

    public static native int dialUp(String server,
                                    String ts,
                                    String key,
                                    String pkgId);

    public static native int setTunnelMode(int mode);

    public static native int setEnv(int env);

    public static native int setLogLevel(int logLevel);

    public static native int setTunnelEventListener(Object listener);

    public static native int setAuthHost(String host);

    public static native int x1024(byte[] code);

    public static native int updateToken(String token);

    /**
     * outVals needs at least two slots, since JniTunnelSdk reads index 0 as broker id and index 1
     * as port.
     */
    public static native int tcpBrokerAcquire(String serverIp,
                                              int serverPort,
                                              String cmd,
                                              int[] outVals);

    public static native int tcpBrokerRelease(int brokerId);

    /**
     * Master reads three slots from outVals: duration, uploaded bytes and downloaded bytes.
     */
    public static native int getTrafficInfo(long[] outVals);

    public static native String getDeviceId();

    public static native String getVersion();

    public static native String getServerLabel();

}
