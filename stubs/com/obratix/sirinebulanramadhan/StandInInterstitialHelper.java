// Stand-in for an interstitial ad network, which is not rebuilt here: no ad ever loads, so
// showAd runs its action at once.
package com.obratix.sirinebulanramadhan;

import android.app.Activity;

public class StandInInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected int getAdState() {
        return 0;
    }

    @Override
    protected boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected void load() {
    }
}
