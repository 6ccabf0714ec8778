package com.brirenex.lguduoanggrek;

import android.content.Context;

/** App-wide facts the screens show: the app's name for the share text. */
public class AppHelper {

    /** An opaque id that the screens keep and hand back to getAppName; never -1. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
