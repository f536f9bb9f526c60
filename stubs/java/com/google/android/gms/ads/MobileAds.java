// Stand-in for the Google Mobile Ads entry point: no ad service runs here, so there is nothing to
// initialize.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
