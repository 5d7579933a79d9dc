/*
 * Sends each message to android.util.Log at debug level, under the tag fixed at construction.
 */
package com.evrivel.ue4;

import android.util.Log;

/**
 * Writes debug lines to Android's log under one tag.
 */
class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    void d(String msg) {
        Log.d(tag, msg);
    }
}
