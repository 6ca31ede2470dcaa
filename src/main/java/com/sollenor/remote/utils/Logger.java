/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.sollenor.remote.utils;

import android.util.Log;

public class Logger {


    static String TAG = "nightmare-uncon";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

}
