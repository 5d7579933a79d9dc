/*
 * Starts LBInitProvider.PCore through Robolectric and checks which calls reach the module loader,
 * the core (must.LBSdkHelper, whose call list is read as core) and the event reporter. What
 * reaches them depends on the saved preferences, the USE_LEBIAN metadata and the providers the
 * process is bound with. setUp resets the singletons by reflection and clears every recorded list
 * before each test, because all of them are static and would otherwise carry over from one test to
 * the next. The last tests check the host package info and that EvenTrackHelper passes download
 * broadcasts to its callback only while one is set.
 */
package com.galtenor.assetsonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;

import com.galtenor.assetsonly.base.EventReporter;
import com.galtenor.assetsonly.base.ModuleLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LBInitProviderTest {

    /**
     * Serves both as the package name of the provider entries and as the process name that the
     * loader and the core are expected to receive.
     */
    private static final String PROCESS = "com.evrivel.ue4";
    /**
     * The core's own call list; it shares a simple name with the LBSdkHelper of this package, so
     * it is reached by its full name.
     */
    private static final List<String> core = com.galtenor.assetsonly.must.LBSdkHelper.calls;
    private Application app;

    @Before
    public void setUp() {
        // This is this package's LBSdkHelper; without clearing its instance, a getInstance from an
        // earlier test would be reused.
        ReflectionHelpers.setStaticField(LBSdkHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.galtenor.assetsonly.life.LifeCycleHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(EvenTrackHelper.class, "instance", null);
        // load sets MUST_CL, so clearing it keeps an earlier test's load from showing up here.
        ModuleLoader.MUST_CL = null;
        ModuleLoader.calls.clear();
        EventReporter.events.clear();
        core.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes to the lebian_base file that the start reads; any value that is not a Boolean must be
     * a Long, or the cast throws.
     */
    private void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences("lebian_base", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putLong(key, (Long) value);
        }
        editor.commit();
    }

    /**
     * Each entry starts with packageName PROCESS, so a test can see whether the start rewrote it.
     */
    private static ProviderInfo provider(String name) {
        ProviderInfo pi = new ProviderInfo();
        pi.name = name;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PROCESS;
        return pi;
    }

    @Test
    public void beforePrivacyTheStartPatchesProxiesAndAttachesForPrivacyOnly() {
        // The bound application's providers list is replaced with one entry under the proxy
        // package and one ordinary entry, so the test can see which of them the start rewrites.
        Object bindData = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mBoundApplication");
        ProviderInfo proxy = provider("com.galtenor.kxqp.platform.proxy.gameplugin.Stub0");
        ProviderInfo other = provider("com.evrivel.ue4.Other");
        ReflectionHelpers.setField(bindData, "providers", new ArrayList<>(Arrays.asList(proxy, other)));

        Robolectric.setupContentProvider(LBInitProvider.PCore.class);

        // Only the proxy entry gets the replaced package name; the other keeps PROCESS.
        assertEquals("com.lbsdk.removed.x.y.z", proxy.applicationInfo.packageName);
        assertEquals(PROCESS, other.applicationInfo.packageName);
        assertEquals(Arrays.asList("init", "startBase", "load " + PROCESS), ModuleLoader.calls);
        // With no privacyChecked saved, the core gets the privacy form of attach and nothing else.
        assertEquals(Arrays.asList("init " + PROCESS, "attachBaseContextPrivacy"), core);
        // This attach through the helper returns true, yet core still holds two entries, so the
        // call does not reach the core.
        assertTrue(LBSdkHelper.getInstance(app).attachBaseContext(app, app.getBaseContext()));
        assertEquals(2, core.size());

        // The log is cleared first, so any LifeCycle entry must come from this activity's start.
        ShadowLog.clear();
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(ShadowLog.getLogsForTag("LifeCycle").isEmpty());
    }

    @Test
    public void withPrivacyAcceptedTheCoreAttachesOnce() {
        // With privacy accepted, the start runs the normal attach.
        setPref("privacyChecked", true);

        Robolectric.setupContentProvider(LBInitProvider.PCore.class);
        LBSdkHelper helper = LBSdkHelper.getInstance(app);

        assertEquals(Arrays.asList("init " + PROCESS, "attachBaseContext"), core);
        assertTrue(helper.attachBaseContext(app, app.getBaseContext()));
        // Attaching again through the helper leaves exactly one load, so the module is loaded only
        // once.
        assertEquals(1, ModuleLoader.calls.stream().filter(c -> c.startsWith("load")).count());
        assertTrue(helper.onCreate(app));
        // onCreate reaches the core as its latest call.
        assertEquals("onCreate", core.get(core.size() - 1));
    }

    @Test
    public void anUpdatedApkIsHandledThenAttached() {
        // A stored value of 1 does not match the APK file's modification time; the start stores
        // that time in its place (checked below), and attach still follows.
        setPref("lastVersionSdk", 1L);

        Robolectric.setupContentProvider(LBInitProvider.PCore.class);

        long stamp = new File(app.getPackageCodePath()).lastModified();
        assertEquals(stamp, app.getSharedPreferences("lebian_base", Context.MODE_PRIVATE).getLong("lastVersionSdk", -1));
        assertEquals(Arrays.asList("init " + PROCESS, "attachBaseContext"), core);
    }

    @Test
    public void switchedOffTheCoreIsDisabled() {
        Bundle meta = new Bundle();
        meta.putBoolean("USE_LEBIAN", false);
        // USE_LEBIAN set to false in the application's metadata turns the core off.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PROCESS).applicationInfo.metaData = meta;

        Robolectric.setupContentProvider(LBInitProvider.PCore.class);

        // The core then gets only callMust with METHOD_DISABLE: no init and no attach.
        assertEquals(Arrays.asList("callMust " + LBSdkHelper.METHOD_DISABLE), core);
        assertTrue(LBSdkHelper.getInstance(app).attachBaseContext(app, app.getBaseContext()));
        // The reporter gets code -1 with the message, in the form "code message".
        assertEquals(Arrays.asList("-1 USE_LEBIAN关闭了"), EventReporter.events);
        // attach through the helper still returns true, but the core gets no new call.
        assertEquals(1, core.size());
    }

    @Test
    public void hostPackageInfoHasTheProviders() {
        // The provider is never started here, yet the first provider is PCore; since core stays
        // empty, this info did not come through callMust.
        PackageInfo pi = LBSdkHelper.getHostPackageInfo(app);

        assertEquals(PROCESS, pi.packageName);
        assertEquals(LBInitProvider.PCore.class.getName(), pi.providers[0].name);
        assertTrue(core.isEmpty());
    }

    @Test
    public void downloadBroadcastsReachTheCallbackWhileTracked() {
        List<String> events = new ArrayList<>();
        EvenTrackHelper tracker = EvenTrackHelper.getInstance(app);
        tracker.setUpdateEventTrack(recorder(events));

        // Each broadcast uses the exact action string the helper is expected to receive.
        send(PROCESS + "com.galtenor.open.downloadcomponent.error", "error", "disk full");
        send("com.galtenor.open.action.downloadcomponent.progress", "progress", 10);
        app.sendBroadcast(new Intent(PROCESS + ".action.downloadcomponent.downloaded").putExtra("downloaded", 5L).putExtra("size", 9L));
        send(PROCESS + ".action.downloadcomponent.extracted", "progress", 30);
        send(PROCESS + ".action.downloadcomponent.extracted", "progress", 60);
        // The receivers run on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Five broadcasts give seven entries: the first progress is preceded by start, and the
        // first extracted is preceded by merge before its own progress.
        assertEquals(Arrays.asList("error disk full", "start", "progress 10", "size 5/9", "merge", "merged 30", "merged 60"), events);

        events.clear();
        // After release, a broadcast reaches no callback.
        tracker.release();
        send("com.galtenor.open.action.downloadcomponent.progress", "progress", 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());

        List<String> later = new ArrayList<>();
        tracker.setUpdateEventTrack(recorder(later));
        send("com.galtenor.open.action.downloadcomponent.progress", "progress", 40);
        shadowOf(Looper.getMainLooper()).idle();
        // A callback set after release receives again, and the released one gets nothing more.
        assertTrue(events.isEmpty());
        assertEquals(Arrays.asList("progress 40"), later);
    }

    /**
     * Each callback appends a line naming it with its arguments, so one list shows the order of
     * all calls.
     */
    private static EvenTrackHelper.UpdateCallBack recorder(List<String> events) {
        return new EvenTrackHelper.UpdateCallBack() {
            public void onStart() { events.add("start"); }
            public void onDownloadProgress(int progress) { events.add("progress " + progress); }
            public void onDownloadSize(long downloaded, long size) { events.add("size " + downloaded + "/" + size); }
            public void onError(String error) { events.add("error " + error); }
            public void onMergeStart() { events.add("merge"); }
            public void onMergeProgress(int progress) { events.add("merged " + progress); }
        };
    }

    /**
     * An Integer value becomes an int extra and anything else a String extra; a value of another
     * type fails the cast.
     */
    private void send(String action, String key, Object value) {
        Intent intent = new Intent(action);
        if (value instanceof Integer) {
            intent.putExtra(key, (Integer) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        app.sendBroadcast(intent);
    }
}
