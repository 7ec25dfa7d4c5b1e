// Stand-in for Flutter's embedding (not served by our registries): a call's method name and
// its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when there is none; the arguments must be a Map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Unlike Flutter, which also reads a JSONObject, any argument that is not a Map throws
        // ClassCastException here.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
