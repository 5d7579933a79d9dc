package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine cache: engines by id.
 */
public class b_2 {

    private static final b_2 instance = new b_2();
    private final Map<String, a_2> engines = new HashMap<>();

    public static b_2 b() {
        return instance;
    }

    public a_2 a(String id) {
        return engines.get(id);
    }

    public void c(String id, a_2 engine) {
        engines.put(id, engine);
    }
}
