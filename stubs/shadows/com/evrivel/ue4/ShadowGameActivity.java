package com.evrivel.ue4;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the engine's C++ side behind GameActivity's native methods. It keeps each channel
 * result by request id and each forwarded Flutter call ("method arguments") by callback id; a run
 * reads them and answers through TimAudioBridge.completeCallback as the engine does.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {

    public static final Map<Long, String> results = new LinkedHashMap<>();
    public static final Map<Long, String> flutterCalls = new LinkedHashMap<>();

    @Implementation
    protected static void nativeSendChannelMessageResult(long request, String result) {
        results.put(request, result);
    }

    @Implementation
    protected static void nativeOnFlutterMethodCall(String method, String arguments, long callback) {
        flutterCalls.put(callback, method + " " + arguments);
    }
}
