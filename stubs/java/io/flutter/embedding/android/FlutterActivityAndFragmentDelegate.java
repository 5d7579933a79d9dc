package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter embedding's delegate, which joins an engine to a host activity. It
 * finds the engine through its Host, builds the view on it, and records each call it gets in
 * calls, so that a run can see what reached it.
 */
public class FlutterActivityAndFragmentDelegate {

    /** What the delegate asks of its host. */
    interface Host {
        String getCachedEngineId();
    }

    public static final List<String> calls = new ArrayList<>();

    private final Host host;
    private Context context;
    private io.flutter.embedding.engine.a_2 engine;

    FlutterActivityAndFragmentDelegate(Host host) {
        this.host = host;
    }

    void onAttach(Context context) {
        calls.add("onAttach");
        this.context = context;
        // An unknown id leaves the engine null here, where Flutter's delegate throws an
        // IllegalStateException.
        engine = io.flutter.embedding.engine.b_2.b().a(host.getCachedEngineId());
    }

    void onRestoreInstanceState(Bundle bundle) {
        calls.add("onRestoreInstanceState");
    }

    q_2 onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int flutterViewId, boolean shouldDelayFirstAndroidViewDraw) {
        calls.add("onCreateView");
        // The inflater, container, saved state and draw-delay flag are ignored here; Flutter's
        // delegate uses them to build and attach its view.
        q_2 view = new q_2(context, engine);
        view.setId(flutterViewId);
        return view;
    }

    void onStart() {
        // These lifecycle calls are only recorded; Flutter's delegate passes them on to the
        // engine.
        calls.add("onStart");
    }

    void onResume() {
        calls.add("onResume");
    }

    void onPostResume() {
        calls.add("onPostResume");
    }

    void onPause() {
        calls.add("onPause");
    }

    void onStop() {
        calls.add("onStop");
    }

    void onDestroyView() {
        calls.add("onDestroyView");
    }

    void onDetach() {
        calls.add("onDetach");
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult");
    }

    void onNewIntent(Intent intent) {
        calls.add("onNewIntent");
    }

    void onBackPressed() {
        calls.add("onBackPressed");
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("onRequestPermissionsResult");
    }

    void onSaveInstanceState(Bundle bundle) {
        calls.add("onSaveInstanceState");
    }

    void onTrimMemory(int level) {
        calls.add("onTrimMemory");
    }

    void onUserLeaveHint() {
        calls.add("onUserLeaveHint");
    }

    void updateSystemUiOverlays() {
        calls.add("updateSystemUiOverlays");
    }
}
