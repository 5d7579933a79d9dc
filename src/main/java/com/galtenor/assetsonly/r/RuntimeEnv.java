package com.galtenor.assetsonly.r;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Process;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * What the process can see of where it runs.
 */
public class RuntimeEnv {

    /**
     * This process's name comes from Android; another's from its command line. Null when unknown.
     */
    public static String getProcessName(int pid) {
        if (pid == Process.myPid()) {
            return Application.getProcessName();
        }
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            String cmdline = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int end = cmdline.indexOf('\0');
            return end < 0 ? cmdline : cmdline.substring(0, end);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Inside the vendor's virtual container the process belongs to the container's package, not
     * to the application that runs in it.
     */
    public static boolean isRunningOnVm() {
        Application app = ActivityThread.currentApplication();
        String processName = Application.getProcessName();
        return app != null && processName != null && !processName.startsWith(app.getPackageName());
    }
}
