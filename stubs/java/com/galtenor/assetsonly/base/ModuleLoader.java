package com.galtenor.assetsonly.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK vendor's module store. The core's stand-in is compiled into the app, so
 * the class loader that holds it is the app's own. Each call is recorded in calls.
 */
public class ModuleLoader {

    public static ClassLoader MUST_CL;
    public static final List<String> calls = new ArrayList<>();
    private static ModuleLoader instance;

    public static synchronized ModuleLoader getInstance(Context ctx) {
        if (instance == null) {
            instance = new ModuleLoader();
        }
        return instance;
    }

    public void init() {
        calls.add("init");
    }

    public void startBase() {
        calls.add("startBase");
    }

    public void load(String procName) {
        calls.add("load " + procName);
        MUST_CL = ModuleLoader.class.getClassLoader();
    }
}
