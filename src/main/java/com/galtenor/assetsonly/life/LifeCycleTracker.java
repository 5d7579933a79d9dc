/*
 * A singleton map from process name to pid; getInstance ignores its context. Recording a name
 * again replaces its pid. getInstance locks the class and recordProcess locks the instance, so
 * calls from several threads don't interleave.
 */
package com.galtenor.assetsonly.life;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The pids of the SDK's processes, by process name.
 */
public class LifeCycleTracker {

    private static LifeCycleTracker instance;
    private final Map<String, Integer> processes = new HashMap<>();

    public static synchronized LifeCycleTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new LifeCycleTracker();
        }
        return instance;
    }

    public synchronized void recordProcess(String name, int pid) {
        processes.put(name, pid);
    }
}
