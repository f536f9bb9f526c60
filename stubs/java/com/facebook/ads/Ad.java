// Stand-in for the Facebook Audience Network ad type: the listener callbacks name the ad they
// report on, and nothing else is asked of it here.
package com.facebook.ads;

public interface Ad {
}
