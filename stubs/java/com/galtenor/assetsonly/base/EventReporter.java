package com.galtenor.assetsonly.base;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK vendor's statistics server: each event is logged and kept in events.
 */
public class EventReporter {

    public static final List<String> events = new ArrayList<>();
    private static EventReporter instance;

    public static synchronized EventReporter getInstance(Context ctx) {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    public void report(int code, String msg, Object extra) {
        Log.i("EventReporter", code + " " + msg);
        events.add(code + " " + msg);
    }
}
