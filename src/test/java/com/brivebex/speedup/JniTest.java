/*
 * Robolectric tests of Jni's HTTP helper against an in-process JDK HttpServer, and of VpnConfig's
 * text under a swapped locale.
 */
package com.brivebex.speedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.tunnel.core.LocaleHolder;
import app.tunnel.core.VpnConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Jni offers the engine: HTTP requests and the VPN settings' text. */
@RunWith(RobolectricTestRunner.class)
public class JniTest {

    @Test
    public void httpRequestSendsHeadersAndBodyAndReadsUtf8() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            String text = exchange.getRequestHeaders().getFirst("X-Token") + "|"
                    + exchange.getRequestHeaders().containsKey("X-Flag") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "|测速";
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Headers go as one CRLF-separated string; the server sees X-Token as abc, and X-Flag,
            // which has no colon, still arrives as a header.
            Jni.HttpResponseInfo info = Jni.httpRequest("POST", base + "/echo", "X-Token: abc \r\nX-Flag",
                    "体".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, info.code);
            // Non-ASCII text in both directions checks that the body is sent and the reply decoded
            // as UTF-8; the ETag keeps its quotes.
            assertEquals("abc|true|体|测速", info.content);
            assertEquals("\"v1\"", info.eTag);
            // No context matches /missing, so the server answers 404, which httpRequest surfaces
            // as an IOException rather than as a code.
            assertThrows(IOException.class, () -> Jni.httpRequest("GET", base + "/missing", null, null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void vpnConfigPrintsWithTheHeldLocale() {
        LocaleHolder.locale = new Locale("ar", "EG");
        try {
            // Under ar-EG the 1400 prints in that locale's digits, and a null subnet leaves an
            // empty field.
            assertEquals("[VP=10.0.0.2,,10.0.0.1,١٤٠٠]", new VpnConfig("10.0.0.2", null, "10.0.0.1", 1400).toString());
        } finally {
            // Restored in finally because the static locale would otherwise leak into later tests.
            LocaleHolder.locale = Locale.US;
        }
        assertEquals("[VP=10.0.0.2,255.0.0.0,10.0.0.1,1400]",
                new VpnConfig("10.0.0.2", "255.0.0.0", "10.0.0.1", 1400).toString());
    }
}
