/*
 * Shows a progress-style SweetAlertDialog whose title and content text are taken from the loading
 * and processing string resources of the given context.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class LoadingDialogHelper {


    /**
     * Static, so each showLoadingDialog call replaces it and it holds only the most recent dialog
     * across all instances.
     */
    public static SweetAlertDialog loadingDialog;

    public void showLoadingDialog(Context context, String title, String message) {
        loadingDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(context.getResources().getString(R.string.loading));
        loadingDialog.setContentText(context.getResources().getString(R.string.processing_request_response));
        loadingDialog.show();
    }
}
