// Stand-in for Flutter's embedding (not served by our registries): a named channel on a
// messenger, for calls both ways.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        // Unlike Flutter, no codec encodes the call; the messenger gets the MethodCall object as
        // it is.
        messenger.invoke(name, new MethodCall(method, arguments));
    }
}
