/*
 * Shows a logged-in customer's saved addresses and lets them add, edit or delete entries. onCreate
 * checks the network and the login flag, then posts "getAddresses" with an empty JSON body.
 * getAddressesResponse rebuilds one row per entry and records the default address id, which each
 * row's delete button checks before asking to post "deleteAddress". deleteAddressResponse shows
 * the server's message and then restarts this activity. Adding and editing open NewAddressForm for
 * a result, and any return with the shared request code fetches the list again.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Screen for the address book; the shared fields carry layout references, the default address id
 * and the delete progress dialog between the fetch, click and reply steps.
 */
public class AddrBookActivity extends BaseActivity {

    /**
     * Kept hidden until a list reply has been handled, while progressBar shows instead.
     */
    LinearLayout addressContainer;
    private ProgressBar progressBar;
    /**
     * Set only by checkNetworkConnection and read once in onCreate.
     */
    private boolean networkAvailable;
    LinearLayout addressDataContainer;
    int spacing;
    LinearLayout.LayoutParams layoutParams;
    SharedPreferences preferences;
    Object placeholder = null;
    private ProgressDialog progressDialog;
    /**
     * Overwritten for each row, so after a list is built it holds the last row's id; the click
     * handlers read the button tag instead.
     */
    private String addressId;
    /**
     * Compared case-insensitively with a row's id to block deleting the default address.
     */
    String defaultAddressId;
    /**
     * The same code is used for both add and edit, so onActivityResult cannot tell them apart.
     */
    int requestCode = 1;
    JSONObject responseObject;
    /**
     * Never filled, so every "getAddresses" call sends the body {}.
     */
    JSONObject requestParams = new JSONObject();

