/*
 * Static helpers for store links. openUrl tries the store link first, then the web link, and shows
 * a short toast when neither can be opened.
 */
package com.obratix.sirinebulanramadhan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: which store the device has, and opening a link with its web fallback.
 */
public final class MarketUtils {
    private MarketUtils() {
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String extractAmazonId(String id) {
        // Returns everything after the first "id=", so "details?id=a.b.c" gives "a.b.c"; it
        // returns an empty string when "id=" is absent, and any later query parameters stay
        // attached.
        int at = id.indexOf("id=");
        return at < 0 ? "" : id.substring(at + 3);
    }

    public static boolean isAlternateStore() {
        return false;
    }

    /**
     * Hands the id back unchanged; the context is not used.
     */
    public static String resolveMarketId(Context context, String id) {
        return id;
    }

    public static void openUrl(Context context, String marketUrl, String webUrl) {
        try {
            // Only ActivityNotFoundException leads to the fallback; any other exception from
            // startActivity propagates to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
