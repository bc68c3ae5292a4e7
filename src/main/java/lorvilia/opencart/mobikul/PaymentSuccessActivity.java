package lorvilia.opencart.mobikul;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The page shown once a payment has gone through, while the shop confirms the order: a dialog
 * that says so. Checkout's confirmOrderResponse closes the dialog and this page (static dialog and
 * instance).
 */
public class PaymentSuccessActivity extends AppCompatActivity {

    static ProgressDialog dialog;
    static PaymentSuccessActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        dialog = ProgressDialog.show(this, getString(R.string.payment_received), getString(R.string.placing_your_order), true);
    }
}
