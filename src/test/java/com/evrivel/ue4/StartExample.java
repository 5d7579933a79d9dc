/*
 * Walks through a cold start and prints each outcome instead of asserting it. The splash runs with
 * a paused executor, so the patch copy happens on runAll. Robolectric only records the next
 * activity, so the game activity is then built by hand, and its onCreate initializes the bridge. A
 * login comes before the launch message, because the bridge ignores launch while logged out, as
 * the bridge tests show.
 */
package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.imsdk.v2.V2TIMManager;

import io.flutter.embedding.android.FlutterActivityAndFragmentDelegate;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android would: the splash copies the patch, the game comes up, and the chat
 * overlay is launched for a logged-in player. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("files after the patch copy: " + Arrays.toString(new File(splash.getFilesDir().getPath()).list()));
        System.out.println("splash finished: " + splash.isFinishing());
        String next = shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
        System.out.println("came up: " + next);

        Robolectric.buildActivity(GameActivity.class).setup();
        V2TIMManager.getInstance().login("player");
        TimAudioBridge.sendChannelMessage(1, "launch", "{}");
        // The delegate's calls list shows the lifecycle steps that attaching drove.
        System.out.println("chat overlay attached: " + TimAudioBridge.isAttached() + ", delegate got " + FlutterActivityAndFragmentDelegate.calls);
    }
}
