package io.flutter.embedding.android;

import android.view.View;

/**
 * Stand-in holding the Flutter view's id.
 */
public class c_2 {
    public static final int a = View.generateViewId();
}
