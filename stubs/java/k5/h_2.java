package k5;

import java.util.Map;

/**
 * Stand-in for the Flutter embedding's method call: the method name and its arguments.
 */
public final class h_2 {

    public final String a;
    public final Object b;

    public h_2(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    /** An argument of a map of arguments. */
    public Object a(String key) {
        // Only a Map is read here; Flutter's MethodCall also reads a JSONObject.
        return b == null ? null : ((Map<?, ?>) b).get(key);
    }

    public boolean c(String key) {
        return b != null && ((Map<?, ?>) b).containsKey(key);
    }
}
