// Stand-in for the embedded player service's fragment (the old path, SDK 15 and below): no such
// service runs here, so initialize reports a failure that is not recoverable.
package unnamed;

import android.app.Fragment;

@SuppressWarnings("deprecation")
public class PlayerFragment extends Fragment implements VideoPlayer.Provider {
    public void initialize(String key, VideoPlayer.InitListener listener) {
        listener.onInitializationFailure(this, InitResult.SERVICE_MISSING);
    }
}
