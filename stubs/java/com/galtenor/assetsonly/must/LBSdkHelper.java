package com.galtenor.assetsonly.must;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK vendor's core, which its module store ships and which talks to the vendor's
 * servers. It records each call in calls, so that a run can see what reached it.
 */
public class LBSdkHelper {

    public static final List<String> calls = new ArrayList<>();
    private static LBSdkHelper instance;

    public static synchronized LBSdkHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new LBSdkHelper();
        }
        return instance;
    }

    public void init(String procName) {
        calls.add("init " + procName);
    }

    public Object callMust(int id, Object[] args) throws PackageManager.NameNotFoundException {
        calls.add("callMust " + id);
        if (id == com.galtenor.assetsonly.LBSdkHelper.METHOD_GETHOSTPACKAGEINFO) {
            Context ctx = (Context) args[0];
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), (Integer) args[1]);
        }
        return null;
    }

    public void attachBaseContextPrivacy(Application application, Context ctx) {
        calls.add("attachBaseContextPrivacy");
    }

    public boolean attachBaseContext(Application application, Context ctx) {
        calls.add("attachBaseContext");
        return true;
    }

    public void onCreate(Application application) {
        calls.add("onCreate");
    }
}