    //To check network connection
    public void checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, and the short-circuit keeps isConnected from
        // being called on it.
        networkAvailable = networkInfo != null && networkInfo.isConnected();
        networkAvailable = networkAvailable && networkInfo.isAvailable();
    }

    //To perform click on Add new address button
    public void addNewAddress(View view) {
        // Unlike changeAddress, no "addressId" extra is put, which is the only difference between
        // the add and edit intents here.
        Intent intent = new Intent(AddrBookActivity.this, NewAddressForm.class);
        intent.putExtra("activity_title", getResources().getString(R.string.add_new_add));
        startActivityForResult(intent, requestCode);
    }

    //To change address from address book
    public void changeAddress(View v) {
        // The tag is the address id that getAddressesResponse set on this row's edit button.
        String addId = v.getTag().toString();
        Intent intent = new Intent(AddrBookActivity.this, NewAddressForm.class);
        intent.putExtra("addressId", addId);
        intent.putExtra("activity_title", getResources().getString(R.string.edit_address));
        startActivityForResult(intent, requestCode);
    }

    //to delete the saved address from address book
    public void deleteAddressResponse(String result) {

        //Converting the string into JSON object
        // The progress dialog goes first, so a reply that fails to parse cannot leave it up.
        progressDialog.dismiss();
        // This method must only run after a confirmed delete, because the dialog dismissed above
        // is created in that confirm handler.
        try {
            responseObject = new JSONObject(result);
            AlertDialog.Builder alertDelete = new AlertDialog.Builder(this);
            alertDelete.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Starting a fresh copy and finishing this one reruns onCreate, which fetches
                    // the updated list.
                    Intent intent = new Intent(AddrBookActivity.this, AddrBookActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            alertDelete.setMessage(responseObject.getString("message")).show();
        } catch (Exception e) {
            showError(e, this);
        }
    }

    // Function to fetch address book response
    public void getAddressesResponse(String result) {
        //Converting the string into JSON object
        try {
            // The reply needs a "default" id and an "addressData" array; for example two entries
            // with ids "4" and "7" and default "4" give two rows, and only row "7" can be deleted.
            responseObject = new JSONObject(result);
            defaultAddressId = responseObject.getString("default");
            LinearLayout addrbookItemsLayout = (LinearLayout) findViewById(R.id.addrbookitemslayout);
            // Clearing first keeps a refetch after onActivityResult from stacking duplicate rows.
            addrbookItemsLayout.removeAllViews();
            for (int i = 0; i < responseObject.getJSONArray("addressData").length(); i++) {
                final View newView = getLayoutInflater().inflate(R.layout.address_items, null);
                //add the address view to the address items layout
                ((LinearLayout) this.findViewById(R.id.addrbookitemslayout)).addView(newView);
                // These are raw pixels, not density-scaled.
                newView.setPadding(0, 5, 0, 5);
                TextView addrbookdefaultValue = (TextView) newView.findViewById(R.id.addrbookdefaultValue);
                // Each entry's "value" is HTML, rendered as styled text.
                addrbookdefaultValue.setText(Html.fromHtml(responseObject.getJSONArray("addressData").getJSONObject(i).getString("value")));
                addressId = responseObject.getJSONArray("addressData").getJSONObject(i).getString("address_id");
                newView.findViewById(R.id.editBtn).setTag(addressId);
                newView.findViewById(R.id.deleteBtn).setTag(addressId);
                newView.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Reading the tag gives this row's id, not the field value left over from
                        // the loop.
                        final String addressId = v.getTag().toString();
                        // An id equal to the default, ignoring case, goes to the warning branch
                        // instead of the delete confirmation.
                        if (!addressId.equalsIgnoreCase(defaultAddressId)) {
                            AlertDialog.Builder alertDelete = new AlertDialog.Builder(AddrBookActivity.this);
                            alertDelete.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDelete.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Stored in the field so deleteAddressResponse can dismiss it;
                                    // a touch outside cannot close it.
                                    progressDialog = ProgressDialog.show(AddrBookActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.del_your_address), true);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    JSONObject object = new JSONObject();
                                    try {
                                        // The request body becomes {"address_id": "<id>"}.
                                        object.put("address_id", addressId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    new ApiRequest(AddrBookActivity.this).sendRequest(Request.Method.POST, "deleteAddress", object.toString());
                                }
                            });
                            alertDelete.setMessage(getResources().getString(R.string.del_your_address_alert)).show();
                        } else {
                            AlertDialog.Builder alertDelete = new AlertDialog.Builder(AddrBookActivity.this);
                            alertDelete.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDelete.setMessage(R.string.warning_you_can_not_delete_your_default_address_).show();
                        }
                    }
                });
            }

        } catch (Exception e) {
            // A parse failure only logs; the lines below still hide the spinner and show the
            // container, possibly with only some rows built.
            e.printStackTrace();
        }
        progressBar.setVisibility(View.GONE);
        addressContainer.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so even a cancelled form triggers a refetch.
        if (requestCode == this.requestCode) {
            new ApiRequest(this).sendRequest(Request.Method.POST, "getAddresses", requestParams.toString());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // To check internet connectivity
        checkNetworkConnection();
        // When offline no layout is set and no fetch is made; both dialog buttons use a listener
        // that does nothing beyond the dialog's default dismissal.
        if (!networkAvailable) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable)).setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener).
                    setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();
        } else {
            setContentView(R.layout.activity_addr_book);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The shadow view is hidden only on API 21 and above.
                findViewById(R.id.shadow_view).setVisibility(View.GONE);
            }
            //for customizing the Action Bar
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            addressContainer = (LinearLayout) findViewById(R.id.addrbookContainer);
            progressBar = (ProgressBar) findViewById(R.id.addrbookprogress);
            addressContainer.setVisibility(View.GONE);
            float scale = this.getResources().getDisplayMetrics().density;
            // Converts 10 dp to pixels, e.g. density 2.0 gives 20 and density 1.5 gives 15.
            spacing = (int) (10 * scale);
            addressDataContainer = (LinearLayout) this.findViewById(R.id.addrbookdataContainer);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addressDataContainer.setLayoutParams(layoutParams);
            // To check is user is logged in or not
            preferences = getSharedPreferences("customerData", MODE_PRIVATE);
            // Missing data counts as logged out, so the login check fails closed.
            Boolean isLoggedIn = preferences.getBoolean("isLoggedIn", false);
            // A logged-out user is sent to the login screen and this one closes.
            if (!(isLoggedIn)) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                // Returning here skips the address fetch for a user who is not logged in.
                return;
            }
            // to fetch all addresses of a customer
            new ApiRequest(this).sendRequest(Request.Method.POST, "getAddresses", requestParams.toString());
        }
    }

    @Override
    protected void onResume() {
        // The badge is refreshed only once cartMenuItem exists; the stored count is a string that
        // defaults to "0".
        if (cartMenuItem != null) {
            SharedPreferences preferences = this.getSharedPreferences("customerData", MODE_PRIVATE);
            CartBadgeHelper.setBadgeCount(this, (LayerDrawable) cartMenuItem.getIcon(), preferences.getString("cartItems", "0"));
        }
        super.onResume();
    }
}
