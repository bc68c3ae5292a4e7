package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import shopstub.ShopServer;

/** Logging a customer in as the user does, and reading what the account screens show. */
final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /** Logs the customer in on the login screen and waits until it has closed. */
    static void logIn(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        waitUntil(login::isFinishing);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences customerData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("customerData", 0);
    }

    /** The showing alert's message (progress dialogs aside), or null. */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() || shadowOf(dialog).getMessage() == null) {
            return null;
        }
        return shadowOf(dialog).getMessage().toString();
    }

    /** The customer's record in the shop's data. */
    static JSONObject customer(ShopServer server, String email) throws JSONException {
        JSONArray customers = server.data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("email").equals(email)) {
                return customers.getJSONObject(i);
            }
        }
        return null;
    }
}
