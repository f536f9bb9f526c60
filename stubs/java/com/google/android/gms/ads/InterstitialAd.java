// Stand-in for the Google Mobile Ads interstitial: no ad service runs here, so loading never
// yields an ad and isLoaded() stays false.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        // No ad is available.
    }

    public void setAdListener(AdListener adListener) {
        // Never called back: an ad that never loads is never closed.
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Never loaded, so there is nothing to show.
    }
}
