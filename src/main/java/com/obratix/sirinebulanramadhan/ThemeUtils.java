package com.obratix.sirinebulanramadhan;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Theme look-ups used by the screens.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The entry name of the theme the manifest gives the activity, "AppTheme" when it gives none.
     */
    public static String getThemeForClass(Context context, String className) {
        try {
            int theme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            if (theme != 0) {
                return context.getResources().getResourceEntryName(theme);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not declared: the application theme
        }
        return "AppTheme";
    }

    /**
     * The app bar layout of a theme; this app's one theme uses the standard bar without image.
     */
    public static int getAppBarLayoutId(String theme, int attr) {
        return R.layout.standard_app_bar_no_image;
    }
}
