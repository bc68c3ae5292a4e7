/*
 * Stand-in for the PayPal Android SDK's PaymentConfirmation: what the payment screen hands back
 * for a completed payment, the payment and PayPal's response to it.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the payment and the JSON form can be read back; the SDK's class also gives the environment
 * and a proof of payment, which this stub leaves out.
 */
public final class PaymentConfirmation implements Parcelable {

    private final String environment;
    private final PayPalPayment payment;
    private final String response;

    PaymentConfirmation(String environment, PayPalPayment payment, JSONObject response) {
        this(environment, payment, response.toString());
    }

    private PaymentConfirmation(String environment, PayPalPayment payment, String response) {
        this.environment = environment;
        this.payment = payment;
        this.response = response;
    }

    public PayPalPayment getPayment() {
        return payment;
    }

    /** {client: {environment, paypal_sdk_version, platform, product_name}, response: {...}, response_type: "payment"}. */
    public JSONObject toJSONObject() {
        try {
            return new JSONObject()
                    .put("client", new JSONObject().put("environment", environment).put("paypal_sdk_version", "2.15.3")
                            .put("platform", "Android").put("product_name", "PayPal-Android-SDK"))
                    .put("response", new JSONObject(response))
                    .put("response_type", "payment");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(environment);
        out.writeParcelable(payment, flags);
        out.writeString(response);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString(), (PayPalPayment) in.readParcelable(PayPalPayment.class.getClassLoader()), in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
