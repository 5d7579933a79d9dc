package y4;

import java.util.ArrayList;
import java.util.List;

import k5.Messenger;

/**
 * Stand-in for the Flutter engine's Dart executor: it records the entrypoints run and holds the
 * engine's messenger.
 */
public class a_2 {

    /** A Dart entrypoint, by function name. */
    public static class b_2 {
        public final String name;

        public b_2(String name) {
            this.name = name;
        }

        public static b_2 a() {
            return new b_2("main");
        }
    }

    public final List<String> entrypointsRun = new ArrayList<>();
    private final Messenger messenger = new Messenger();

    public void i(b_2 entrypoint) {
        // Only records the name, repeats included; Flutter's DartExecutor runs the entrypoint once
        // and ignores later calls.
        entrypointsRun.add(entrypoint.name);
    }

    public Messenger k() {
        return messenger;
    }
}
