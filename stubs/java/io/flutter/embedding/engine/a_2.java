package io.flutter.embedding.engine;

import android.content.Context;

/**
 * Stand-in for the Flutter engine: it holds a Dart executor and no renderer.
 */
public class a_2 {

    private final y4.a_2 dartExecutor = new y4.a_2();

    /**
     * The context is ignored and no native engine is started, unlike FlutterEngine.
     */
    public a_2(Context context) {
    }

    public y4.a_2 i() {
        return dartExecutor;
    }
}
