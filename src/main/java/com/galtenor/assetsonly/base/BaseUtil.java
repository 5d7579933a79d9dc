/*
 * Answers start-up questions from the process name, the shared-preferences file named by PREFS and
 * the installed APK file. PreferenceStore is the one path to those preferences: isPrivacyChecked
 * reads a boolean through it and handleSdkUpdate writes a long.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Checks and stored state of the SDK's start.
 */
public class BaseUtil {

    private static final String PREFS = "lebian_base";

    /**
     * The loader starts in the main process and in the SDK's own processes.
     */
    public static boolean shouldInitLoader(Context ctx, String procName) {
        // A null procName fails both the equals and the SDK check, so the loader is skipped.
        return ctx.getApplicationInfo().processName.equals(procName) || isLebianProcess(procName);
    }

    /**
     * The SDK's own processes: ":lebian" anywhere in the name, or ending in ":lbmain". False when
     * the name is unknown.
     */
    public static boolean isLebianProcess(String procName) {
        // For example, com.game:lebian and com.game:lebian_dl match, com.game:lbmain matches, and
        // com.game:lbmain2 does not.
        return procName != null && (procName.contains(":lebian") || procName.endsWith(":lbmain"));
    }

    /**
     * Whether the player accepted the privacy terms; the game's privacy dialog stores it.
     */
    public static boolean isPrivacyChecked(Context ctx) {
        // A key that was never written reads as false.
        return new PreferenceStore(ctx, PREFS).get("privacyChecked", false);
    }

    /**
     * Records the APK's current stamp, so that its update is handled once.
     */
    public static void handleSdkUpdate(Context ctx) {
        // File.lastModified gives 0 when the APK can't be read. apply updates memory at once and
        // writes to disk in the background.
        new PreferenceStore(ctx, PREFS).put("lastVersionSdk", new File(ctx.getPackageCodePath()).lastModified());
    }

    /**
     * Long and boolean values in SharedPreferences, typed by the default given.
     */
    public static class PreferenceStore {
        private final SharedPreferences prefs;

        public PreferenceStore(Context ctx, String name) {
            prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, T defaultValue) {
            // Only Long and Boolean defaults work: any other type fails the Boolean cast below,
            // and a null default fails when unboxed.
            if (defaultValue instanceof Long) {
                return (T) Long.valueOf(prefs.getLong(key, (Long) defaultValue));
            }
            return (T) Boolean.valueOf(prefs.getBoolean(key, (Boolean) defaultValue));
        }

        public void put(String key, long value) {
            prefs.edit().putLong(key, value).apply();
        }
    }
}
