package lorvilia.opencart.mobikul;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Registers a new customer at the shop and signs them in. Finishes with RESULT_OK once the account
 * exists.
 */
public class CreateAccountActivity extends BaseActivity {

    /** What an e-mail address must look like, here and in Checkout. */
    public static final java.util.regex.Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        setUpToolbar();
    }

    /** The field's text, or null after marking the field when it is empty. */
    private String required(int id, int message) {
        EditText field = (EditText) findViewById(id);
        String value = field.getText().toString().trim();
        if (value.isEmpty()) {
            field.setError(getResources().getString(message));
            return null;
        }
        return value;
    }

    public void register(View view) {
        String firstName = required(R.id.register_firstname, R.string.fname_is_required);
        String lastName = required(R.id.register_lastname, R.string.lname_is_required);
        String telephone = required(R.id.register_telephone, R.string.telephone_is_required);
        EditText emailField = (EditText) findViewById(R.id.register_email);
        EditText passwordField = (EditText) findViewById(R.id.register_password);
        EditText confirmField = (EditText) findViewById(R.id.register_confirm);
        boolean valid = firstName != null && lastName != null && telephone != null;
        String email = emailField.getText().toString().trim();
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            emailField.setError(getResources().getString(R.string.enter_valid_email));
            valid = false;
        }
        String password = passwordField.getText().toString();
        if (password.length() < 4) {
            passwordField.setError(getResources().getString(R.string.alert_password_length));
            valid = false;
        } else if (!password.equals(confirmField.getText().toString())) {
            confirmField.setError(getResources().getString(R.string.password_mismatch));
            valid = false;
        }
        if (!valid) {
            return;
        }
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                getResources().getString(R.string.processing_request_response), true);
        progressDialog.setCanceledOnTouchOutside(false);
        JSONObject params = new JSONObject();
        try {
            params.put("firstname", firstName);
            params.put("lastname", lastName);
            params.put("email", email);
            params.put("telephone", telephone);
            params.put("password", password);
            params.put("newsletter", ((CheckBox) findViewById(R.id.register_newsletter)).isChecked() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).sendRequest(Request.Method.POST, "createAccount", params.toString());
    }

    public void createAccountResponse(String response) {
        progressDialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("error").equals("1")) {
                showShopMessage(json.getString("message"));
                return;
            }
            LoginActivity.storeCustomer(this, json);
            Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } catch (JSONException e) {
            showError(e, this);
        }
    }
}
