/*
 * Gives facts about the current process and the package it runs under.
 */
package com.galtenor.assetsonly.r;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Process;

/**
 * What the process can see of where it runs.
 */
public class RuntimeEnv {

    /**
     * Only this process's name is known, from Android; null for another pid.
     */
    public static String getProcessName(int pid) {
        // Application.getProcessName exists from Android 9.
        return pid == Process.myPid() ? Application.getProcessName() : null;
    }

    /**
     * Inside the vendor's virtual container the process belongs to the container's package, not
     * to the application that runs in it.
     */
    public static boolean isRunningOnVm() {
        Application app = ActivityThread.currentApplication();
        String processName = Application.getProcessName();
        // For example, package com.game in process com.host:p gives true, and in com.game:lebian
        // false; an unknown application or process name gives false.
        return app != null && processName != null && !processName.startsWith(app.getPackageName());
    }
}
