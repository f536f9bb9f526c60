// Stand-in for the Google Mobile Ads listener: the one callback the app overrides. It is never
// called here, since no ad loads, so none is ever closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
