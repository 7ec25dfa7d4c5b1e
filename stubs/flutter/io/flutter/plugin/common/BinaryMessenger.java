// Stand-in for Flutter's embedding (not served by our registries): carries method calls between
// the platform and the Dart side in process, without a codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side's end: hears each call that the platform makes on a channel. */
    public interface DartListener {
        void onPlatformCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /**
     * Sends a call from Dart to the channel's handler. As in Flutter, a handler that throws gives
     * an error reply, and a channel without a handler gives none.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // With no handler the Result is never called here, so a waiting StringBuilder stays empty;
        // in Flutter the Dart call fails with MissingPluginException.
        if (handler == null) return;
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
    }

    void invoke(String channel, MethodCall call) {
        if (dartListener != null) {
            dartListener.onPlatformCall(channel, call);
        }
    }
}
