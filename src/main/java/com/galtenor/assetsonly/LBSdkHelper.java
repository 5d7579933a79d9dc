/*
 * Bridges the host app to a second class of the same name, which is loaded through
 * ModuleLoader.MUST_CL and reached only by reflection. One instance, created with the first
 * context passed in, keeps the process name, the module loader and the loaded object mustHelper
 * that callMust, attachBaseContext and onCreate invoke. attachBaseContext runs first in a process:
 * it sets up services, loads modules, chooses between a privacy-limited and a full attach, and
 * caches the full result that onCreate later returns. patchGamePluginProviders rewrites provider
 * entries inside the framework's bound application data.
 */
package com.galtenor.assetsonly;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Process;

import com.galtenor.assetsonly.b.ActivityThreadAccess;
import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.EventReporter;
import com.galtenor.assetsonly.base.ModuleLoader;
import com.galtenor.assetsonly.d.ServiceLocatorImpl;
import com.galtenor.assetsonly.f.ServiceLocator;
import com.galtenor.assetsonly.i.GlobalSettings;
import com.galtenor.assetsonly.k.Logger;
import com.galtenor.assetsonly.life.LifeCycleHelper;
import com.galtenor.assetsonly.life.LifeCycleTracker;
import com.galtenor.assetsonly.r.RuntimeEnv;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class LBSdkHelper {
    private static final String TAG = LBSdkHelper.class.getSimpleName();

    /**
     * These operation ids are passed unchanged to the loaded class's callMust.
     */
    public static final int METHOD_DISABLE = 1;
    public static final int METHOD_GETHOSTPACKAGEINFO = 2;

    /**
     * This is static but set by the constructor, so getApplication returns null until getInstance
     * has run once.
     */
    private static ServiceLocatorImpl appServices;

    public static ServiceLocator getApplication() {
        return appServices;
    }

    /**
     * Returns null if the lookup or the forwarded call fails.
     */
    public static PackageInfo getHostPackageInfo(Context ctx) {
        PackageInfo pi = null;
        // Outside a VM the host's own package manager answers; inside one the query is forwarded
        // as METHOD_GETHOSTPACKAGEINFO, and a null result on failure passes through the cast.
        if (!RuntimeEnv.isRunningOnVm()) {
            try {
                pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            LBSdkHelper helper = getInstance(ctx);
            pi = (PackageInfo) helper.callMust(METHOD_GETHOSTPACKAGEINFO, new Object[] { ctx, PackageManager.GET_PROVIDERS });
        }
        return pi;
    }

    /**
     * attached becomes true only when the full attach path is reached, and attachResult stays
     * false until the forwarded attachBaseContext returns true.
     */
    private boolean attached = false;
    private boolean attachResult = false;
    private final Context hostContext;

    /**
     * Created on first use by the loaded class's getInstance and reused afterwards.
     */
    private Object mustHelper;
    private ModuleLoader moduleLoader;

    /**
     * Resolved lazily from the current pid, and stays null if the name cannot be found.
     */
    private String procName;

    private static LBSdkHelper instance;

    private LBSdkHelper(Context ctx) {
        hostContext = ctx;
        appServices = new ServiceLocatorImpl();
    }

    private boolean isMatchLebianProcess() {
        // True for processes with ":lebian" anywhere in the name, or ending in ":lbmain". False
        // when the name is unknown.
        return BaseUtil.isLebianProcess(procName);
    }

    /**
     * Every call locks the class, and a context given after the first call is ignored.
     */
    public static LBSdkHelper getInstance(Context ctx) {
        synchronized (LBSdkHelper.class) {
            if (instance == null) {
                instance = new LBSdkHelper(ctx);
            }
            return instance;
        }
    }

    /**
     * Forwards an id and arguments to the loaded class and returns its result, or null if any step
     * throws. Modules are loaded here only while MUST_CL is still null, and loader.init runs only
     * when the process name is known and BaseUtil allows it.
     */
    protected Object callMust(int id, Object[] args) {
        if (this.procName == null) {
            this.procName = RuntimeEnv.getProcessName(Process.myPid());
        }
        Object result = null;
        try {
            if (ModuleLoader.MUST_CL == null) {
                ModuleLoader loader = ModuleLoader.getInstance(this.hostContext);
                if (this.procName != null && BaseUtil.shouldInitLoader(this.hostContext, this.procName)) {
                    loader.init();
                }
                loader.load(this.procName);
            }
            // With initialize set to false the class is loaded without running its static
            // initializers here.
            Class<?> helper = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false, ModuleLoader.MUST_CL);
            if (mustHelper == null) {
                Method getInst = helper.getDeclaredMethod("getInstance", Context.class);
                getInst.setAccessible(true);
                mustHelper = getInst.invoke(null, this.hostContext);
            }
            Method m = helper.getDeclaredMethod("callMust", int.class, Object[].class);
            m.setAccessible(true);
            result = m.invoke(mustHelper, id, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Synchronized on the instance, so concurrent callers run one at a time. Once attached it
     * returns the cached result. Before that, a privacy-limited attach returns true without
     * setting attached, so a repeat call runs again but skips loader set-up.
     */
    public synchronized boolean attachBaseContext(Application application, Context ctx) {
        appServices.attach(ctx);
        appServices.init();
        if (this.procName == null) {
            this.procName = RuntimeEnv.getProcessName(Process.myPid());
        }
        final GlobalSettings gs = (GlobalSettings) getApplication().getService("GlobalSettings");
        // When the setting is off, the event is reported and the result is false in processes
        // matching isMatchLebianProcess and true elsewhere.
        if (!gs.isLebianEnabled()) {
            EventReporter.getInstance(ctx).report(-1, "USE_LEBIAN关闭了", null);
            return !isMatchLebianProcess();
        }
        if (this.attached) {
            return this.attachResult;
        }
        boolean isHostProcess = this.procName != null && this.procName.equals(this.hostContext.getApplicationInfo().processName);
        boolean canLoadClass = BaseUtil.shouldInitLoader(this.hostContext, this.procName);
        // Processes whose name ends with ":lebian.base" stop here before any loading and return
        // attachResult, which is false unless an earlier call set it.
        if (this.procName != null && this.procName.endsWith(":lebian.base")) {
            return this.attachResult;
        }
        LifeCycleTracker.getInstance(this.hostContext).recordProcess(this.procName, Process.myPid());
        boolean isNewModuleLoader = false;
        // The loader is set up once per instance: init and startBase run only where classes may be
        // loaded, but load runs in every case.
        if (this.moduleLoader == null) {
            this.moduleLoader = ModuleLoader.getInstance(this.hostContext);
            if (canLoadClass) {
                this.moduleLoader.init();
                this.moduleLoader.startBase();
            }
            this.moduleLoader.load(this.procName);
            isNewModuleLoader = true;
        }
        if (isNewModuleLoader) {
            try {
                // getInstance gets the ctx argument here, and this assignment replaces any object
                // that callMust created earlier with hostContext.
                Class<?> helper = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false, ModuleLoader.MUST_CL);
                Method getInst = helper.getDeclaredMethod("getInstance", Context.class);
                getInst.setAccessible(true);
                mustHelper = getInst.invoke(null, ctx);
                Method init = helper.getDeclaredMethod("init", String.class);
                init.setAccessible(true);
                init.invoke(mustHelper, this.procName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LifeCycleHelper.getInstance(this.hostContext).checkDisableLifeCycle();
        LifeCycleHelper.getInstance(this.hostContext).registerLifeCycle(application);

        boolean privacyIsChecked = BaseUtil.isPrivacyChecked(this.hostContext);
        Logger.log(TAG, "privacyIsChecked:%s", privacyIsChecked);
        if (!privacyIsChecked) {
            // Both values stay 0 outside the host process when loading is not allowed, so the
            // update check below cannot fire there.
            long sdkLastVersion = 0L;
            long sdkVersion = 0L;
            if (isHostProcess || canLoadClass) {
                sdkLastVersion = new BaseUtil.PreferenceStore(this.hostContext, "lebian_base").get("lastVersionSdk", 0L);
                sdkVersion = new File(this.hostContext.getPackageCodePath()).lastModified();
            }
            // An update is detected when a stored time exists and differs from the APK file's
            // mtime. A stored 1000 against 2000 calls handleSdkUpdate and then falls through to
            // the full attach, while nothing stored (0) takes the limited branch.
            if (sdkLastVersion != 0L && sdkLastVersion != sdkVersion) {
                BaseUtil.handleSdkUpdate(this.hostContext);
            } else {
                // Only the call that created the loader does the limited attach, and repeat calls
                // just return true.
                if (isNewModuleLoader) {
                    if (isHostProcess) {
                      patchGamePluginProviders();
                    }
                    // Matching processes return false before the forwarded privacy attach.
                    if (isMatchLebianProcess()) {
                        return false;
                    }

                    try {
                        Class<?> helper = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false, ModuleLoader.MUST_CL);
                        Method attachBaseContext = helper.getDeclaredMethod("attachBaseContextPrivacy", Application.class, Context.class);
                        attachBaseContext.setAccessible(true);
                        attachBaseContext.invoke(mustHelper, application, ctx);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        }
        // This is set before the forwarded call, so a failing call still marks the helper attached
        // and later calls return the stored false.
        this.attached = true;

        Logger.log(TAG, "runningOnVm %s, procName %s", RuntimeEnv.isRunningOnVm(), this.procName);

        try {
            Class<?> helper = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false, ModuleLoader.MUST_CL);
            Method attachBaseContext = helper.getDeclaredMethod("attachBaseContext", Application.class, Context.class);
            attachBaseContext.setAccessible(true);
            this.attachResult = (boolean) attachBaseContext.invoke(mustHelper, application, ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "attachBaseContext() end, exec %s", this.attachResult);
        return this.attachResult;
    }

    /**
     * Forwards onCreate only when the process name is known and does not end with ":lebian.base".
     * It returns the attach result, not anything from the forwarded call.
     */
    public boolean onCreate(Application application) {
        if (this.procName != null && !this.procName.endsWith(":lebian.base")) {
            try {
                Class<?> helper = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false, ModuleLoader.MUST_CL);
                Method onCreate = helper.getDeclaredMethod("onCreate", Application.class);
                onCreate.setAccessible(true);
                onCreate.invoke(mustHelper, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.attachResult;
    }

    /**
     * Replaces the package name of the game-plugin proxy providers in the bound application data.
     */
    protected static void patchGamePluginProviders() {
        // Each step reads through accessors: the current ActivityThread, then its bound
        // application data, then the providers list. A null or non-list value ends the method with
        // nothing changed.
        Object at = ActivityThreadAccess.currentActivityThread();
        if (at != null) {
            Object mBoundApplication = ActivityThreadAccess.boundApplication.get(at);
            if (mBoundApplication != null) {
                Object providers = ActivityThreadAccess.AppBindData.providers.get(mBoundApplication);
                if (providers instanceof List) {
                    for (ProviderInfo pi : (List<ProviderInfo>)providers) {
                        String name = pi.name;
                        // Prefix match on the provider class name, so other providers are left
                        // alone.
                        if (name.startsWith("com.galtenor.kxqp.platform.proxy.gameplugin")) {
                            patchProvider(pi);
                        }
                    }
                }
            }
        }
    }

     private static void patchProvider(ProviderInfo pi) {
        // From API 30 the ApplicationInfo is copied first, so the rename touches only this
        // provider. Below that level the existing object is changed in place, and any other holder
        // of it sees the new name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pi.applicationInfo = new ApplicationInfo(pi.applicationInfo);
        }
        pi.applicationInfo.packageName = "com.lbsdk.removed.x.y.z";
    }
}
