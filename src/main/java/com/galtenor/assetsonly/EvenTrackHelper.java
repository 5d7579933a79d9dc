/*
 * Turns download and extraction broadcasts into calls on one UpdateCallBack. A single process-wide
 * instance holds the application context. setUpdateEventTrack builds the receiver, swaps in the
 * callback and registers the receiver for four actions, and release unregisters it. The first
 * progress or size event fires onStart before the regular callback, and the first extraction event
 * fires onMergeStart.
 */
package com.galtenor.assetsonly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galtenor.assetsonly.base.BroadcastRegistrar;

public class EvenTrackHelper {

    /**
     * This is only a suffix: the full action is the package name followed by this string, and the
     * DOWNLOADED and SIZE extras carry longs.
     */
    public static final String DOWNLOADED_INTENT = ".action.downloadcomponent.downloaded";
    public static final String DOWNLOADED = "downloaded";
    public static final String SIZE = "size";
    private Context context;
    private static EvenTrackHelper instance;

    /**
     * Both flags are cleared on the first matching event and never reset in this class, so a later
     * download in the same process gets no new onStart or onMergeStart.
     */
    boolean startPending = true;   // 记录开始下载
    boolean mergeStartPending = true;  // 记录开始合并

    private BroadcastReceiver updateReceiver;
    private UpdateCallBack updateCallBack;

    public interface UpdateCallBack {
        void onStart();

        void onDownloadProgress(int progress);

        void onDownloadSize(long downloaded, long size);

        void onError(String error);

        void onMergeStart();

        void onMergeProgress(int progress);
    }

    private EvenTrackHelper(Context context){
        this.context = context;
    }

    /**
     * Only the first caller's context is used, and its application context is kept, so the
     * singleton holds no activity.
     */
    public static EvenTrackHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (EvenTrackHelper.class) {
                if (instance == null) {
                    instance = new EvenTrackHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The receiver field stays set, so a later setUpdateEventTrack registers the same object
     * again.
     */
    public void release() {
        if (updateReceiver != null) {
            BroadcastRegistrar.unregister(context, updateReceiver);
        }
    }

    public void setUpdateEventTrack(final UpdateCallBack callback) {
        // The receiver is built once. Each call re-registers it and swaps in the new callback.
        updateCallBack = callback;
        if (updateReceiver == null) {
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context pContext, Intent intent) {
                    // The receiver reads updateCallBack at delivery time, so the latest callback
                    // gets the events; a null callback would throw on the first matching
                    // broadcast.
                    String action = intent.getAction();
                    String packageName = pContext.getPackageName();
                    if (action == null) {
                        return;
                    }

                    // The error action is the package name joined directly to the literal with no
                    // separator, which matches the filter entry added below.
                    if (action.equals(packageName + "com.galtenor.open.downloadcomponent.error")) {
                        String error = intent.getStringExtra("error");
                        updateCallBack.onError(error);

                    } else if (action.equals("com.galtenor.open.action.downloadcomponent.progress")) {
                        // The progress action is a fixed string without the package prefix, and a
                        // missing extra reads as 0.
                        int progress = intent.getIntExtra("progress", 0);
                        if (startPending) {
                            updateCallBack.onStart();
                            startPending = false;
                        }
                        updateCallBack.onDownloadProgress(progress);
                    } else if (action.equals(context.getPackageName() + DOWNLOADED_INTENT)) {
                        // Missing extras default to 0, so a size of 0 can reach the callback
                        // unchanged.
                        long downloaded = intent.getLongExtra(DOWNLOADED, 0);
                        long size = intent.getLongExtra(SIZE, 0);
                        if (startPending) {
                            updateCallBack.onStart();
                            startPending = false;
                        }
                        updateCallBack.onDownloadSize(downloaded, size);
                    } else if (action.equals(packageName + ".action.downloadcomponent.extracted")) {
                        // Extraction progress drives the merge callbacks, and the first such event
                        // fires onMergeStart before onMergeProgress.
                        int progress = intent.getIntExtra("progress", 0);
                        if (mergeStartPending) {
                            updateCallBack.onMergeStart();
                            mergeStartPending = false;
                        }
                        updateCallBack.onMergeProgress(progress);
                    }
                }
            };
        }

        // Each call builds a new filter with the same four actions that the receiver compares
        // against.
        IntentFilter filter = new IntentFilter();
        filter.addAction(context.getPackageName() + "com.galtenor.open.downloadcomponent.error");
        filter.addAction("com.galtenor.open.action.downloadcomponent.progress");
        filter.addAction(context.getPackageName() + DOWNLOADED_INTENT);
        filter.addAction(context.getPackageName() + ".action.downloadcomponent.extracted");

        BroadcastRegistrar.register(context, updateReceiver, filter);
    }
}
