/*
 * Stand-in for the PayPal Android SDK's PaymentActivity, the payment screen (PayPal is a billing
 * service and is not served). It answers at once, as a buyer who does not pay: RESULT_CANCELED;
 * RESULT_EXTRAS_INVALID when the payment or the configuration is missing or unusable. Only a test
 * can make it pay, by calling approveNextPayment() (a test hook; the app never calls it): the next
 * payment then comes back RESULT_OK with an approved PaymentConfirmation.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static boolean approveNext;

    /** Test hook: the next payment screen approves its payment instead of answering unpaid. */
    public static void approveNextPayment() {
        approveNext = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
        PayPalConfiguration config = getIntent().getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION);
        if (payment == null || !payment.isProcessable() || config == null || config.getClientId() == null) {
            setResult(RESULT_EXTRAS_INVALID);
        } else if (approveNext) {
            approveNext = false;
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                JSONObject response = new JSONObject().put("state", "approved")
                        .put("id", "PAY-" + UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.US))
                        .put("create_time", iso.format(new Date())).put("intent", payment.toJSONObject().getString("intent"));
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION,
                        new PaymentConfirmation(config.getEnvironment(), payment, response)));
            } catch (JSONException e) {
                setResult(RESULT_EXTRAS_INVALID);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
