/*
 * Gives the app name either from a string resource or from the application label loaded through
 * the package manager.
 */
package com.obratix.sirinebulanramadhan;

import android.content.Context;

/**
 * The application name the screens put into their share texts.
 */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    /**
     * The string resource of the application label (0 when the label is not a resource).
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of {@code res}, or the application label when {@code res} is not a resource.
     */
    public static String getAppName(Context context, int res) {
        // Resource ids are positive, so the 0 that getAppNameResId returns for a literal label
        // falls through to loadLabel.
        if (res > 0) {
            return context.getString(res);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
