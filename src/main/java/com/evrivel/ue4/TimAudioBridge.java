/*
 * Connects a game activity, a Flutter engine and the IM SDK's V2TIMManager, with all state held in
 * static fields. initialize must run first: it stores the activity, builds the engine and the
 * channel, registers the incoming call dispatcher, and registers a listener that caches received
 * sound elements. Flutter's delegate class is driven by reflection. attachFlutter builds the
 * delegate and its view inside the content layout, each forward method relays one activity event
 * while attached, and closeFlutterView tears it all down. Calls from Dart either run the audio
 * handlers here, which record with MediaRecorder and play through one shared MediaPlayer, or go to
 * GameActivity.nativeOnFlutterMethodCall and wait in pendingReplies until completeCallback answers
 * them.
 */
package com.evrivel.ue4;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMDownloadCallback;
import com.tencent.imsdk.v2.V2TIMElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSoundElem;

import io.flutter.embedding.android.q_2;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TimAudioBridge {

    /**
     * Null until initialize runs; updateKeyboardHeight, sendToDart, sendChannelMessage and
     * sendRecordingInfo send nothing while it is null.
     */
    public static k5.i_2 channel;
    /**
     * Holds the last view returned by the delegate's onCreateView; closeFlutterView removes it
     * from its container but does not clear this field.
     */
    public static q_2 flutterView = null;
    /**
     * Set by addFlutterView; isPointIgnored reads its size to turn pixel coordinates into
     * fractions.
     */
    public static FrameLayout contentLayout;
    public static ViewGroup flutterContainer;

    /**
     * Looks up the delegate class by name and takes the first declared inner class whose canonical
     * name ends in Host. It then builds a dynamic proxy for that class, with the activity's
     * getHostProxy result as the InvocationHandler. The proxy is cached; if the lookup or the
     * proxy fails, hostProxy stays null and the next call tries again. This method also sets
     * delegateClass and hostClass, which every other reflective method here reads, so it has to
     * run before them.
     */
    static Object getOrCreateHostProxy() {
        if (hostProxy == null) {
            try {
                delegateClass = Class.forName("io.flutter.embedding.android.FlutterActivityAndFragmentDelegate");
                Class[] inners = delegateClass.getDeclaredClasses();
                for (Class inner : inners) {
                    if (inner.getCanonicalName().endsWith("Host")) {
                        hostClass = inner;
                        break;
                    }
                }
                if (hostClass != null) {
                    // Only makes the one-argument constructor accessible here;
                    // createFlutterDelegate looks it up again to call it.
                    delegateClass.getDeclaredConstructor(hostClass).setAccessible(true);
                    hostProxy = Proxy.newProxyInstance(
                        hostClass.getClassLoader(),
                        new Class[]{hostClass},
                        activity.getHostProxy()
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hostProxy;
    }

    /**
     * Adds a transparent FrameLayout to the activity's content view, sized to the content view's
     * current width and height, then asks the delegate for its view and places it inside. A
     * content view that has not been laid out yet reports 0 by 0.
     */
    public static void addFlutterView() {
        contentLayout = activity.findViewById(android.R.id.content);
        flutterContainer = new FrameLayout(activity);
        flutterContainer.setBackgroundColor(Color.TRANSPARENT);

        contentLayout.addView(
            flutterContainer,
            new ViewGroup.MarginLayoutParams(contentLayout.getWidth(), contentLayout.getHeight())
        );

        // onCreateView is called with a null inflater, container and saved state; its boolean
        // argument is true only when the activity's render mode equals b0_2.surface.
        try {
            Method method = delegateClass.getDeclaredMethod(
                "onCreateView",
                Class.forName("android.view.LayoutInflater"),
                Class.forName("android.view.ViewGroup"),
                Class.forName("android.os.Bundle"),
                int.class,
                boolean.class
            );
            method.setAccessible(true);
            // If the lookup or the call throws, flutterView keeps its previous value, so a view
            // from an earlier attach can be added again below.
            flutterView = (q_2) method.invoke(
                flutterDelegate,
                null,
                null,
                null,
                io.flutter.embedding.android.c_2.a,
                activity.getRenderMode() == io.flutter.embedding.android.b0_2.surface
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (flutterView != null) {
            flutterContainer.addView(flutterView);
        }
    }

    public static boolean isAttached() {
        return attached;
    }

    /**
     * attached is set before the calls below because createFlutterDelegate, forwardStart and
     * forwardResume each return at once while it is false. A second call while already attached
     * does nothing, and the delegate receives no saved state.
     */
    public static void attachFlutter() {
        if (attached) {
            return;
        }
        attached = true;
        createFlutterDelegate(null);
        forwardStart();
        forwardResume();
    }

    /**
     * The views are removed first, then pause, stop and detach run. Each of those returns at once
     * unless attached is true, so attached is cleared only after them. Nothing happens if the view
     * is not attached.
     */
    public static void closeFlutterView() {
        if (!attached) {
            return;
        }
        flutterContainer.removeView(flutterView);
        contentLayout.removeView(flutterContainer);
        forwardPause();
        forwardStop();
        detachFlutter();
        attached = false;
    }

    /**
     * Calls onDestroyView and then onDetach on the delegate. It does not clear attached;
     * closeFlutterView does that after calling it.
     */
    public static void detachFlutter() {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod("onDestroyView");
            method.setAccessible(true);
            method.invoke(flutterDelegate);

            method = delegateClass.getDeclaredMethod("onDetach");
            method.setAccessible(true);
            method.invoke(flutterDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like each forward method below, it does nothing unless attached and looks the delegate
     * method up by name and parameter types on every call. If the lookup or the call fails, it
     * only prints the stack trace.
     */
    public static void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod(
                "onActivityResult",
                int.class,
                int.class,
                Class.forName("android.content.Intent")
            );
            method.setAccessible(true);
            method.invoke(flutterDelegate, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * closeFlutterView calls this and then forwardStop before detaching.
     */
    public static void forwardPause() {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod("onPause");
            method.setAccessible(true);
            method.invoke(flutterDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void forwardPostResume() {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod("onPostResume");
            method.setAccessible(true);
            method.invoke(flutterDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void forwardBackPressed() {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod("onBackPressed");
            method.setAccessible(true);
            method.invoke(flutterDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void forwardNewIntent(Intent intent) {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod(
                "onNewIntent",
                Class.forName("android.content.Intent")
            );
            method.setAccessible(true);
            method.invoke(flutterDelegate, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The String[] and int[] parameter types must match the delegate's declared signature for the
     * lookup to succeed; the arrays are passed through unchanged.
     */
    public static void forwardRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod(
                "onRequestPermissionsResult",
                int.class,
                String[].class,
                int[].class
            );
            method.setAccessible(true);
            method.invoke(flutterDelegate, requestCode, permissions, grantResults);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void forwardResume() {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod("onResume");
            method.setAccessible(true);
            method.invoke(flutterDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bundle is passed exactly as given, including null.
     */
    public static void forwardSaveInstanceState(Bundle bundle) {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod(
                "onSaveInstanceState",
                Class.forName("android.os.Bundle")
            );
            method.setAccessible(true);
            method.invoke(flutterDelegate, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void forwardStart() {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod("onStart");
            method.setAccessible(true);
            method.invoke(flutterDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void forwardStop() {
        if (!attached) {
            return;
        }

        try {
            Method method = delegateClass.getDeclaredMethod("onStop");
            method.setAccessible(true);
            method.invoke(flutterDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * level is passed as a boxed Integer, which reflection unboxes for the declared int parameter.
     */
    public static void forwardTrimMemory(int level) {
        if (!attached) {
            return;
        }
        try {
            Method method = delegateClass.getDeclaredMethod("onTrimMemory", int.class);
            method.setAccessible(true);
            method.invoke(flutterDelegate, level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void forwardUserLeaveHint() {
        if (!attached) {
            return;
        }

        try {
            Method method = delegateClass.getDeclaredMethod("onUserLeaveHint");
            method.setAccessible(true);
            method.invoke(flutterDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void forwardUpdateSystemUiOverlays() {
        if (!attached) {
            return;
        }

        try {
            Method method = delegateClass.getDeclaredMethod("updateSystemUiOverlays");
            method.setAccessible(true);
            method.invoke(flutterDelegate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only once attached is set, which attachFlutter does. It builds the delegate around the
     * host proxy, calls onAttach with the activity as the Context, then onRestoreInstanceState
     * with the given bundle, and only after that calls addFlutterView. If no host proxy can be
     * made, nothing is created.
     */
    public static void createFlutterDelegate(Bundle savedInstanceState) {
        if (!attached) {
            return;
        }
        try {
            getOrCreateHostProxy();

            if (hostProxy != null) {
                Constructor constructor = delegateClass.getDeclaredConstructor(hostClass);
                constructor.setAccessible(true);
                // This second getOrCreateHostProxy call returns the proxy cached by the first.
                flutterDelegate = constructor.newInstance(getOrCreateHostProxy());

                Method method = delegateClass.getDeclaredMethod(
                    "onAttach",
                    Class.forName("android.content.Context")
                );
                method.setAccessible(true);
                method.invoke(flutterDelegate, activity);

                method = delegateClass.getDeclaredMethod(
                    "onRestoreInstanceState",
                    Class.forName("android.os.Bundle")
                );
                method.setAccessible(true);
                method.invoke(flutterDelegate, savedInstanceState);

                addFlutterView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Class delegateClass;
    /**
     * Replaced on each attach by createFlutterDelegate and never cleared; every forward method
     * invokes on it.
     */
    private static Object flutterDelegate;
    private static Object hostProxy;
    private static Class hostClass;
    /**
     * Guards every delegate call; it is true from the start of attachFlutter until the end of
     * closeFlutterView.
     */
    public static boolean attached = false;

    /**
     * Maps System.identityHashCode of an unanswered result, widened to long, to that result. The
     * call dispatcher adds entries, and completeCallback removes them on the UI thread.
     */
    static Map<Long, Object> pendingReplies = new HashMap<>();

    /**
     * Holds rects as fractions of the content view's size, not pixels, because isPointIgnored
     * tests x / width and y / height against them.
     */
    public static List<RectF> ignoreRects = new ArrayList<>();

    /**
     * Expects an object like {"rects": [[left, top, right, bottom], ...]} with every value a
     * fraction. The list is cleared only after "rects" is read, so input without that key keeps
     * the old list. An entry that fails to parse ends the loop, and the rects added before it are
     * kept.
     */
    public static void updateIgnoreInputRects(String params) {
        try {
            JSONObject json = new JSONObject(params);
            JSONArray array = json.getJSONArray("rects");
            ignoreRects.clear();
            for (int i = 0; i < array.length(); ++i) {
                JSONArray rect = array.getJSONArray(i);
                ignoreRects.add(new RectF(
                    (float) rect.getDouble(0),
                    (float) rect.getDouble(1),
                    (float) rect.getDouble(2),
                    (float) rect.getDouble(3)
                ));
            }
        } catch (JSONException ignore) {}
    }

    /**
     * Example: a tap at x 540, y 960 on a 1080 by 1920 content view gives 0.5, 0.5, which falls
     * inside a rect of 0.4, 0.4, 0.6, 0.6. RectF.contains counts the left and top edges but not
     * the right and bottom ones. The method returns false while not attached or before
     * addFlutterView has set contentLayout.
     */
    public static boolean isPointIgnored(int x, int y) {
        if (!attached || contentLayout == null) {
            return false;
        }
        float screenRatioX = x / (float) contentLayout.getWidth();
        float screenRatioY = y / (float) contentLayout.getHeight();
        boolean ignored = false;
        for (RectF rect : ignoreRects) {
            if (rect.contains(screenRatioX, screenRatioY)) {
                ignored = true;
                break;
            }
        }
        return ignored;
    }

    /**
     * Converts pixels to density-independent units and truncates the result, so 840 px at density
     * 2.625 becomes 320.
     */
    public static void updateKeyboardHeight(int height) {
        if (channel != null) {
            float density = activity.getResources().getDisplayMetrics().density;
            logDebug("updateKeyboardHeight: " + height + " density: " + density);
            channel.c("updateKeyboardHeight", (int) (height / density));
        }
    }

    /**
     * Passes the object's JSON text to channel.c under the name s2c.
     */
    public static void sendToDart(JSONObject params) {
        if (channel != null) {
            channel.c("s2c", params.toString());
        }
    }

    /**
     * callback is the key stored by the call dispatcher; unknown keys, or keys already answered,
     * are ignored. The entry is removed and answered inside the UI-thread runnable, so result.a
     * runs on the UI thread.
     */
    public static void completeCallback(long callback, String value) {
        if (!pendingReplies.containsKey(callback)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                k5.i_2.d_2 result = (k5.i_2.d_2) pendingReplies.remove(callback);
                result.a(value);
            }
        });
    }

    /**
     * Appends .999 to the version the IM SDK reports, so x.y.z becomes x.y.z.999; a null version
     * gives 99.99.99 instead.
     */
    public static String getSdkVersion() {
        String version = V2TIMManager.getInstance().getVersion();
        if (version == null) {
            return "99.99.99";
        }
        return version + ".999";
    }

    /**
     * A launch message is dropped, with no reply, unless the IM SDK reports the logged-in status;
     * otherwise Flutter is attached before the message goes out. A request of 0 means no reply is
     * wanted, so null is passed as the result. Any other request value is echoed to
     * GameActivity.nativeSendChannelMessageResult together with the reply text. If channel is
     * null, nothing is sent and no reply ever comes.
     */
    public static void sendChannelMessage(long request, String name, String arguments) {
        if (name.equals("launch")) {
            if (V2TIMManager.getInstance().getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGINED) {
                return;
            }
            attachFlutter();
        }
        logDebug("sendChannelMessage pointer: " + request + "method: " + name + ", arguments: " + arguments);
        if (channel != null) {
            k5.i_2.d_2 result = null;
            if (request != 0) {
                result = new k5.i_2.d_2() {
                    @Override
                    public void a(Object result) {
                        GameActivity.nativeSendChannelMessageResult(request, result.toString());
                    }

                    @Override
                    public void b() {
                        // A reply with no value reaches the caller as an empty JSON object.
                        GameActivity.nativeSendChannelMessageResult(request, "{}");
                    }

                    @Override
                    public void c(
                        @NonNull String errorCode,
                        String errorMessage,
                        Object errorDetails
                    ) {
                        if (errorMessage == null) {
                            errorMessage = "";
                        }
                        // Example: code 5 with a null message gives
                        // {"error_code":"5","error_message":""}; JSONObject.quote escapes quotes
                        // and backslashes in both strings.
                        GameActivity.nativeSendChannelMessageResult(request, "{\"error_code\":" + JSONObject.quote(errorCode) + ",\"error_message\":" + JSONObject.quote(errorMessage) + "}");
                    }
                };
            }
            channel.d(name, arguments, result);
        }
    }

    /**
     * Set by initialize; addFlutterView, the audio handlers and the cache paths all dereference
     * it, so initialize must come first.
     */
    private static GameActivity activity;
    /**
     * Takes initialize's soLoaded flag and gates logDebug and some stack traces, although the
     * forward methods print their traces regardless.
     */
    private static boolean loggingEnabled = true;

    /**
     * Stores the activity and the logging flag, creates an engine, hands it to
     * io.flutter.embedding.engine.b_2 under the key tim_flutter_engine, and opens a channel named
     * com.imui.tim on it before installing the call dispatcher.
     */
    public static void initialize(GameActivity context, boolean soLoaded) {
        activity = context;
        loggingEnabled = soLoaded;

        io.flutter.embedding.engine.a_2 flutterEngine = new io.flutter.embedding.engine.a_2(context);

        flutterEngine.i().i(y4.a_2.b_2.a());
        io.flutter.embedding.engine.b_2.b().c("tim_flutter_engine", flutterEngine);

        channel = new k5.i_2(flutterEngine.i().k(), "com.imui.tim");

        // Dispatches on call.a. The five audio names go to their handlers, and closeFlutterView
        // and updateIgnoreInputRects are answered with null at once. Any other name goes to
        // GameActivity.nativeOnFlutterMethodCall with call.b as text and a key, and the result
        // waits in pendingReplies under that key until completeCallback answers it.
        channel.e(new k5.i_2.c_2() {
            @Override
            public void onMethodCall(@NonNull k5.h_2 call, @NonNull k5.i_2.d_2 result) {
                if (call.a.equals("TIMAudioRecordingStart")) {
                    recordStartHandler.handle(call, result);
                } else if (call.a.equals("TIMAudioRecordingEnd")) {
                    recordEndHandler.handle(call, result);
                } else if (call.a.equals("TIMAudioRecordingCancel")) {
                    recordCancelHandler.handle(call, result);
                } else if (call.a.equals("TIMAudioPlay")) {
                    playHandler.handle(call, result);
                } else if (call.a.equals("TIMAudioStop")) {
                    stopHandler.handle(call, result);
                } else if (call.a.equals("closeFlutterView")) {
                    closeFlutterView();
                    result.a(null);
                } else if (call.a.equals("updateIgnoreInputRects")) {
                    updateIgnoreInputRects(call.b.toString());
                    result.a(null);
                } else {
                    // identityHashCode returns an int, which is widened to long for the map key.
                    long callback = System.identityHashCode(result);
                    pendingReplies.put(callback, result);
                    GameActivity.nativeOnFlutterMethodCall(call.a, call.b.toString(), callback);
                }
            }
        });
        // Caches the sound element of each received sound message under its UUID; playHandler uses
        // these to download a file id that is not yet on disk. No code here removes entries.
        V2TIMManager.getMessageManager().addAdvancedMsgListener(new V2TIMAdvancedMsgListener() {
            @Override
            public void onRecvNewMessage(V2TIMMessage msg) {
                if (msg.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_SOUND) {
                    V2TIMSoundElem soundElem = msg.getSoundElem();
                    soundMessages.put(soundElem.getUUID(), soundElem);
                }
            }
        });
        // On API level 30 and above, a keyboard height of 0 is sent once during start-up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            channel.c("updateKeyboardHeight", 0);
        }
    }

    /**
     * Writes through logDebug, which checks loggingEnabled again.
     */
    private static void logError(int code, String msg) {
        if (loggingEnabled) {
            logDebug("code: " + code + ", msg: " + msg);
        }
    }

    private static void logDebug(String msg) {
        if (loggingEnabled) {
            Log.d("TimSdk", msg);
        }
    }

    /**
     * Audio files live under the app's external cache directory, with recordings in
     * imsdk_audio_send and downloads in imsdk_audio_recv.
     */
    private static String getCacheRoot() {
        return activity.getApplicationContext().getExternalCacheDir().getAbsolutePath();
    }

    private static String getSendDir() {
        String path = getCacheRoot() + "/imsdk_audio_send";
        ensureDir(path);
        return path;
    }

    private static String getRecvDir() {
        String path = getCacheRoot() + "/imsdk_audio_recv";
        ensureDir(path);
        return path;
    }

    /**
     * mkdirs also creates missing parents; its result is not checked.
     */
    private static void ensureDir(String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }

    private static MediaRecorder recorder;
    /**
     * True from a successful start until releaseRecorder runs; pollAmplitude stops rescheduling
     * once it is false.
     */
    private static boolean recording;
    /**
     * Wall-clock milliseconds at the start of recording, used to compute the elapsed seconds in
     * each recordingInfo tick.
     */
    private static long recordStartTime;
    /**
     * Kept after a recording ends so that recordEndHandler and recordCancelHandler can read or
     * delete the file.
     */
    private static String recordPath;
    /**
     * Set only when playSound succeeds, and reported by every stop event.
     */
    private static String playingPath;

    /**
     * Replies -2 without the RECORD_AUDIO permission, and -1 if a recording is already running or
     * the recorder fails to prepare. Files are named by the current time from year down to
     * milliseconds, 17 digits with no extension, and startRecording deletes any existing file with
     * that name first.
     */
    private static final MethodHandler recordStartHandler = new MethodHandler() {
        @Override
        public void handle(k5.h_2 call, k5.i_2.d_2 result) {
            if (activity.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                replyError(result, -2);
                return;
            }
            if (recording) {
                replyError(result, -1);
                return;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String name = format.format(new Date());
            String path = getSendDir() + "/" + name;
            if (startRecording(path)) {
                result.a("{}");
            } else {
                replyError(result, -1);
            }
        }
    };

    /**
     * Stops the recorder, then reads the length in milliseconds back from the file. Under 200 ms,
     * the file is deleted and -3 is sent. An unreadable file or a missing duration is answered
     * with -2, which also covers a failed stop, because releaseRecorder deletes the file in that
     * case. Otherwise the reply carries the path, the size in bytes and the whole seconds.
     */
    private static final MethodHandler recordEndHandler = new MethodHandler() {
        @Override
        public void handle(k5.h_2 call, k5.i_2.d_2 result) {
            if (!recording || recorder == null) {
                replyError(result, -1);
                return;
            }

            stopRecord();

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int durationInSeconds;
            try {
                retriever.setDataSource(recordPath);
                String timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                int duration = Integer.parseInt(timeStr);
                // Released before the length check, so the early return for short recordings has
                // already freed it; the catch releases it on the failure path.
                retriever.release();

                if (duration < 200) {
                    new File(recordPath).delete();
                    replyError(result, -3);
                    return;
                }
                // 时长不到1s会记作1s
                durationInSeconds = (duration + 999) / 1000;
            } catch (Exception e) {
                if (loggingEnabled) {
                    e.printStackTrace();
                }
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
                replyError(result, -2);
                return;
            }
            // File.length gives 0 when the file does not exist.
            long fileSize = new File(recordPath).length();

            Map<String, Object> params = new HashMap<>();
            params.put("func", "TIMAudioRecordingEndCB");
            params.put("sound_elem_file_path", recordPath);
            params.put("sound_elem_file_size", fileSize);
            params.put("sound_elem_file_time", durationInSeconds);
            replyJson(params, result);
        }
    };

    /**
     * Only delegates to releaseRecorder, so the same precondition applies: recorder must be
     * non-null.
     */
    static void stopRecord() {
        releaseRecorder();
    }

    /**
     * Uses the same -1 check as recordEndHandler, then deletes the file and returns {} whether or
     * not the stop succeeded.
     */
    private static final MethodHandler recordCancelHandler = new MethodHandler() {
        @Override
        public void handle(k5.h_2 call, k5.i_2.d_2 result) {
            if (!recording || recorder == null) {
                replyError(result, -1);
                return;
            }
            stopRecord();
            new File(recordPath).delete();
            result.a("{}");
        }
    };

    private static final Map<String, V2TIMSoundElem> soundMessages = new HashMap<>();
    /**
     * Created on the first poll with the no-argument constructor, so it uses the looper of the
     * thread that started the first recording, and every later poll runs there.
     */
    private static Handler handler = null;

    /**
     * Using a single instance lets removeCallbacks find and drop the pending poll.
     */
    private static final Runnable amplitudeTask = new Runnable() {
        @Override
        public void run() {
            pollAmplitude();
        }
    };

    /**
     * Both keys must be present, even if one is empty; otherwise the reply is -999. A non-empty
     * local path is played and answered with {} even if playback fails. Otherwise the file id
     * names a file in the receive directory: an existing file is played, with -1 on failure, and a
     * missing one needs a cached sound element, with -1 if there is none, and is downloaded there.
     * The {} reply is sent before the download finishes, and download errors are only logged.
     */
    private static final MethodHandler playHandler = new MethodHandler() {
        @Override
        public void handle(k5.h_2 call, k5.i_2.d_2 result) {
            final String[] ARGUMENT_KEYS = { "sound_elem_file_id", "sound_elem_file_path" };
            if (!hasAllArguments(call, ARGUMENT_KEYS)) {
                replyError(result, -999);
                return;
            }
            String localPath = call.a(ARGUMENT_KEYS[1]).toString();
            if (localPath.length() > 0) {
                playSound(localPath);
                result.a("{}");
                return;
            }
            final String fileId = call.a(ARGUMENT_KEYS[0]).toString();
            final String path = getRecvDir() + "/" + fileId;
            if (isSoundDownloaded(fileId)) {
                if (!playSound(path)) {
                    replyError(result, -1);
                    return;
                }
            } else {
                if (!soundMessages.containsKey(fileId)) {
                    replyError(result, -1);
                    return;
                }
                // The download target is the same path that isSoundDownloaded checks, so a later
                // play finds the file and skips the download.
                soundMessages.get(fileId).downloadSound(path, new V2TIMDownloadCallback() {
                    @Override
                    public void onError(int code, String desc) {
                        logError(code, desc);
                    }

                    @Override
                    public void onProgress(V2TIMElem.V2ProgressInfo v2ProgressInfo) {

                    }

                    @Override
                    public void onSuccess() {
                        playSound(path);
                    }
                });
            }
            result.a("{}");
        }
    };

    /**
     * Checks only that the file exists, not its size or content.
     */
    private static boolean isSoundDownloaded(String fileId) {
        String path = getRecvDir() + "/" + fileId;
        return new File(path).exists();
    }

    /**
     * Returns false at the first key for which call.c(key) is false; an empty key array gives
     * true.
     */
    private static boolean hasAllArguments(k5.h_2 call, String[] keys) {
        for (String key : keys) {
            if (!call.c(key)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops any sound already playing first, which sends its stop event, then prepares the new
     * source synchronously. On failure it returns false and leaves playingPath unchanged. On
     * success, playingPath is set before start so that the completion event names this file.
     */
    private static boolean playSound(String path) {
        stopPlayback();
        try {
            player.reset();
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        playingPath = path;
        player.start();
        return true;
    }

    /**
     * Replies {} even when nothing is playing; a stop event is sent only if something was.
     */
    private static final MethodHandler stopHandler = new MethodHandler() {
        @Override
        public void handle(k5.h_2 call, k5.i_2.d_2 result) {
            stopPlayback();
            result.a("{}");
        }
    };

    /**
     * A single MediaPlayer for the whole class; playSound resets it before each new source.
     */
    private static final MediaPlayer player = new MediaPlayer();

    static {
        // A sound that ends by itself triggers the same TIMAudioStopCB event as an explicit stop.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                sendPlaybackStopped();
            }
        });
    }

    /**
     * The event carries func set to TIMAudioStopCB and the path most recently set by playSound.
     */
    private static void sendPlaybackStopped() {
        Map<String, Object> params = new HashMap<>();
        params.put("func", "TIMAudioStopCB");
        params.put("sound_elem_file_path", playingPath);
        sendEventJson(params);
    }

    /**
     * Does nothing unless the player is playing, so a player that has finished or never started
     * sends no event.
     */
    private static void stopPlayback() {
        if (!player.isPlaying()) {
            return;
        }
        player.stop();
        player.reset();
        sendPlaybackStopped();
    }

    /**
     * Copies the map into a JSONObject and sends it with sendToDart; if put throws, nothing is
     * sent.
     */
    private static void sendEventJson(Map<String, Object> params) {
        try {
            JSONObject json = new JSONObject();
            for (String key : params.keySet()) {
                json.put(key, params.get(key));
            }
            sendToDart(json);
        } catch (JSONException e) {
            if (loggingEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a two-element list, volume followed by elapsed seconds, under the name recordingInfo;
     * each tick is logged even when channel is null.
     */
    private static void sendRecordingInfo(double volume, double duration) {
        logDebug("sendRecordingInfo volume: " + volume + ", duration: " + duration);
        if (channel != null) {
            List<Object> array = new ArrayList<>();
            array.add(volume);
            array.add(duration);
            channel.c("recordingInfo", array);
        }
    }

    /**
     * Records from the microphone into an MPEG-4 file with AAC at 16000 bits per second. If
     * prepare fails, the recorder is released and set to null, and recording stays false. Playback
     * is stopped only after prepare succeeds. recording is set before pollAmplitude runs, because
     * pollAmplitude returns at once while it is false.
     */
    private static boolean startRecording(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(16000);
        recorder.setOutputFile(path);

        // A recorder error releases the recorder through stopRecord and clears recording, so the
        // poll chain ends at its next tick and later end or cancel calls get -1.
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                stopRecord();
                logError(what, String.valueOf(extra));
            }
        });

        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return false;
        }
        stopPlayback();
        recorder.start();
        recordStartTime = System.currentTimeMillis();
        recordPath = path;
        recording = true;
        pollAmplitude();
        return true;
    }

    /**
     * getMaxAmplitude returns the peak since the previous call, at most 32767. Example: a peak of
     * 1000 gives 20 × 3 - 40 = 20 dB and a volume of 20/60 ≈ 0.333. A peak of 32767 gives about
     * 50.3 dB and a volume of about 0.84. A peak of 0 gives negative infinity, which is clamped to
     * a volume of 0. Each tick schedules the next one 200 ms later until recording becomes false.
     */
    private static void pollAmplitude() {
        if (!recording) {
            return;
        }

        // level in dB above 40, capped at 60 and scaled to 0..1
        double db = Math.log10(recorder.getMaxAmplitude()) * 20.0 - 40.0;
        double volume = Math.max(0.0, Math.min(60.0, db)) / 60.0;
        // Elapsed time in fractional seconds, so 1500 ms gives 1.5.
        double recordTime = (System.currentTimeMillis() - recordStartTime) / 1000.0;
        sendRecordingInfo(volume, recordTime);

        if (handler == null) {
            handler = new Handler();
        }
        // A chain left from a recording stopped within the last 200 ms is dropped, so one runs.
        handler.removeCallbacks(amplitudeTask);
        handler.postDelayed(amplitudeTask, 200);
    }

    /**
     * Codes -999, -3 and -1 carry fixed messages, and any other code gets an empty one. The code
     * is passed to result.c as text, with null details.
     */
    private static void replyError(k5.i_2.d_2 result, int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case -999: {
                errorMessage = "Argument Error";
            }
            break;
            case -3: {
                errorMessage = "JSON Parse Error";
            }
            break;
            case -1: {
                errorMessage = "Illegal Operation";
            }
            break;
            default: {
                errorMessage = "";
            }
        }
        result.c(String.valueOf(errorCode), errorMessage, null);
    }

    /**
     * Does the same conversion as sendEventJson, but answers result.a with the JSON text; if put
     * throws, the result is never answered.
     */
    private static void replyJson(Map<String, Object> params, k5.i_2.d_2 result) {
        try {
            JSONObject json = new JSONObject();
            for (String key : params.keySet()) {
                json.put(key, params.get(key));
            }
            result.a(json.toString());
        } catch (JSONException e) {
            if (loggingEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires a non-null recorder. MediaRecorder.stop throws when no valid audio has been
     * captured, for example when it is stopped right after start; the file is then deleted.
     * Release and the state reset happen in both cases.
     */
    private static void releaseRecorder() {
        try {
            recorder.stop();
        } catch (Exception e) {
            File file = new File(recordPath);
            if (file.exists()) {
                file.delete();
            }
        }
        recorder.release();
        recorder = null;
        recording = false;
    }
}
