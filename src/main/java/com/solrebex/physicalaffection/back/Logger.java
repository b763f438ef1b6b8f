package com.solrebex.physicalaffection.back;

import android.content.Context;
import android.util.Log;

/**
 * The app's log. Android's log refuses a null message, so it is written as "null".
 */
public class Logger {

    public static void d(Context context, String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(Context context, String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
