/*
 * Formats the message with String.format and logs it at info level; a bad format throws before
 * anything is logged.
 */
package com.galtenor.assetsonly.k;

import android.util.Log;

/**
 * The SDK's log.
 */
public class Logger {

    public static void log(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }
}
