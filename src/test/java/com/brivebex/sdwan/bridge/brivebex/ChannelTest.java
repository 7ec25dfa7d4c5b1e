/*
 * Robolectric tests that call the channel the way Dart does and check its replies, error codes and
 * the events pushed back to Dart. Each test starts from DartSide.reset and a fresh MainActivity
 * whose messenger records every platform-to-Dart call in events as method plus arguments.
 * DartSide.call also plays the service start and consent acceptance; tests that refuse or skip
 * consent use send instead.
 */
package com.brivebex.sdwan.bridge.brivebex;

import static com.brivebex.sdwan.bridge.brivebex.DartSide.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brivebex.speedup.Master;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The channel sdk.speedup, driven through MainActivity as the Dart side drives it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private MainActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void startApp() {
        // Reset runs first because SDK and service state is static and outlives the last test's
        // activity.
        DartSide.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .setDartListener((channel, call) -> events.add(call.method + " " + call.arguments));
    }

    private String call(String method, Map<String, Object> args) {
        return DartSide.call(activity, method, args);
    }

    private void init() {
        assertEquals("SDK init success, 0",
                call("init", Map.of("guid", "g", "version", "1.0", "mode", 0)));
    }

    @Test
    public void everyMissingArgumentGives400() {
        for (String method : new String[] {"init", "setEnv", "dialUp", "updateToken", "setLogLevel"}) {
            // An empty argument map must give code 400 for every method that takes arguments.
            assertTrue(method, call(method, Map.of()).startsWith("error 400: "));
        }
    }

    @Test
    public void initAndSetEnvReplyWithTheCodes() {
        // Before init setEnv still sends its success text, but the embedded return code is 1000,
        // the answer every call gets before init.
        assertEquals("环境设置成功, 设置为9, 返回值为1000", call("setEnv", Map.of("env", 9)));
        init();
        assertEquals("环境设置成功, 设置为2, 返回值为0", call("setEnv", Map.of("env", 2)));
    }

    @Test
    public void dialUpAsksConsentThenEventsReachDartAndHangUpEndsIt() {
        init();
        assertEquals("0", call("dialUp", Map.of("userId", "u1", "accessToken", "t", "templateId", "p")));
        // The "0" reply came only after consent was accepted; the dial-up event carries the userId
        // as its extra.
        assertEquals(List.of("onTunnelEvent {event=1, code=0, extra=u1}"), events);
        assertEquals("0", call("hangUp", null));
        assertEquals("onTunnelEvent {event=2, code=0, extra=null}", events.get(1));
        assertEquals("", Master.getServerLabel());
    }

    @Test
    public void dialUpWithConsentRefusedRepliesAnErrorAndDialsNothing() {
        init();
        // send rather than call, so the consent request is left pending for the test to refuse.
        StringBuilder reply = send(activity, "dialUp", Map.of("userId", "u1", "accessToken", "t", "templateId", "p"));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(35, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        // The 403 comes from MainActivity.onActivityResult; the empty label shows that no dial-up
        // ran.
        assertEquals("error 403: VPN permission denied", reply.toString());
        assertEquals("", Master.getServerLabel());
    }

    @Test
    public void dialUpWithConsentGivenBeforeShowsNoConsentScreen() {
        init();
        // A null prepare result means consent is already given, so no code-35 request is made and
        // dialUp replies at once.
        ShadowVpnService.setPrepareResult(null);
        StringBuilder reply = send(activity, "dialUp", Map.of("userId", "u2", "accessToken", "t", "templateId", "p"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("0", reply.toString());
        assertEquals("u2", Master.getServerLabel());
    }

    @Test
    public void getTrafficInfoGivesTheEngineFigures() {
        init();
        call("dialUp", Map.of("userId", "u1", "accessToken", "t", "templateId", "p"));
        String traffic = call("getTrafficInfo", null);
        // Duration may read 0 or 1 depending on whether a second passed since dial-up; nothing
        // crossed the tun, so both byte counts are 0.
        assertTrue(traffic, traffic.matches("\\{duration=[01], upBytes=0, downBytes=0}"));
    }

    @Test
    public void getDeviceIdRepliesTheEngineId() {
        init();
        String id = call("getDeviceId", null);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, call("getDeviceId", null));
    }

    @Test
    public void updateTokenAndSetLogLevelReplyTheEngineCode() {
        init();
        assertEquals("0", call("updateToken", Map.of("token", "tk")));
        assertEquals("0", call("setLogLevel", Map.of("level", 3)));
    }
}
