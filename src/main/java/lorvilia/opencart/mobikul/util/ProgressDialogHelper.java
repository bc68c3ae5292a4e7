/*
 * Keeps one shared progress dialog that the user cannot cancel. show builds a new one only when
 * none is showing, so a call made while one is up keeps the old message. dismiss cancels it if it
 * is showing.
 */
package lorvilia.opencart.mobikul.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHelper {

    static ProgressDialog dialog;

    public static void show(Context context, String message) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(message);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

}
