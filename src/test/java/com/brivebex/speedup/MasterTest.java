/*
 * Robolectric tests of Master's static API. They cover the stub answers before init, init's checks
 * and the service start, and then dial-up, hang-up, revocation, brokers and setters, judged by
 * result codes and the event list. Statics such as SDK_INT, BoostService.service and the prepare
 * result are patched and put back, because the sandbox keeps static state between tests.
 */
package com.brivebex.speedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import app.tunnel.core.JniTunnelSdk;
import com.brivebex.sdwan.bridge.brivebex.DartSide;
import com.brivebex.speedup.intf.BrokerInfo;
import com.brivebex.speedup.intf.TrafficInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/** The SDK as Android callers use it: Master over JniTunnelSdk, the engine and BoostService. */
@RunWith(RobolectricTestRunner.class)
public class MasterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<Integer> initResults = new ArrayList<>();

    @Before
    public void setBack() {
        // Each test starts from DartSide.reset because SDK and service state is static.
        DartSide.reset();
    }

    /** Init in the given mode, with BoostService created from its start intent in mode 0. */
    private void init(int mode) {
        assertEquals(0, Master.init(app, "channel", "key", mode, initResults::add));
        // init only asks for the service start; Robolectric queues it, and startRequestedService
        // creates BoostService from it.
        DartSide.startRequestedService();
        // Events are recorded as event/code/extra, such as "1/0/server1".
        Master.setTunnelEventListener((event, code, extra) -> events.add(event + "/" + code + "/" + extra));
    }

    @Test
    public void beforeInitEveryCallGetsTheStubAnswer() {
        BrokerInfo broker = new BrokerInfo();
        // 1000 is the answer every call gets before init; the broker stays unfilled.
        assertEquals(1000, Master.tcpBrokerAcquire("localhost", 80, "tcp", broker));
        assertEquals(0, broker.brokerPort);
        assertEquals(1000, Master.dialUp("s", "u", "p", "a"));
        assertEquals(1000, Master.setEnv(Master.ENV_PRO));
        assertNull(Master.getTrafficInfo());
        assertEquals("", Master.getDeviceId());
        assertEquals("", Master.getVersion());
    }

    @Test
    public void initChecksArgumentsThenRunsOnlyOnce() {
        // An empty channel gives 1012 and leaves initialized false, so a valid init may follow.
        assertEquals(1012, Master.init(app, "", "key", 1, null));
        assertFalse(Master.initialized.get());
        init(0);
        assertEquals(List.of(0), initResults);
        assertTrue(BoostService.vpnStateListener instanceof JniTunnelSdk.VpnStateWatcher);
        assertNotNull(BoostService.service);
        // A second init is answered 1002 once initialized is set.
        assertEquals(1002, Master.init(app, "channel", "key", 0, null));
    }

    @Test
    public void initGives1015WhenAndroidRefusesTheServiceAnd1014BelowLollipop() {
        Context refusing = new ContextWrapper(app) {
            // Returns the wrapper itself so Master sees the refusing startService even if it
            // switches to the application context.
            @Override public Context getApplicationContext() {
                return this;
            }

            @Override public ComponentName startService(Intent service) {
                // A null ComponentName makes BoostService.start return false, which init reports
                // as 1015.
                return null;
            }
        };
        assertEquals(1015, Master.init(refusing, "channel", "key", 0, null));
        // Cleared by hand so the next init is not answered 1002.
        Master.initialized.set(false);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            assertEquals(1014, Master.init(app, "channel", "key", 0, null));
        } finally {
            // SDK_INT is static, so it is written back in finally to keep the KITKAT value out of
            // later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void dialUpBuildsTheTunDeviceCountsItsTrafficAndHangUpTearsItDown() throws Exception {
        init(0);
        // A null prepare result means consent is already given; without it the VPN step fails with
        // 8002, as the next test shows.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(0, Master.dialUp("server1", "ts", null, "pkg"));
        assertTrue(BoostService.service.tunnelActive);
        assertEquals("server1", Master.getServerLabel());
        // Bytes appended to the file tun in the cache directory count as tunnel traffic here: 1200
        // written are read back as 1200 upBytes.
        try (FileOutputStream tun = new FileOutputStream(new File(app.getCacheDir(), "tun"), true)) {
            tun.write(new byte[1200]);
        }
        TrafficInfo traffic = Master.getTrafficInfo();
        assertEquals(1200, traffic.upBytes);
        assertEquals(0, Master.hangUp());
        assertFalse(BoostService.service.tunnelActive);
        assertEquals(List.of("1/0/server1", "2/0/null"), events);
        // Duration reads 0 once the tunnel is down.
        assertEquals(0, Master.getTrafficInfo().duration);
    }

    @Test
    public void dialUpFailsWithTheCodeOfTheVpnStep() {
        init(0);
        BoostService service = BoostService.service;
        BoostService.service = null;
        // With no service the VPN step fails with 1008, and with the service but no prior consent
        // with 8002; each failure fires event 3 carrying its code.
        assertEquals(1008, Master.dialUp("server1", "ts", null, "pkg"));
        BoostService.service = service;
        assertEquals(8002, Master.dialUp("server1", "ts", null, "pkg"));
        assertEquals(List.of("3/1008/null", "3/8002/null"), events);
        assertEquals(1012, Master.dialUp("", "ts", null, "pkg"));
        ShadowVpnService.setPrepareResult(null);
        // establishVpnService is private, so it is called by reflection; a part of 300 makes the
        // address unparsable and the result 8009.
        Jni.EstablishResult bad = ReflectionHelpers.callStaticMethod(Jni.class, "establishVpnService",
                ReflectionHelpers.ClassParameter.from(String.class, "10.0.0.300"),
                ReflectionHelpers.ClassParameter.from(String.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, "10.0.0.1"),
                ReflectionHelpers.ClassParameter.from(int.class, 1400));
        assertEquals(8009, bad.errorCode);
    }

    @Test
    public void aRevokedVpnHangsTheTunnelUp() {
        init(0);
        ShadowVpnService.setPrepareResult(null);
        Master.dialUp("server1", "ts", null, "pkg");
        // onRevoke reaches the listener that init installed, and the tunnel is hung up: event 2
        // follows and the label clears.
        BoostService.service.onRevoke();
        assertEquals(List.of("1/0/server1", "2/0/null"), events);
        assertEquals("", Master.getServerLabel());
    }

    @Test
    public void otherModesDialUpWithoutATunDevice() {
        // Mode 1 dials without a tun device, so no prepare result is set.
        init(1);
        assertEquals(0, Master.dialUp("server2", "ts", null, "pkg"));
        assertFalse(BoostService.service.tunnelActive);
        assertEquals(List.of("1/0/server2"), events);
    }

    @Test
    public void tcpBrokerListensUntilReleased() throws Exception {
        init(1);
        BrokerInfo broker = new BrokerInfo();
        // Port 0 is refused with 1012 and leaves the broker unfilled.
        assertEquals(1012, Master.tcpBrokerAcquire("localhost", 0, "tcp", broker));
        assertEquals(0, broker.brokerId);
        assertEquals(0, Master.tcpBrokerAcquire("localhost", 443, "tcp", broker));
        // Connecting to brokerPort on loopback shows the broker is listening before it is
        // released.
        new Socket(InetAddress.getLoopbackAddress(), broker.brokerPort).close();
        assertEquals(0, Master.tcpBrokerRelease(broker.brokerId));
        assertEquals(1012, Master.tcpBrokerRelease(broker.brokerId));
    }

    @Test
    public void settersCheckTheirValuesAndGettersAnswer() {
        init(1);
        assertEquals(0, Master.setAuthHost("auth.example"));
        assertEquals(1012, Master.setAuthHost(""));
        assertEquals(0, Master.updateToken("token"));
        assertEquals(0, Master.setTunnelMode(1));
        assertEquals(1012, Master.setLogLevel(-1));
        assertEquals(0, Master.setEnv(Master.ENV_DEV));
        // ENV_DEV is the highest value accepted; one past it gives 1012.
        assertEquals(1012, Master.setEnv(Master.ENV_DEV + 1));
        String id = Master.getDeviceId();
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, Master.getDeviceId());
        assertFalse(Master.getVersion().isEmpty());
        assertEquals("", Master.getServerLabel());
    }

    @Test
    public void x1024TakesOnlyANonEmptyCode() {
        // Called without init, yet a non-empty code gets 0 rather than the 1000 other calls get
        // before init.
        assertEquals(0, Master.x1024(new byte[] {1, 2}));
        assertEquals(1012, Master.x1024(new byte[0]));
    }

    @Test
    public void initOffTheMainThreadPostsTheServiceStart() throws Exception {
        Thread thread = new Thread(() -> Master.init(app, "channel", "key", 1, null));
        thread.start();
        thread.join();
        // Run off the main thread, init posts the service start to the main looper, so nothing is
        // queued until idle() runs it.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app.getMainLooper()).idle();
        assertEquals(BoostService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
