/*
 * Starts a PatchUnzipTask on create; when the task calls back, the game activity is started and
 * the splash finishes.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: copies the bundled patch into the files directory, then opens the game.
 */
public class SplashActivity extends Activity {

    static final Logger logger = new Logger("UE4");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PatchUnzipTask(this).execute();
    }

    void onPatchUnzipped() {
        startActivity(new Intent(this, GameActivity.class));
        // finish keeps the splash out of the back stack, so Back from the game doesn't return to
        // it.
        finish();
    }
}
