package k5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's messenger. It passes calls in process, with no codec, between
 * the Java side's channel handlers and a Dart side that a run registers per channel. Calls sent
 * before the Dart side is registered wait, and reach it in order once it is.
 */
public class Messenger {

    private final Map<String, i_2.c_2> javaHandlers = new HashMap<>();
    private final Map<String, i_2.c_2> dartHandlers = new HashMap<>();
    private final List<Object[]> waiting = new ArrayList<>();

    void setJavaHandler(String channel, i_2.c_2 handler) {
        javaHandlers.put(channel, handler);
    }

    void sendToDart(String channel, h_2 call, i_2.d_2 reply) {
        i_2.c_2 dart = dartHandlers.get(channel);
        if (dart == null) {
            waiting.add(new Object[]{channel, call, reply});
        } else {
            dart.onMethodCall(call, reply);
        }
    }

    /** Registers the Dart side of a channel, which then receives what the Java side sends. */
    public void setDartHandler(String channel, i_2.c_2 dart) {
        dartHandlers.put(channel, dart);
        List<Object[]> sent = new ArrayList<>(waiting);
        waiting.clear();
        for (Object[] call : sent) {
            sendToDart((String) call[0], (h_2) call[1], (i_2.d_2) call[2]);
        }
    }

    /** Calls a method on the Java side's handler of a channel, as Dart does. */
    public void callJava(String channel, String method, Object arguments, i_2.d_2 reply) {
        // A channel with no Java handler gives null here and the call throws, while Flutter sends
        // an empty reply.
        javaHandlers.get(channel).onMethodCall(new h_2(method, arguments), reply);
    }
}
