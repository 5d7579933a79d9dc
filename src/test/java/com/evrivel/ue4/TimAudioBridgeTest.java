/*
 * Robolectric tests of TimAudioBridge as the game activity drives it. The engine's messenger lets
 * the test act as the Dart side of the com.imui.tim channel: calls sent to Dart are recorded in
 * dart, and call sends a method the other way and captures the answer in a Reply. The bridge keeps
 * its state in static fields, so setUp resets attachment and login and tearDown closes the
 * overlay. Results meant for native code land in ShadowGameActivity maps keyed by request or
 * callback id.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSoundElem;

import io.flutter.embedding.android.FlutterActivityAndFragmentDelegate;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TimAudioBridgeTest {

    /** A reply that remembers how it was answered. */
    static class Reply implements k5.i_2.d_2 {
        /**
         * Holds the last answer as "ok <result>", "not implemented" or "error <code>"; the tests
         * compare these strings.
         */
        String answer;

        @Override
        public void a(Object result) {
            answer = "ok " + result;
        }

        @Override
        public void b() {
            answer = "not implemented";
        }

        @Override
        public void c(String errorCode, String errorMessage, Object errorDetails) {
            answer = "error " + errorCode;
        }
    }

    /** The chat UI's Dart side: it keeps each call it receives and the last reply object. */
    private final List<String> dart = new ArrayList<>();
    /**
     * Null when the last Dart call came without a reply object.
     */
    private k5.i_2.d_2 dartReply;
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private k5.Messenger messenger;

    @Before
    public void setUp() {
        // Static bridge state outlives each test, so it is reset before the activity's onCreate
        // initializes the bridge again.
        TimAudioBridge.attached = false;
        V2TIMManager.getInstance().logout();
        ShadowGameActivity.results.clear();
        ShadowGameActivity.flutterCalls.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        FlutterActivityAndFragmentDelegate.calls.clear();
        // The same engine id that GameActivity.getCachedEngineId returns.
        messenger = io.flutter.embedding.engine.b_2.b().a("tim_flutter_engine").i().k();
        messenger.setDartHandler("com.imui.tim", (call, reply) -> {
            dart.add(call.a + " " + call.b);
            dartReply = reply;
        });
    }

    @After
    public void tearDown() {
        // Takes down any overlay a test attached, so the next test starts detached.
        TimAudioBridge.closeFlutterView();
    }

    private Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        // Plays the Dart side calling into Java on the channel.
        messenger.callJava("com.imui.tim", method, arguments, reply);
        return reply;
    }

    private void launch() {
        // Launch does nothing while logged out, so login comes first; request 0 sends Dart no
        // reply object.
        V2TIMManager.getInstance().login("player");
        TimAudioBridge.sendChannelMessage(0, "launch", "{}");
    }

    private static Map<String, Object> play(String fileId, String path) {
        Map<String, Object> args = new HashMap<>();
        args.put("sound_elem_file_id", fileId);
        args.put("sound_elem_file_path", path);
        return args;
    }

    @Test
    public void initializeRunsTheEngineAndOpensTheChannel() {
        io.flutter.embedding.engine.a_2 engine = io.flutter.embedding.engine.b_2.b().a("tim_flutter_engine");
        // Initialize ran the main entrypoint once and sent a keyboard height of 0.
        assertEquals(Arrays.asList("main"), engine.i().entrypointsRun);
        assertEquals(Arrays.asList("updateKeyboardHeight 0"), dart);
    }

    @Test
    public void launchAttachesTheOverlayAndRepliesReachTheEngine() {
        // Clears the keyboard message that initialize sent.
        dart.clear();
        V2TIMManager.getInstance().login("player");
        TimAudioBridge.sendChannelMessage(7, "launch", "{\"uid\":1}");

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay sits in a container added to the activity's content view.
        assertSame(content, TimAudioBridge.flutterContainer.getParent());
        assertSame(TimAudioBridge.flutterContainer, TimAudioBridge.flutterView.getParent());
        // Attaching drives the delegate through this order, from attach to resume.
        assertEquals(Arrays.asList("onAttach", "onRestoreInstanceState", "onCreateView", "onStart", "onResume"), FlutterActivityAndFragmentDelegate.calls);
        assertEquals(Arrays.asList("launch {\"uid\":1}"), dart);

        // A success reply reaches native code as the JSON text for request 7.
        dartReply.a(new JSONObject());
        assertEquals("{}", ShadowGameActivity.results.get(7L));
        // After not implemented, the result for 7 still reads {}.
        dartReply.b();
        assertEquals("{}", ShadowGameActivity.results.get(7L));
        // An error becomes a JSON object with the code and a message, and the null message turns
        // into an empty string.
        dartReply.c("5", null, null);
        assertEquals("{\"error_code\":\"5\",\"error_message\":\"\"}", ShadowGameActivity.results.get(7L));

        TimAudioBridge.sendChannelMessage(8, "launch", "{}");
        TimAudioBridge.sendChannelMessage(0, "chat", "hi");
        // A second launch doesn't attach again: onAttach was called once.
        assertEquals(1, FlutterActivityAndFragmentDelegate.calls.stream().filter("onAttach"::equals).count());
        // Index 0 is the first launch and index 1 the second, so the chat message is third.
        assertEquals("chat hi", dart.get(2));
        // Request 0 came with no reply object.
        assertNull(dartReply);
    }

    @Test
    public void launchWhileLoggedOutDoesNothing() {
        dart.clear();
        // Without a login, launch leaves everything untouched.
        TimAudioBridge.sendChannelMessage(7, "launch", "{}");

        assertFalse(TimAudioBridge.isAttached());
        assertTrue(dart.isEmpty());
        assertTrue(FlutterActivityAndFragmentDelegate.calls.isEmpty());
    }

    @Test
    public void unhandledDartCallsWaitForTheEngine() {
        Reply reply = call("foo", "{\"a\":1}");

        // The unknown method foo went to native code with a callback id, which is the key here.
        Map.Entry<Long, String> forwarded = ShadowGameActivity.flutterCalls.entrySet().iterator().next();
        assertEquals("foo {\"a\":1}", forwarded.getValue());
        // Results come back through completeCallback by id; the matching id answers the reply with
        // ok done.
        TimAudioBridge.completeCallback(forwarded.getKey() + 1, "other");
        TimAudioBridge.completeCallback(forwarded.getKey(), "done");
        assertEquals("ok done", reply.answer);
    }

    @Test
    public void closeFlutterViewTakesTheOverlayDown() {
        launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        FlutterActivityAndFragmentDelegate.calls.clear();

        // Closing comes from Dart, and its reply is a success with null.
        Reply reply = call("closeFlutterView", null);

        assertEquals("ok null", reply.answer);
        assertNull(TimAudioBridge.flutterContainer.getParent());
        assertFalse(content.indexOfChild(TimAudioBridge.flutterContainer) >= 0);
        // Teardown runs the delegate in reverse: pause, stop, destroy view, detach.
        assertEquals(Arrays.asList("onPause", "onStop", "onDestroyView", "onDetach"), FlutterActivityAndFragmentDelegate.calls);
        assertFalse(TimAudioBridge.isAttached());
    }

    @Test
    public void ignoredRectsAreFractionsOfTheContent() {
        launch();
        // The rect numbers are fractions of the content layout's size, so the test points are made
        // from that size.
        int w = TimAudioBridge.contentLayout.getWidth();
        int h = TimAudioBridge.contentLayout.getHeight();

        assertEquals("ok null", call("updateIgnoreInputRects", "{\"rects\":[[0,0.4,1,0.6]]}").answer);
        // The centre's height fraction 0.5 falls within the rect's vertical span, which starts at
        // 0.4; at a tenth of the height, 0.1 lies above that span.
        assertTrue(TimAudioBridge.isPointIgnored(w / 2, h / 2));
        assertFalse(TimAudioBridge.isPointIgnored(w / 2, h / 10));

        // An update with no rects leaves the centre ignored.
        call("updateIgnoreInputRects", "{}");
        assertTrue(TimAudioBridge.isPointIgnored(w / 2, h / 2));
    }

    private String recordPath() {
        // Reads the bridge's private static recordPath, where the current take is written.
        return ReflectionHelpers.getStaticField(TimAudioBridge.class, "recordPath");
    }

    @Test
    public void recordingStartsEndsAndCancels() throws Exception {
        // Ending with nothing recorded gives -1, and so does starting twice; the first start also
        // sends Dart a recordingInfo of 0.0 and 0.0.
        assertEquals("error -1", call("TIMAudioRecordingEnd", null).answer);
        assertEquals("ok {}", call("TIMAudioRecordingStart", null).answer);
        assertEquals("error -1", call("TIMAudioRecordingStart", null).answer);
        assertTrue(dart.contains("recordingInfo [0.0, 0.0]"));

        // A take that reports 150 ms ends with -3.
        ShadowMediaMetadataRetriever.addMetadata(recordPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "150");
        assertEquals("error -3", call("TIMAudioRecordingEnd", null).answer);

        // The next take ends with -2.
        call("TIMAudioRecordingStart", null);
        assertEquals("error -2", call("TIMAudioRecordingEnd", null).answer);

        call("TIMAudioRecordingStart", null);
        String path = recordPath();
        // A 321-byte file lasting 1500 ms ends in a TIMAudioRecordingEndCB result with that path,
        // size 321 and time 2, so the time is given in whole seconds.
        Files.write(new File(path).toPath(), new byte[321]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        // substring(3) drops the "ok " prefix of the reply.
        JSONObject end = new JSONObject(call("TIMAudioRecordingEnd", null).answer.substring(3));
        assertEquals("TIMAudioRecordingEndCB", end.getString("func"));
        assertEquals(path, end.getString("sound_elem_file_path"));
        assertEquals(321, end.getLong("sound_elem_file_size"));
        assertEquals(2, end.getInt("sound_elem_file_time"));

        call("TIMAudioRecordingStart", null);
        Files.write(new File(recordPath()).toPath(), new byte[1]);
        // Cancel deletes the take's file; cancelling again with nothing recorded gives -1.
        assertEquals("ok {}", call("TIMAudioRecordingCancel", null).answer);
        assertFalse(new File(recordPath()).exists());
        assertEquals("error -1", call("TIMAudioRecordingCancel", null).answer);
    }

    @Test
    public void recordingNeedsThePermission() {
        // With no permissions requested in the package info, starting gives -2.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        assertEquals("error -2", call("TIMAudioRecordingStart", null).answer);
    }

    @Test
    public void playbackOfLocalDownloadedAndReceivedSounds() throws Exception {
        String recv = activity.getExternalCacheDir() + "/imsdk_audio_recv";
        // A 100 ms sound with no preparation delay.
        ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(100, 0);
        MediaPlayer player = ReflectionHelpers.getStaticField(TimAudioBridge.class, "player");

        // Arguments with neither an id nor a path give -999.
        assertEquals("error -999", call("TIMAudioPlay", new HashMap<>()).answer);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/mine"), sound);
        // An empty id with a local path plays that file directly.
        assertEquals("ok {}", call("TIMAudioPlay", play("", "/sdcard/mine")).answer);
        assertTrue(player.isPlaying());
        dart.clear();
        assertEquals("ok {}", call("TIMAudioStop", null).answer);
        // Stopping sends Dart TIMAudioStopCB; substring(4) drops the "s2c " prefix.
        assertEquals("TIMAudioStopCB", new JSONObject(dart.get(0).substring(4)).getString("func"));

        // An unknown id with no path gives -1, and so does a file in the receive folder that the
        // player can't open.
        assertEquals("error -1", call("TIMAudioPlay", play("unknown", "")).answer);
        new File(recv).mkdirs();
        Files.write(new File(recv, "broken").toPath(), new byte[1]);
        ShadowMediaPlayer.addException(DataSource.toDataSource(recv + "/broken"), new java.io.IOException("bad"));
        assertEquals("error -1", call("TIMAudioPlay", play("broken", "")).answer);

        File server = File.createTempFile("sound", ".m4a");
        // The delivered message holding the sound elem snd1 lets play fetch its file into the
        // receive folder under that id.
        V2TIMManager.getMessageManager().deliver(new V2TIMMessage(new V2TIMSoundElem("snd1", server.getPath())));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recv + "/snd1"), sound);
        assertEquals("ok {}", call("TIMAudioPlay", play("snd1", "")).answer);
        assertTrue(new File(recv, "snd1").exists());
        assertTrue(player.isPlaying());

        dart.clear();
        // 200 ms covers the 100 ms sound, so completion sends the stop callback with the played
        // path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        JSONObject stopped = new JSONObject(dart.get(0).substring(4));
        assertEquals("TIMAudioStopCB", stopped.getString("func"));
        assertEquals(recv + "/snd1", stopped.getString("sound_elem_file_path"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void keyboardEventsAndVersion() throws Exception {
        dart.clear();
        // xxhdpi is density 3, so 900 px reaches Dart as 300.
        TimAudioBridge.updateKeyboardHeight(900);
        // sendToDart wraps any JSON in an s2c call.
        TimAudioBridge.sendToDart(new JSONObject().put("func", "x"));

        assertEquals(Arrays.asList("updateKeyboardHeight 300", "s2c {\"func\":\"x\"}"), dart);
        assertEquals("7.0.0.999", TimAudioBridge.getSdkVersion());
    }

    @Test
    public void lifecycleReachesTheDelegateOnlyWhileAttached() {
        // Before any launch, lifecycle events don't reach the delegate.
        controller.pause().stop();
        assertTrue(FlutterActivityAndFragmentDelegate.calls.isEmpty());

        launch();
        FlutterActivityAndFragmentDelegate.calls.clear();
        // restart brings onStart, resume also brings onPostResume, and gained focus becomes
        // updateSystemUiOverlays.
        controller.restart().resume().windowFocusChanged(true).newIntent(new Intent()).userLeaving().pause().stop()
            .saveInstanceState(new Bundle());
        activity.onActivityResult(1, 0, null);
        // Back reaches the delegate because the overlay is attached.
        activity.onBackPressed();
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onTrimMemory(5);
        // Lets any work posted to the main looper run before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("onStart", "onResume", "onPostResume", "updateSystemUiOverlays", "onNewIntent",
            "onUserLeaveHint", "onPause", "onStop", "onSaveInstanceState", "onActivityResult", "onBackPressed",
            "onRequestPermissionsResult", "onTrimMemory"), FlutterActivityAndFragmentDelegate.calls);
    }
}
