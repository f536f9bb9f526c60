// Stand-in for the Google Mobile Ads banner view: a plain View so list rows lay out; no ad
// service runs here, so loading shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        // No ad is available: the view stays empty.
    }
}
