// Stand-in for the analytics tracker library: no analytics service runs here, so each event is
// written to the log (tag "Analytics") instead of being sent.
package unnamed;

import android.util.Log;

public class Analytics {
    private static Analytics instance;

    private Analytics() {
    }

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void send(EventBuilder event) {
        write("send", event);
    }

    public void logEvent(EventBuilder event) {
        write("logEvent", event);
    }

    public void track(EventBuilder event) {
        write("track", event);
    }

    private void write(String kind, EventBuilder event) {
        Log.i("Analytics", kind + " " + event.fields);
    }
}
