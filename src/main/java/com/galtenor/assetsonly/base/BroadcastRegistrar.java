/*
 * Registers and unregisters a receiver on the given context, choosing the registerReceiver form by
 * API level.
 */
package com.galtenor.assetsonly.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers receivers for the broadcasts of the SDK's other processes.
 */
public class BroadcastRegistrar {

    public static void register(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the export flag is passed, and exported lets broadcasts sent by other
        // processes, the SDK's among them, reach the receiver; older releases have only the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }

    public static void unregister(Context ctx, BroadcastReceiver receiver) {
        ctx.unregisterReceiver(receiver);
    }
}
