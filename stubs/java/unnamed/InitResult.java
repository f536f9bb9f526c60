// Stand-in for the embedded player service's initialization result: the only result here is that
// the service is missing, which is not recoverable.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum InitResult {
    SERVICE_MISSING;

    public boolean isRecoverable() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The video player service is missing.")
                .create();
    }
}
