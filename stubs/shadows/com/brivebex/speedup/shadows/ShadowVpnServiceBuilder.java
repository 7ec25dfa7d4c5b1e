// Stand-in for Android's VPN layer under Robolectric: VpnService.Builder.addDnsServer(String) (which
// needs Android's InetAddress.parseNumericAddress) and establish(), whose tun device is a real file.
package com.brivebex.speedup.shadows;

import android.app.Application;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder realBuilder;

    /** Hands on to the InetAddress overload; a bad address throws as on Android. */
    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        try {
            // Unlike Android, which parses numeric addresses only, getByName also takes host names
            // and looks them up.
            return realBuilder.addDnsServer(InetAddress.getByName(address));
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
    }

    /** As on Android, null while the app is not prepared; else the file cache/tun, emptied. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        Application app = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(app) != null) return null;
        try {
            // Unlike a tun device, this is a plain file, so reads give back what was written to
            // it, not routed packets.
            return ParcelFileDescriptor.open(new File(app.getCacheDir(), "tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
