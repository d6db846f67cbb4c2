// Stand-in for the ad network, which is not rebuilt: it shows no ad, and the banner space is hidden.
package com.obratix.sirinebulanramadhan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
