package lorvilia.opencart.mobikul;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Shows the customer's name, e-mail and telephone. They can be changed right away when the extra
 * changeAccountInfo is "1" (as the drawer opens it), otherwise after the Edit button.
 */
public class AccountinfoActivity extends BaseActivity {

    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText telephone;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sendToLoginIfLoggedOut()) {
            return;
        }
        setContentView(R.layout.activity_accountinfo);
        setUpToolbar();
        firstName = (EditText) findViewById(R.id.account_firstname);
        lastName = (EditText) findViewById(R.id.account_lastname);
        email = (EditText) findViewById(R.id.account_email);
        telephone = (EditText) findViewById(R.id.account_telephone);
        findViewById(R.id.accountinfo_container).setVisibility(View.GONE);
        new ApiRequest(this).sendRequest(Request.Method.POST, "getAccountInfo", new JSONObject().toString());
    }

    public void getAccountInfoResponse(String response) {
        findViewById(R.id.accountinfo_progress).setVisibility(View.GONE);
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("error").equals("1")) {
                TextView error = (TextView) findViewById(R.id.accountinfo_error);
                error.setText(json.getString("message"));
                error.setVisibility(View.VISIBLE);
                return;
            }
            firstName.setText(json.getString("firstname"));
            lastName.setText(json.getString("lastname"));
            email.setText(json.getString("email"));
            telephone.setText(json.getString("telephone"));
            setEditable("1".equals(getIntent().getStringExtra("changeAccountInfo")));
            findViewById(R.id.accountinfo_container).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    private void setEditable(boolean editable) {
        for (EditText field : new EditText[]{firstName, lastName, email, telephone}) {
            field.setEnabled(editable);
        }
        findViewById(R.id.save_account_info).setVisibility(editable ? View.VISIBLE : View.GONE);
        findViewById(R.id.edit_account_info).setVisibility(editable ? View.GONE : View.VISIBLE);
    }

    public void enableEditing(View view) {
        setEditable(true);
    }

    public void saveAccountInfo(View view) {
        boolean valid = true;
        for (EditText field : new EditText[]{firstName, lastName, telephone}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(field.getHint() + " " + getResources().getString(R.string.is_require_text));
                valid = false;
            }
        }
        if (!CreateAccountActivity.EMAIL_PATTERN.matcher(email.getText().toString().trim()).matches()) {
            email.setError(getResources().getString(R.string.enter_valid_email));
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
            params.put("firstname", firstName.getText().toString().trim());
            params.put("lastname", lastName.getText().toString().trim());
            params.put("email", email.getText().toString().trim());
            params.put("telephone", telephone.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).sendRequest(Request.Method.POST, "editAccountInfo", params.toString());
    }

    /** On success the new name and e-mail are kept in customerData and the screen closes. */
    public void editAccountInfoResponse(String response) {
        progressDialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("error").equals("1")) {
                showShopMessage(json.getString("message"));
                return;
            }
            customerPrefs.edit()
                    .putString("customerName", firstName.getText().toString().trim() + " " + lastName.getText().toString().trim())
                    .putString("customerEmail", email.getText().toString().trim())
                    .apply();
            Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
            finish();
        } catch (JSONException e) {
            showError(e, this);
        }
    }
}
