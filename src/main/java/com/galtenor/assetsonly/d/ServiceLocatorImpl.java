/*
 * A registry keyed by name: attach stores the context, init builds GlobalSettings from it under
 * the key GlobalSettings, and getService looks names up. attach must come first, or GlobalSettings
 * gets a null context. Before init, or for unknown names, getService returns null.
 */
package com.galtenor.assetsonly.d;

import android.content.Context;

import com.galtenor.assetsonly.f.ServiceLocator;
import com.galtenor.assetsonly.i.GlobalSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the services made for the attached context.
 */
public class ServiceLocatorImpl implements ServiceLocator {

    private Context context;
    private final Map<String, Object> services = new HashMap<>();

    public void attach(Context ctx) {
        context = ctx;
    }

    public void init() {
        services.put("GlobalSettings", new GlobalSettings(context));
    }

    @Override
    public Object getService(String name) {
        return services.get(name);
    }
}
