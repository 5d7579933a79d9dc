/*
 * Wraps the manifest flags the SDK reads, using the stored context for each lookup.
 */
package com.galtenor.assetsonly.i;

import android.content.Context;

import com.galtenor.assetsonly.base.FeatureFlags;

/**
 * The SDK's settings from the application's manifest.
 */
public class GlobalSettings {

    private final Context context;

    public GlobalSettings(Context context) {
        this.context = context;
    }

    public boolean isLebianEnabled() {
        // Read anew on each call; without the meta-data entry the SDK counts as enabled.
        return FeatureFlags.getBoolean(context, "USE_LEBIAN", true);
    }
}
