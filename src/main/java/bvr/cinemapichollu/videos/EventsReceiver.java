package bvr.cinemapichollu.videos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Receives the players' LOG_EVENT broadcasts and logs each under its "event_name".
 */
public class EventsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FirebaseAnalytics.getInstance(context).logEvent(intent.getStringExtra("event_name"), new Bundle());
    }
}
