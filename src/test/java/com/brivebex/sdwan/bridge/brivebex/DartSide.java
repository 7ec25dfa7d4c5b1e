/*
 * Plays both the Dart app and Android for tests. send pushes a MethodCall straight into the
 * messenger. call adds playAndroid, so replies that wait on a service start or on consent can
 * arrive. reset clears the static state that Master, Jni and BoostService keep across tests. run
 * replays a call script, printing each request, its reply and every call the platform makes to
 * Dart.
 */
package com.brivebex.sdwan.bridge.brivebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.tunnel.core.StubTunnelSdk;
import com.brivebex.speedup.BoostService;
import com.brivebex.speedup.Jni;
import com.brivebex.speedup.Master;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: MainActivity under Robolectric with the project's manifest, driven as the Flutter
 * app's Dart code drives it over sdk.speedup, with Android's part played where the code asks
 * for it. Reads the calls from the file named by -Dcalls, one a line: the method, then its
 * arguments as a JSON object. Not part of the test run (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {

    /** Sends a call as Dart does; the reply (or "error CODE: MESSAGE") is appended when it comes. */
    public static StringBuilder send(MainActivity activity, String method, Map<String, Object> args) {
        // A StringBuilder rather than a return value, because the reply may come later, after
        // consent; callers read it once Android's part is played.
        StringBuilder reply = new StringBuilder();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(
                "sdk.speedup", new MethodCall(method, args), new MethodChannel.Result() {
                    @Override public void success(Object result) {
                        reply.append(result);
                    }

                    @Override public void error(String code, String message, Object details) {
                        reply.append("error ").append(code).append(": ").append(message);
                    }
                });
        return reply;
    }

    /** Sends a call, plays Android's part, and gives the reply as it stands then. */
    public static String call(MainActivity activity, String method, Map<String, Object> args) {
        StringBuilder reply = send(activity, method, args);
        playAndroid(activity);
        // A reply still waiting on something not played here gives an empty string.
        return reply.toString();
    }

    /** Android's part: creates BoostService from the start asked for, as Android would. */
    public static void startRequestedService() {
        Intent intent;
        // Drains every queued start; a service is created only while none exists, so later starts
        // reuse it, as Android would.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BoostService.service == null) {
                Robolectric.buildService(BoostService.class, intent).create();
            }
        }
    }

    /** Android's part: the service, then the VPN consent screen, which the user accepts. */
    public static void playAndroid(MainActivity activity) {
        startRequestedService();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Only request code 35 is the VPN consent MainActivity waits for; any other started
        // activity is taken off the queue and ignored.
        if (consent != null && consent.requestCode == 35) {
            // Set before the result so later VpnService.prepare calls report consent as already
            // given.
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
    }

    /** Sets back what lives on across tests in one sandbox. */
    public static void reset() {
        Jni.setTunnelEventListener(null);
        // The listener goes first so that tearing down a leftover tunnel fires no event into a
        // previous test's list.
        Jni.hangUp();
        Master.initialized.set(false);
        // A fresh StubTunnelSdk brings back the answers calls get before init, such as 1000.
        Master.sdk = new StubTunnelSdk();
        BoostService.service = null;
        BoostService.vpnStateListener = null;
        // Puts the environment back in case a test changed it.
        SpeedUpSDK.INSTANCE.setEnv(Master.ENV_PRO);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .setDartListener((channel, call) -> System.out.println("  " + call.method + " " + call.arguments));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int space = line.indexOf(' ');
            Map<String, Object> args = new HashMap<>();
            // A line without a space is a bare method name with an empty argument map.
            if (space > 0) {
                JSONObject json = new JSONObject(line.substring(space + 1));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values keep their org.json types, such as Integer for small numbers and
                    // JSONObject for nested objects.
                    args.put(key, json.get(key));
                }
            }
            System.out.println("> " + line);
            System.out.println("< " + call(activity, space > 0 ? line.substring(0, space) : line, args));
        }
    }
}
