/*
 * A content provider used as a startup hook: Android creates providers before
 * Application.onCreate, and onCreate here either attaches or disables the helper SDK, while every
 * data method returns null or 0. Eleven empty nested subclasses inherit the same behavior.
 */
package com.galtenor.assetsonly;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import com.galtenor.assetsonly.base.FeatureFlags;
import com.galtenor.assetsonly.r.RuntimeEnv;

public class LBInitProvider extends ContentProvider {
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        // The whole setup is skipped unless the application context is an Application instance.
        Context ctx = getContext().getApplicationContext();
        if (ctx instanceof Application) {
            // The flag defaults to true, and when it is on the helper attaches with the
            // application and its base context.
            if (FeatureFlags.getBoolean(ctx, "USE_LEBIAN", true)) {
                LBSdkHelper.getInstance(ctx).attachBaseContext((Application) ctx, ((Application) ctx).getBaseContext());
            } else {
                // When the flag is off, the disable call is forwarded only in the main process,
                // whose name equals the application's processName.
                String processName = RuntimeEnv.getProcessName(Process.myPid());
                if (ctx.getApplicationInfo().processName.equals(processName)) {
                    LBSdkHelper.getInstance(ctx).callMust(LBSdkHelper.METHOD_DISABLE, new Object[]{ctx});
                }
            }
        }
        // Both paths return false, whatever the helper did.
        return false;
    }

    public static class PCore extends LBInitProvider { }
    public static class P00 extends LBInitProvider { }
    public static class P01 extends LBInitProvider { }
    public static class P02 extends LBInitProvider { }
    public static class P03 extends LBInitProvider { }
    public static class P04 extends LBInitProvider { }
    public static class P05 extends LBInitProvider { }
    public static class P06 extends LBInitProvider { }
    public static class P07 extends LBInitProvider { }
    public static class P08 extends LBInitProvider { }
    public static class P09 extends LBInitProvider { }
}
