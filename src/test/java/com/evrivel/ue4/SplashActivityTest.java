/*
 * Robolectric tests of the splash start. The bundled patch asset is copied into the files
 * directory as patch.105.png, other patch files there are deleted, and the game activity is
 * started. AsyncTask work goes to a paused executor, so launch decides when the background part
 * runs and then idles the main looper for the finishing steps.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Background work waits here until runAll.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private File files;

    /** A splash that sees no bundled assets. */
    public static class NoAssetsSplash extends SplashActivity {
        @Override
        public AssetManager getAssets() {
            // The system asset manager doesn't hold the app's assets, so the patch asset is
            // missing.
            return Resources.getSystem().getAssets();
        }
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    private SplashActivity launch(Class<? extends SplashActivity> type) {
        // setup runs create, start and resume, which queues the patch task without running it.
        ActivityController<? extends SplashActivity> controller = Robolectric.buildActivity(type).setup();
        executor.runAll();
        // Runs whatever the task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(files, name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void launchCopiesPatchAndOpensGame() throws Exception {
        SplashActivity splash = launch(SplashActivity.class);

        File patch = new File(files, "patch.105.png");
        assertEquals("patch 104 of the game data\n", new String(Files.readAllBytes(patch.toPath())));
        // Robolectric records started activities instead of launching them.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void keepsCurrentPatchAndDeletesOldOnes() throws Exception {
        File current = write("patch.105.png", "current");
        // Only the current name survives: the older patch goes and files that aren't patches stay.
        File old = write("patch.104.png", "old");
        File other = write("save.dat", "save");

        launch(SplashActivity.class);

        assertEquals("current", new String(Files.readAllBytes(current.toPath())));
        assertFalse(old.exists());
        assertTrue(other.exists());
    }

    @Test
    public void withoutPatchAssetCopiesNothingAndClearsOldPatches() throws Exception {
        // A name with two dotted parts is still treated as an old patch.
        File old = write("patch.1.2.png", "old");

        SplashActivity splash = launch(NoAssetsSplash.class);

        // Even with nothing copied, the splash moves on and finishes.
        assertFalse(new File(files, "patch.105.png").exists());
        assertFalse(old.exists());
        assertTrue(splash.isFinishing());
    }
}
