/*
 * Helpers that read colours, resource ids and styles from Android themes, and the manifest theme
 * of an activity. resolveColor and resolveResourceId read the context's own theme. obtainTheme
 * builds a separate Theme, which getThemeColor and getInactiveColor then read for the active and
 * inactive icon colours. getInactiveColor takes the active colour as its fallback, so it is called
 * after getThemeColor.
 */
package com.obratix.sirinebulanramadhan;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme look-ups used by the screens.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour an attribute (e.g. R.attr.colorPrimary) has in the context's theme.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // An attribute the theme does not define gives opaque black instead of failing.
        int color = a.getColor(0, Color.BLACK);
        // A TypedArray comes from a shared pool, so it is recycled once the colour has been read.
        a.recycle();
        return color;
    }

    /**
     * The resource an attribute (e.g. R.attr.toolbar_theme) names in the context's theme, 0 if none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to another attribute is followed to the final
        // resource. An attribute that does not resolve gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A new theme holding the given style.
     */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The primary text colour of a theme: the colour of active icons.
     */
    public static int getThemeColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The secondary text colour of a theme, else the active colour at half alpha: the colour of
     * inactive icons.
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // If the theme has no secondary colour, the RGB part is kept and the alpha is halved. For
        // example, 0xFF336699 has alpha 255, and 255 / 2 = 127 = 0x7F, which gives 0x7F336699.
        // Division comes before the shift, so the halved alpha lands in the top byte.
        int color = a.hasValue(0) ? a.getColor(0, activeColor)
                : (activeColor & 0x00FFFFFF) | (Color.alpha(activeColor) / 2 << 24);
        a.recycle();
        return color;
    }

    /**
     * The entry name of the theme the manifest gives the activity, "AppTheme" when it gives none.
     */
    public static String getThemeForClass(Context context, String className) {
        try {
            // The flag 0 asks for no extra data. An activity the manifest does not declare throws
            // NameNotFoundException and ends in the fallback.
            int theme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            // A theme resource of 0 means the activity sets no theme of its own.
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
        // Both arguments are ignored, and every theme gets the same layout.
        return R.layout.standard_app_bar_no_image;
    }
}
