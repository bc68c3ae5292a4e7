/*
 * Stand-in for the PayPal Android SDK's PayPalAuthorization: the result of the future-payment and
 * profile-sharing screens. The stand-in has no such screens, so nothing makes one.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's class also reports its environment, and its JSON client object also names the SDK
 * version and product; this stub gives only the code, and its client object only environment and
 * platform.
 */
public final class PayPalAuthorization implements Parcelable {

    private final String environment;
    private final String authorizationCode;

    private PayPalAuthorization(String environment, String authorizationCode) {
        this.environment = environment;
        this.authorizationCode = authorizationCode;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject()
                    .put("client", new JSONObject().put("environment", environment).put("platform", "Android"))
                    .put("response", new JSONObject().put("code", authorizationCode))
                    .put("response_type", "authorization_code");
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
        out.writeString(authorizationCode);
    }

    public static final Creator<PayPalAuthorization> CREATOR = new Creator<PayPalAuthorization>() {
        @Override
        public PayPalAuthorization createFromParcel(Parcel in) {
            return new PayPalAuthorization(in.readString(), in.readString());
        }

        @Override
        public PayPalAuthorization[] newArray(int size) {
            return new PayPalAuthorization[size];
        }
    };
}
