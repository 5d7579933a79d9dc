/*
 * Hosts the game and a chat overlay that TimAudioBridge manages. onCreate loads the UE4 native
 * library and passes this activity, with whether the load worked, to TimAudioBridge.initialize.
 * Every later lifecycle callback runs the framework's own handling first and then forwards to the
 * bridge. Back and window focus are forwarded only in the cases shown below. getHostProxy lets a
 * reflective proxy reach the public methods defined here, such as the engine id and the render
 * mode.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.b0_2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The game's activity: starts the chat overlay bridge and forwards its own lifecycle to it.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or broken library is caught so the activity still starts; soLoaded carries the
        // outcome to the bridge.
        boolean soLoaded;
        try {
            System.loadLibrary("UE4");
            soLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            soLoaded = false;
        }
        TimAudioBridge.initialize(this, soLoaded);
    }

    /**
     * Answers each call on the delegate's Host with this activity's public method of the same
     * name and parameter types.
     */
    InvocationHandler getHostProxy() {
        return new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // getMethod finds only public methods, inherited ones included, so a Host method
                // with no public match here throws NoSuchMethodException out of invoke; exceptions
                // thrown by the target arrive wrapped in InvocationTargetException.
                return GameActivity.class.getMethod(method.getName(), method.getParameterTypes()).invoke(GameActivity.this, args);
            }
        };
    }

    public String getCachedEngineId() {
        // The tests fetch the engine by this same string, so changing it here means changing it
        // there too.
        return "tim_flutter_engine";
    }

    /**
     * The overlay is transparent over the game, so it is drawn in a texture.
     */
    public b0_2 getRenderMode() {
        return b0_2.texture;
    }

    /**
     * Static native methods with no Java body; a call made before a library supplying them is
     * linked throws UnsatisfiedLinkError. The tests see results keyed by the request id that
     * sendChannelMessage was given.
     */
    public static native void nativeSendChannelMessageResult(long request, String result);

    public static native void nativeOnFlutterMethodCall(String method, String arguments, long callback);

    @Override
    protected void onStart() {
        super.onStart();
        TimAudioBridge.forwardStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TimAudioBridge.forwardResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        TimAudioBridge.forwardPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TimAudioBridge.forwardPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TimAudioBridge.forwardStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TimAudioBridge.forwardActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TimAudioBridge.forwardNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // While the overlay is attached, Back goes only to it, so Back can't finish the game while
        // the overlay is up.
        if (TimAudioBridge.isAttached()) {
            TimAudioBridge.forwardBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TimAudioBridge.forwardRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TimAudioBridge.forwardSaveInstanceState(outState);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        TimAudioBridge.forwardTrimMemory(level);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        TimAudioBridge.forwardUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus re-applies the system UI overlays; losing focus forwards nothing.
        if (hasFocus) {
            TimAudioBridge.forwardUpdateSystemUiOverlays();
        }
    }
}
