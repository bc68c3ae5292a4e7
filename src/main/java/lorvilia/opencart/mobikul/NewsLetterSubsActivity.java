/*
 * Lets a logged-in customer see and change their newsletter subscription. onCreate checks the
 * network and the login flag, then posts "getNewsletter". getNewsletterResponse sets the radio
 * group from the reply, wires the save button and reveals the form. Each save click posts
 * "setNewsletter" with newsletterChoice. setNewsletterResponse dismisses the progress dialog
 * opened by that click, shows the server's message and closes the screen when OK is pressed.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

public class NewsLetterSubsActivity extends BaseActivity {

    /**
     * Starts at 0, meaning not subscribed. It becomes 1 only when the server reports 1 or the user
     * picks yes, and it is the value sent on save.
     */
    protected int newsletterChoice;
    /**
     * Created by each save click and dismissed in setNewsletterResponse, so that method relies on
     * a save click having happened first.
     */
    Dialog progressDialog;
    private ActionBar mActionBar;
    private ProgressBar mProgressBar;
    JSONObject mResponse;
    /**
     * Never filled, so the "getNewsletter" body is the empty object "{}".
     */
    JSONObject requestData = new JSONObject();

    /**
     * Writes the inherited networkAvailable flag. It is true only when an active network exists
     * and reports both connected and available.
     */
    public void updateNetworkStatus() {
        ConnectivityManager cm =
        (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        networkAvailable = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    public void getNewsletterResponse(String response) {
        try {
            mResponse = new JSONObject(response);
            // Any "error" value other than "1", compared case-insensitively, counts as success. On
            // "1" the form and progress bar stay as they are. A missing key throws and lands in
            // the catch below.
            if (!mResponse.getString("error").equalsIgnoreCase("1")) {
                int newsletter = mResponse.getInt("newsletter");

                // Only a value of 1 checks yes. Any other value leaves the layout's default
                // selection and keeps newsletterChoice unchanged.
                if (newsletter == 1) {
                    RadioButton radio = (RadioButton) findViewById(R.id.yes);
                    radio.setChecked(true);
                    newsletterChoice = 1;
                }
                final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.is_subscribed);
                // newsletterChoice starts as the server's value and follows the user's
                // selection.
                radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {
                        if (checkedId == R.id.yes) {
                            newsletterChoice = 1;
                        } else {
                            newsletterChoice = 0;
                        }
                    }
                });
                Button saveSubscription = (Button) findViewById(R.id.saveSubscription);
                saveSubscription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog = ProgressDialog
                        .show(
                        NewsLetterSubsActivity.this,
                        getResources().getString(
                        R.string.please_wait),
                        getResources().getString(
                        R.string.processing_request_response), true);
                        progressDialog.setCanceledOnTouchOutside(false);

                        // This local object shadows the field, so each click sends a fresh body
                        // such as {"newsletter":1}.
                        JSONObject requestData = new JSONObject();
                        try {
                            // put with an int does not throw here. The catch only logs.
                            requestData.put("newsletter", newsletterChoice);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The button stays enabled, but the cancel-proof progress dialog blocks
                        // repeat clicks until the reply dismisses it.
                        new ApiRequest(NewsLetterSubsActivity.this).sendRequest(Request.Method.POST,
                        "setNewsletter", requestData.toString());
                    }
                });

                // The form is shown only after both listeners are attached, so the user cannot
                // interact with an unwired view.
                mProgressBar = (ProgressBar) findViewById(R.id.newsletterprogress);
                mProgressBar.setVisibility(View.GONE);
                LinearLayout newsletterContainer = (LinearLayout) findViewById(R.id.newsletterContainer);
                newsletterContainer.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure, such as bad JSON, a missing key or a missing view, is only logged. The
            // progress bar keeps spinning and the form stays hidden.
            Log.d("Exception", e.toString());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateNetworkStatus();
        // When offline, no layout is set and no request is sent. Both dialog buttons only close
        // the dialog, leaving this activity open with no content.
        if (!networkAvailable) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(NewsLetterSubsActivity.this);
            builder
            .setMessage(
            getResources().getString(R.string.intenet_unavailable))
            .setNegativeButton(
            getResources().getString(android.R.string.cancel),
            dialogClickListener)
            .setPositiveButton(
            getResources().getString(android.R.string.ok),
            dialogClickListener).show();
        } else {
            setContentView(R.layout.activity_news_letter_subs);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            mActionBar = getSupportActionBar();
            mActionBar.setDisplayHomeAsUpEnabled(true);
            LinearLayout newsletterContainer = (LinearLayout) findViewById(R.id.newsletterContainer);
            // Hidden until getNewsletterResponse receives a successful reply, so old or default
            // choices are never shown as the server's.
            newsletterContainer.setVisibility(View.GONE);
            customerPrefs = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            // Defaults to false when nothing is stored, so a fresh install always goes to login.
            Boolean isLoggedIn = customerPrefs.getBoolean("isLoggedIn", false);
            // Opens the login screen and closes this one, so no newsletter request is sent.
            if (!(isLoggedIn)) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
            // Fetches the current subscription; the reply's JSON text is what
            // getNewsletterResponse parses.
            new ApiRequest(this).sendRequest(Request.Method.POST, "getNewsletter",
            requestData.toString());
        }
    }

    @Override
    protected void onResume() {
        // cartMenuItem is null until the options menu exists, so the first resume skips the badge. The
        // cart count falls back to "0" when nothing is stored.
        if (cartMenuItem != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            CartBadgeHelper.setBadgeCount(NewsLetterSubsActivity.this, (LayerDrawable) cartMenuItem.getIcon(),
            sharedPreferences.getString("cartItems", "0"));
        }
        super.onResume();
    }

    public void setNewsletterResponse(String response) {
        // Dismissed before parsing, so the spinner goes away even when the reply is malformed.
        progressDialog.dismiss();
        try {
            mResponse = new JSONObject(response);
            // Reading "error" makes a reply without that key throw into showError. Its value does
            // not change the flow: errors and successes both show the message.
            mResponse.getString("error");
            String message = mResponse.getString("message");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewsLetterSubsActivity.this);
            alertDialogBuilder.setNegativeButton(getResources().getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Pressing OK closes both the dialog and this activity, whatever the server
                    // answered.
                    finish();
                }
            });
            alertDialogBuilder.setMessage(message).show();

            // Hides the progress bar and shows the form behind the alert, matching the state set
            // after a successful load.
            mProgressBar = (ProgressBar) findViewById(R.id.newsletterprogress);
            mProgressBar.setVisibility(View.GONE);
            LinearLayout newsletterContainer = (LinearLayout) findViewById(R.id.newsletterContainer);
            newsletterContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Malformed replies or missing "error" or "message" keys are passed to the inherited
            // showError instead of the alert.
            showError(e, this);
        }
    }
}
