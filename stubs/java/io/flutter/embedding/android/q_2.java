package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Flutter view: an empty frame on the engine it shows; nothing is rendered.
 */
public class q_2 extends FrameLayout {

    public final io.flutter.embedding.engine.a_2 engine;

    public q_2(Context context, io.flutter.embedding.engine.a_2 engine) {
        super(context);
        this.engine = engine;
    }
}
