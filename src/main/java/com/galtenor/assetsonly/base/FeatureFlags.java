/*
 * Reads a boolean from the application's manifest meta-data through PackageManager on each call.
 * It falls back to the default when the bundle is missing, the key is absent or not a boolean, or
 * the package can't be found.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Flags set in the application's manifest meta-data.
 */
public class FeatureFlags {

    public static boolean getBoolean(Context ctx, String key, boolean defaultValue) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData == null ? defaultValue : ai.metaData.getBoolean(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
