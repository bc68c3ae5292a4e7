package lorvilia.opencart.mobikul;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.Widget.OpenCartWidget;
import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Signs the customer in with e-mail and password, or with LinkedIn, and keeps the customer in the
 * customerData prefs the way Checkout's login does. Leads to account creation too. Finishes with
 * RESULT_OK once the customer is signed in, so the screen that sent the user here comes back.
 */
public class LoginActivity extends BaseActivity {

    static final int CREATE_ACCOUNT_REQUEST = 1;
    static final int LINKEDIN_REQUEST = 2;

    private EditText emailField;
    private EditText passwordField;
    private ProgressDialog progressDialog;

    /**
     * Keeps a signed-in customer's reply (customerLogin, socialLogin, createAccount) in the
     * customerData prefs under the keys the other screens read.
     */
    static void storeCustomer(Context context, JSONObject customer) throws JSONException {
        context.getSharedPreferences("customerData", Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true)
                .putString("customerId", customer.getString("customer_id"))
                .putString("customerName", customer.getString("firstname") + " " + customer.getString("lastname"))
                .putString("customerEmail", customer.getString("email"))
                .putString("cartItems", customer.getString("cartCount"))
                .putString("wallet_balance", customer.getString("wallet_balance"))
                .putBoolean("isSeller", customer.getBoolean("is_seller"))
                .apply();
        updateWidget(context);
    }

    /** Has the home-screen widget redraw itself for whoever is logged in now (its "update" action). */
    static void updateWidget(Context context) {
        context.sendBroadcast(new Intent(context, OpenCartWidget.class).setAction("update"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setUpToolbar();
        emailField = (EditText) findViewById(R.id.login_email);
        passwordField = (EditText) findViewById(R.id.login_password);
    }

    public void login(View view) {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        boolean valid = true;
        if (!CreateAccountActivity.EMAIL_PATTERN.matcher(email).matches()) {
            emailField.setError(getResources().getString(R.string.enter_valid_email));
            valid = false;
        }
        if (password.isEmpty()) {
            passwordField.setError(getResources().getString(R.string.password_required));
            valid = false;
        }
        if (!valid) {
            return;
        }
        checkConnection();
        if (!networkAvailable) {
            Toast.makeText(this, getResources().getString(R.string.intenet_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).sendRequest(Request.Method.POST, "customerLogin", params.toString());
    }

    public void createAccount(View view) {
        startActivityForResult(new Intent(this, CreateAccountActivity.class), CREATE_ACCOUNT_REQUEST);
    }

    public void loginWithLinkedin(View view) {
        startActivityForResult(new Intent(this, LinkedinLoginActivity.class), LINKEDIN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CREATE_ACCOUNT_REQUEST) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == LINKEDIN_REQUEST && data != null && data.getStringExtra("accessToken") != null) {
            requestLinkedinProfile(data.getStringExtra("accessToken"));
        }
    }

    /** Asks LinkedIn who signed in; their name and e-mail then sign them in at the shop. */
    private void requestLinkedinProfile(String accessToken) {
        showProgress();
        StringRequest request = new StringRequest(Request.Method.GET, LinkedinLoginActivity.buildProfileUrl(accessToken),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        linkedinProfileResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("LoginActivity", "LinkedIn profile: " + error);
                dismissProgress();
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.sigin_error), Toast.LENGTH_SHORT).show();
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    void linkedinProfileResponse(String response) {
        try {
            JSONObject profile = new JSONObject(response);
            JSONObject params = new JSONObject();
            params.put("email", profile.getString("emailAddress"));
            params.put("firstname", profile.getString("firstName"));
            params.put("lastname", profile.getString("lastName"));
            new ApiRequest(this).sendRequest(Request.Method.POST, "socialLogin", params.toString());
        } catch (JSONException e) {
            Log.d("LoginActivity", "LinkedIn profile: " + e);
            dismissProgress();
            Toast.makeText(this, getResources().getString(R.string.sigin_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void customerLoginResponse(String response) {
        loggedIn(response);
    }

    public void socialLoginResponse(String response) {
        loggedIn(response);
    }

    private void loggedIn(String response) {
        dismissProgress();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("error").equals("1")) {
                showShopMessage(json.getString("message"));
                return;
            }
            storeCustomer(this, json);
            Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    private void showProgress() {
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                getResources().getString(R.string.processing_request_response), true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
