/*
 * Runs a step-by-step checkout screen against a server reached through ApiRequest. Each step posts
 * JSON whose function field names it, such as guest, register, paymentAddress, shippingAddress,
 * shippingMethod, paymentMethod, confirm or login. checkoutResponse rebuilds sections from
 * whichever top-level keys the reply holds. responseJson is the newest reply, lastResponseJson the
 * one the shipping and payment sections came from, and orderReviewJson the review reply that the
 * payment screens read. Edit methods reopen a section, clear the ones after it and reset the
 * chosen method codes. Orders are placed through confirmOrder, directly or after a PayPal or web
 * payment result, and a location fix can prefill an address.
 */
package lorvilia.opencart.mobikul;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.CCAvenue.WebViewActivity;
import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Checkout activity displays Customer Details, ShippingMethods, Shipping Address, Payment Method,
 * order Preview Sections.
 */
public class Checkout extends BaseActivity implements LocationListener {

    /**
     * Request code for PayPal's payment screen, which openPaypalPayment starts. In
     * onActivityResult, only a RESULT_OK that carries a confirmation under this code leads to
     * sendConfirmOrder; a cancel or result code 2 just records paypalResultCode.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    /**
     * Request code whose RESULT_OK carries a PayPal authorization; onActivityResult logs it,
     * passes it to handleAuthorization and shows the paypal_msg1 toast.
     */
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;

    /**
     * Read in onResume: while it is 1 and paypalConfirmation is still null, every resume opens the
     * cart screen. Being static, the value is shared by all Checkout instances in the process.
     */
    static int checkoutState = 0;

    /**
     * saveData fills the billing city, zip and stateName, and validateShippingForm fills the
     * shipping values. Both saveData and onLocationChanged write countryName, but only
     * onLocationChanged writes adminArea, which the state spinners compare with zone names to
     * preselect a state. The shipping state spinner sets selectedZoneId, and validateShippingForm
     * copies it into shippingZoneId.
     */
    String city, zip, stateName, shippingFirstName, shippingLastName, shippingCompany, shippingStreet, shippingStreet2,
            shippingCity, shippingZip, shippingZoneId, countryName, adminArea, shippingCountryName, selectedZoneId,
            shippingStateName;
    /**
     * The screen's loading dialog: each request stores a new one here, and the response handlers
     * dismiss whatever is stored, so a handler closes the dialog of the latest request.
     */
    ProgressDialog progressDialog;
    /**
     * Outcome of the latest saveData or validateShippingForm run; picking a saved address in
     * either address spinner also sets it to true. The billing and shipping continue buttons send
     * a new address only when it is true.
     */
    boolean formValid = false;
    /**
     * billingLayout and shippingLayout are the two address sections, shown and hidden step by
     * step. containerLayout holds the whole checkout and stays hidden until a checkout reply has
     * been handled without an exception.
     */
    LinearLayout billingLayout, shippingLayout, containerLayout;
    Object pendingObject = null;
    /**
     * Every checkout reply replaces responseJson, and the setup helpers read it. lastResponseJson
     * keeps the reply that built the shipping-method or payment-method section, so those
     * listeners, such as the terms dialog, still find their data after later replies.
     * orderReviewJson keeps the reply whose continue section built the review.
     */
    JSONObject responseJson, lastResponseJson, orderReviewJson;
    /**
     * addressJson is the section the address forms take their countries from (the confirm and
     * forgot-password replies are parsed into it too); confirmJson is the body confirmOrder gets
     * after the card payment, with its state added.
     */
    JSONObject addressJson, confirmJson = new JSONObject();

    /**
     * Both selected address ids start as "1" and are replaced by a spinner choice, or by the
     * new_address string for a new address. Both method codes start empty. An empty
     * shippingMethodCode makes the shipping continue button show an alert instead of sending.
     * editBillingInfo, editShippingInfo and onCLickEditCheckoutMethod clear both codes.
     */
    private String shippingAddressText, billingCountryId, shippingCountryId, billingZoneId,
            billingAddressIdSelected = "1", shippingAddressIdSelected = "1",
            paymentMethodCode = "", shippingMethodCode = "", paymentMethodTitle, shippingMethodTitle, orderId,
            customerEmail, billingAddressText, labelHtml;
    /**
     * billingAddressChoice and shippingAddressChoice hold the checked radio id (existing or new
     * address) and decide what each continue button sends; replies also set them directly.
     * countryIndex and zoneIndex are the spinner positions to preselect, and zoneIndex goes back
     * to 0 after each state list is filled.
     */
    private int billingAddressChoice, countryIndex, zoneIndex, shippingAddressChoice;
    /**
     * onCLickChangeCheckoutMethod sets isGuest and isRegistering, and both are cleared once a
     * reply reports a logged-in customer; isLoggedIn mirrors the isLoggedIn preference. Each
     * validation pass sets scrollToError and the first scrollToView call clears it, so only the
     * first failing field is focused. saveData sets passwordValid and confirmValid.
     */
    private boolean scrollToError, isPaytm, isEbs, internetAvailable, isRegistering, isGuest, isLoggedIn,
            passwordValid, confirmValid;
    /**
     * Coordinates of the latest fix received by onLocationChanged, which passes them to the
     * Geocoder.
     */
    private double latitude, longitude;
    /**
     * Assigned when location is requested and in the logged-in guest/register branch of
     * checkoutResponse; when it is set, onDestroy removes this activity's updates through it.
     */
    private LocationManager locationManager;

    /**
     * Parallel lists behind the address spinner filled last: index i in both lists is one address,
     * with its formatted label and its id. An id equal to the new_address string stands for
     * entering a new address. Both lists are recreated on each fill, and the listeners of both
     * spinners read whatever lists these fields hold when an item is picked.
     */
    ArrayList<String> addressLabels, addressIds;
    /**
     * billingAddressView is re-inflated for each relevant reply, and its layout depends on
     * isLoggedIn; shippingAddressView is inflated once in onCreate.
     */
    View billingAddressView, shippingAddressView;
    /**
     * State spinners of the two forms; each country change gives them a new adapter and listener.
     */
    Spinner billingStateSpinner, shippingStateSpinner;
    LinearLayout billingNewAddressLayout, shippingNewAddressLayout;
    /**
     * Unchecked when the new-address entry is picked in the shipping address spinner.
     */
    CheckBox useBillingCheckBox;
    /**
     * Loop variables of the shipping-method build: the provider currently being read and one of
     * its quotes.
     */
    JSONObject shippingQuoteJson, shippingMethodJson;
    RadioGroup shippingMethodGroup;
    /**
     * Set by buildOrderReview from paymentMethodCode. It makes the place button open PayPal and
     * makes sendConfirmOrder add the PayPal confirmation fields.
     */
    Boolean payWithPaypal = false;
    /**
     * The payment continue button, kept as a field because useWalletResponse removes it and adds a
     * new one.
     */
    Button paymentContinueButton;
    boolean paymentReady = false;
    /**
     * Set to 0 after a confirmed PayPal payment, 1 after a cancel and 2 for result code 2.
     */
    int paypalResultCode;
    /**
     * Confirmation from a RESULT_OK PayPal result; sendConfirmOrder reads its response fields, and
     * onResume checks it together with checkoutState.
     */
    PaymentConfirmation paypalConfirmation;
    /**
     * Set from the review reply's currency_code and used as the PayPal payment currency.
     */
    String currencyCode;
    ActionBar actionBar;

    /**
     * Payment-section views kept as fields: the confirm listeners read them, and useWalletResponse
     * removes them and builds replacements. walletCheckBox is created whenever the method list is
     * built, even when it stays hidden, so it reads false while hidden.
     */
    private EditText commentInput;
    private CheckBox walletCheckBox;
    private CheckBox termsCheckBox;
    private JSONObject walletJson;
    private RadioGroup paymentMethodGroup;

    /**
     * Billing contact fields filled by saveData and sent by the billing continue button. In the
     * shippingAddress, shippingMethods and paymentMethods branches, the names and e-mail also
     * become the stored customer details when a reply reports the customer logged in.
     */
    String customerFirstName, customerLastName, billingCompany, telephone, fax, billingStreet, billingStreet2;

    /**
     * Perform the initial setup of the activity.
     *
     * @param savedInstanceState Currently not used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first, then checkConnection sets internetAvailable; the rest of the setup
        // depends on that flag.
        super.onCreate(savedInstanceState);
        checkConnection();
        // Offline, only this dialog appears: no content view is set, no listener exists and no
        // request is sent, and both buttons just close the dialog.
        if (!internetAvailable) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.intenet_unavailable))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener);
            dialog.show();
        } else {
            // Online path: layout, toolbar with an up arrow, the sections and their listeners,
            // then the first request at the end.
            setContentView(R.layout.activity_checkout);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            billingLayout = (LinearLayout) findViewById(R.id.billingInfo);
            shippingLayout = (LinearLayout) findViewById(R.id.shippingInfo);
            containerLayout = (LinearLayout) findViewById(R.id.checkoutContainer);
            // Hidden until checkoutResponse has handled a reply without an exception;
            // checkoutResponse then makes it visible and hides main_progress_bar.
            containerLayout.setVisibility(View.GONE);
            useBillingCheckBox = (CheckBox) findViewById(R.id.useBillingAddress);
            // Read through the inherited customerPrefs before it is reassigned below to the
            // customerData store. isLoggedIn picks the first request, the billing form layout and
            // what the billing continue button sends.
            isLoggedIn = customerPrefs.getBoolean("isLoggedIn", false);
            // The shipping form is inflated once here; later steps only refill its fields and
            // spinners.
            shippingAddressView = getLayoutInflater().inflate(R.layout.activity_new_address, null);
            // Section headers start unclickable, and replies make them clickable as the steps
            // before them complete.
            findViewById(R.id.checkout_method_heading_layout).setClickable(false);
            findViewById(R.id.billingInfoHoriLayout).setClickable(false);
            findViewById(R.id.shippingInfoHoriLayout).setClickable(false);
            findViewById(R.id.shippingMethodHoriLayout).setClickable(false);
            findViewById(R.id.paymentInfoHoriLayout).setClickable(false);

            // The login details that replies report are saved to these same customerData
            // preferences.
            customerPrefs = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            billingNewAddressLayout = (LinearLayout) findViewById(R.id.addNewAddressCheck);

            //Shipping new address layout
            shippingNewAddressLayout = (LinearLayout) findViewById(R.id.addNewAddressCheckForShip);
            shippingNewAddressLayout.addView(shippingAddressView);

            // Runs once, since each call appends one more asterisk to the current label text.
            markShippingRequiredLabels();

            //Billing address radio group and its layout handling
            RadioGroup group = ((RadioGroup) findViewById(R.id.radioGroup));
            // Starts from the radio checked in the layout. The listener keeps it in sync and
            // toggles between the new-address form and the saved-address spinner.
            billingAddressChoice = group.getCheckedRadioButtonId();
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    billingAddressChoice = checkedId;
                    if (billingAddressChoice == R.id.existingAddress) {
                        findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                        findViewById(R.id.billingAddress).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.addNewAddressCheck).setVisibility(View.VISIBLE);
                        findViewById(R.id.billingAddress).setVisibility(View.GONE);
                    }
                }
            });

            //Shipping Address radio group and its layout handling
            RadioGroup shippingGroup = ((RadioGroup) findViewById(R.id.radioGroupForShip));
            // Same pattern for shipping: the new-address choice shows the form, and the other
            // choice shows the saved-address spinner.
            shippingAddressChoice = shippingGroup.getCheckedRadioButtonId();
            shippingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    shippingAddressChoice = checkedId;
                    if (shippingAddressChoice == R.id.existingAddressForShip) {
                        findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.GONE);
                        findViewById(R.id.shippingAddress).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.VISIBLE);
                        findViewById(R.id.shippingAddress).setVisibility(View.GONE);
                    }
                }
            });

            //Continue button for the billing address
            Button continueButton = (Button) findViewById(R.id.continueBilling);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A saved billing address sends only its id, marked payment_address existing,
                    // under function shippingAddress, so the reply carries the shipping step. No
                    // validation runs because nothing is typed.
                    if (billingAddressChoice == R.id.existingAddress) {
                        progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        JSONObject call1 = new JSONObject();
                        try {
                            call1.put("function", "shippingAddress");
                            call1.put("address_id", billingAddressIdSelected);
                            call1.put("payment_address", "existing");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call1.toString());
                    } else if (billingAddressChoice == R.id.newAddress || isGuest || isRegistering) {
                        saveData();
                        if (formValid) {
                            progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            JSONObject call = new JSONObject();
                            try {
                                if (!isLoggedIn) {
                                    // A guest's form reuses the tAndC box (see
                                    // setupBillingFormFields). When it is checked,
                                    // shipping_address 1 is sent and the billing text is reused as
                                    // the shipping text in the review.
                                    if (isGuest) {
                                        call.put("address_id", "");
                                        call.put("function", "saveGuest");
                                        if (((CheckBox) billingAddressView.findViewById(R.id.tAndC)).isChecked()) {
                                            call.put("shipping_address", "1");
                                            shippingAddressText = billingAddressText;
                                        }
                                    } else if (isRegistering) {
                                        call.put("address_id", "");
                                        call.put("function", "saveRegister");
                                        call.put("password", ((TextView) (billingAddressView.findViewById(R.id.password))).getText());
                                        call.put("confirm", ((TextView) (billingAddressView.findViewById(R.id.confirmation))).getText());
                                        if (((CheckBox) billingAddressView.findViewById(R.id.sameBillingAndDelivery)).isChecked()) {
                                            call.put("shipping_address", "1");
                                            shippingAddressText = billingAddressText;
                                        } else {
                                            call.put("shipping_address", "0");
                                        }

                                        if (((CheckBox) billingAddressView.findViewById(R.id.tAndC)).isChecked()) {
                                            call.put("agree", "1");
                                        } else {
                                            call.put("agree", "0");
                                        }
                                    }
                                    // Contact fields that saveData reads only for a customer who
                                    // is not logged in.
                                    call.put("email", customerEmail);
                                    call.put("telephone", telephone);
                                    call.put("fax", fax);
                                } else {
                                    call.put("function", "shippingAddress");
                                    call.put("address_id", "");
                                    call.put("payment_address", "");
                                }
                                // Address fields shared by all three new-address bodies; zone_id
                                // is "0" when the chosen country has no zones.
                                call.put("firstname", customerFirstName);
                                call.put("lastname", customerLastName);
                                call.put("company", billingCompany);
                                call.put("address_1", billingStreet);
                                call.put("address_2", billingStreet2);
                                call.put("city", city);
                                call.put("zone_id", billingZoneId);
                                call.put("postcode", zip);
                                call.put("country_id", billingCountryId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call.toString());
                        }
                    }
                }
            });

            //Click Button For Shipping
            findViewById(R.id.shippingInfoHoriLayout).setClickable(false);
            // Shipping continue sends either a saved address or a validated new one, selected by
            // shippingAddressChoice.
            Button shippingButton = (Button) findViewById(R.id.continueShipping);
            shippingButton.setTextColor(Color.WHITE);
            shippingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A saved shipping address sends its id, marked shipping_address existing,
                    // under function shippingMethod, so the reply carries the shipping methods.
                    if (shippingAddressChoice == R.id.existingAddressForShip) {
                        progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        JSONObject call = new JSONObject();
                        try {
                            call.put("function", "shippingMethod");
                            call.put("address_id", shippingAddressIdSelected);
                            call.put("shipping_address", "existing");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call.toString());
                    }

                    // New shipping address: validateShippingForm fills the shipping fields and
                    // formValid, and nothing is sent when it fails. If shippingAddressChoice
                    // matches neither radio id, the button does nothing.
                    if (shippingAddressChoice == R.id.newAddressForShip) {
                        validateShippingForm();
                        if (formValid) {
                            progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            JSONObject call = new JSONObject();
                            try {
                                // A guest's address goes to saveGuestShipping and anyone else's to
                                // shippingMethod, with the same fields.
                                if (isGuest) {
                                    call.put("function", "saveGuestShipping");
                                } else {
                                    call.put("function", "shippingMethod");
                                }
                                call.put("address_id", "");
                                call.put("shipping_address", "");
                                call.put("firstname", shippingFirstName);
                                call.put("lastname", shippingLastName);
                                call.put("company", shippingCompany);
                                call.put("address_1", shippingStreet);
                                call.put("address_2", shippingStreet2);
                                call.put("city", shippingCity);
                                // shippingZoneId is the selectedZoneId copied in
                                // validateShippingForm, or "0" for a country without zones.
                                call.put("zone_id", shippingZoneId);
                                call.put("postcode", shippingZip);
                                call.put("country_id", shippingCountryId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call.toString());
                        }
                    }
                }
            });

            //Initial Checkout Flow
            JSONObject call = new JSONObject();
            // First request: a logged-in customer starts at paymentAddress. Anyone else sends an
            // empty object, and checkoutResponse labels the guest/register choice from the reply's
            // login section when it has one.
            try {
                if (isLoggedIn) {
                    call.put("function", "paymentAddress");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Case 1 is the request code getYourLocation uses; after a grant this case repeats
            // that method's location setup, and a denial does nothing.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // The GPS check only offers the settings dialog; updates are requested from
                    // the network provider either way.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        showGpsDisabledDialog();
                    }
                    Log.d("TAG", "onCreate: ");

                    // requestLocationUpdates throws SecurityException without one of these
                    // permissions, so it is reached only after this check passes.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    // With 0 ms and 0 m, the next network fix is delivered as soon as it arrives,
                    // and onLocationChanged removes the updates after a successful lookup.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, Checkout.this);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items come from the inherited menu setup; cart, bell, search and settings are hidden
        // on this screen. findItem returns null for an absent id, which would make setVisible
        // throw.
        super.onCreateOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_cart);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_bell);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.search);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_settings);
        menuItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        // Stops the service and the location updates here so they do not outlive the checkout
        // screen.
        stopService(new Intent(this, PayPalService.class));
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // cartMenuItem is inherited; when it is set, its badge is refreshed from the cartItems
        // preference, which defaults to "0".
        if (cartMenuItem != null) {
            SharedPreferences pref = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            LayerDrawable icon = (LayerDrawable) cartMenuItem.getIcon();
            CartBadgeHelper.setBadgeCount(this, icon, pref.getString("cartItems", "0"));
        }
        // Opens the cart screen on resume when checkoutState is 1 and no PayPal confirmation has
        // been received.
        if (checkoutState == 1 && paypalConfirmation == null) {
            startActivity(new Intent(this, Cart.class));
        }
    }

    /**
     * Shows the error of the last response, if it has one
     *
     * @return whether an error was shown
     */
    private boolean showResponseErrors() {
        // Shows only one error: the first found among paymentAddress, shippingAddress and
        // shippingMethods, in that order. Errors under other keys are not read here.
        String error = "";
        // The loading dialog is dismissed whether or not an error is found.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        boolean errorsFound = false;
        try {
            //Prepare alert for errors if found
            if (responseJson.has("paymentAddress") && responseJson.getJSONObject("paymentAddress")
                    .has("error")) {
                error = responseJson.getJSONObject("paymentAddress").getString("error");
            } else if (responseJson.has("shippingAddress") && responseJson.getJSONObject
                    ("shippingAddress").has("error")) {
                error = responseJson.getJSONObject("shippingAddress").getString("error");
            } else if (responseJson.has("shippingMethods") && responseJson.getJSONObject
                    ("shippingMethods").has("error")) {
                error = responseJson.getJSONObject("shippingMethods").getString("error");
            }
            // The server text may hold HTML, so it is rendered with Html.fromHtml; an empty error
            // string counts as no error.
            if (!error.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Checkout.this);
                builder.setTitle(getResources().getString(R.string.Error))
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(Html.fromHtml(error))
                        .show();
                errorsFound = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorsFound;
    }

    /**
     * Returns the view's top relative to the root by adding getTop up the parent chain until the
     * parent is the root view. Example: a field at 30 inside a layout at 200 whose parent is the
     * root gives 230. Every parent up to the root must be a View for the cast to hold.
     */
    public int getAbsoluteTop(View v) {
        if (v.getParent() == v.getRootView())
            return v.getTop();
        else
            return v.getTop() + getAbsoluteTop((View) v.getParent());
    }

    /**
     * Focuses the given field and scrolls it into view if it is not visible
     */
    public void scrollToView(final View scrollViewParent, final View view) {
        // Acts only while scrollToError is set and clears it at the end either way. Within one
        // validation pass, only the first failing field takes focus and is scrolled to.
        if (scrollToError) {
            view.requestFocus();
            Rect rect = new Rect();
            scrollViewParent.getHitRect(rect);
            // getLocalVisibleRect returns false when no part of the view is visible, and only then
            // is a scroll posted.
            if (!view.getLocalVisibleRect(rect)) {
                // Posted to run after the current work on the main thread. The offset is the
                // field's top minus the scroll view's top, both from getAbsoluteTop, less 40 px of
                // headroom: a field at 900 in a scroll view at 100 scrolls to 760.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Get deepChild Offset
                        int childOffset = getAbsoluteTop(view) - getAbsoluteTop(scrollViewParent);
                        ((ScrollView) scrollViewParent).smoothScrollTo(0, childOffset - 40);
                    }
                });
            }
        }
        scrollToError = false;
    }

    /**
     * Marks the country and default address labels of the shipping form as required
     */
    void markShippingRequiredLabels() {
        // Wraps the current label in bold and appends a coloured asterisk. Since it starts from
        // the current text, a second call would add a second asterisk.
        labelHtml = "<B>" + ((TextView) shippingAddressView.findViewById(R.id.addBookCountryTitle)).getText().toString()
                + "<B><font color=#FF2107>*</font>";
        ((TextView) shippingAddressView.findViewById(R.id.addBookCountryTitle)).setText(Html.fromHtml(labelHtml));
        labelHtml = "<B>" + ((TextView) shippingAddressView.findViewById(R.id.defaultAddressTitle)).getText().toString()
                + "<B><font color=#FF2107>*</font>";
        ((TextView) shippingAddressView.findViewById(R.id.defaultAddressTitle)).setText(Html.fromHtml(labelHtml));
    }

    /**
     * Marks the country label of the billing form as required
     */
    void markCountryRequired() {
        if (!isLoggedIn && isRegistering) {
        }
        // Same marking for the billing form's country label, applied to each newly inflated
        // billingAddressView.
        labelHtml = "<B>" + ((TextView) billingAddressView.findViewById(R.id.addBookCountryTitle)).getText().toString()
                + "<B><font color=#FF2107>*</font>";
        ((TextView) billingAddressView.findViewById(R.id.addBookCountryTitle)).setText(Html.fromHtml(labelHtml));
    }

    /**
     * This method is used to edit or change the display of Billing Information Layout
     */
    public void editBillingInfo(View view) {
        // Reopens billing and closes every later section. Their views are removed so the next
        // replies build them fresh instead of appending to the old ones.
        billingLayout.setVisibility(View.VISIBLE);
        shippingLayout.setVisibility(View.GONE);
        findViewById(R.id.shippingMethod).setVisibility(View.GONE);
        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);

        ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();

        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        findViewById(R.id.billingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        // Later headers become unclickable again until the replies for those steps arrive.
        findViewById(R.id.shippingInfoHoriLayout).setClickable(false);
        findViewById(R.id.shippingMethodHoriLayout).setClickable(false);
        findViewById(R.id.paymentInfoHoriLayout).setClickable(false);

        // Clearing both codes means a shipping method must be picked again, and no earlier payment
        // code can reach the next review.
        paymentMethodCode = "";
        shippingMethodCode = "";
    }

    /**
     * This method is used to edit or change the display of Shipping Information Layout
     */
    public void editShippingInfo(View view) {
        // Reopens shipping while billing stays closed but editable. Every section from shipping
        // method on is closed and emptied, and both codes are cleared as in editBillingInfo.
        shippingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingMethod).setVisibility(View.GONE);
        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        findViewById(R.id.shippingMethodHoriLayout).setClickable(false);
        findViewById(R.id.paymentInfoHoriLayout).setClickable(false);

        ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();

        paymentMethodCode = "";
        shippingMethodCode = "";
    }

    private void showGpsDisabledDialog() {
        // Not cancelable, so the user must answer. Yes opens the system location settings and No
        // closes the dialog. In both cases, the network updates requested right after this call go
        // ahead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This method is used to edit or change the display of Shipping Method Layout
     */
    public void editShippingMethod(View view) {
        // Reopens shipping methods without clearing them: the radio buttons and shippingMethodCode
        // stay, so continuing again sends the same method. Only the payment, review and
        // place-button views are removed.
        findViewById(R.id.shippingMethod).setVisibility(View.VISIBLE);
        findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        findViewById(R.id.paymentInfoHoriLayout).setClickable(false);

        ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();
    }

    /**
     * This method is used to edit or change the display of Payment Method Layout
     */
    public void editpaymentMethod(View view) {
        // Keeps the payment section and paymentMethodCode. Only the review and the place button
        // are removed, and the next confirm reply builds them again.
        findViewById(R.id.paymentInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);

        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();

    }


    /**
     * Sends the chosen checkout method (guest or register) to the server
     */
    public void onCLickChangeCheckoutMethod(View view) {
        // Posts function guest or register, depending on the checked radio. With neither checked,
        // the body carries no function, the request is still sent and both flags keep their
        // values.
        int selectId = ((RadioGroup) findViewById(R.id.checkout_method_radio_group)).getCheckedRadioButtonId();
        progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
        progressDialog.setCanceledOnTouchOutside(false);
        JSONObject call = new JSONObject();
        if (selectId == R.id.checkout_as_guest) {
            try {
                call.put("function", "guest");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // These flags decide which fields setupBillingFormFields hides and what the billing
            // continue button sends: saveGuest or saveRegister.
            isRegistering = false;
            isGuest = true;
        } else if (selectId == R.id.checkout_and_register) {
            try {
                call.put("function", "register");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            isRegistering = true;
            isGuest = false;
        }
        new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call.toString());
    }

    /**
     * Reopens the checkout method section and resets the following steps
     */
    public void onCLickEditCheckoutMethod(View view) {
        Log.d("DEBUG", "onCLickEditCheckoutMethod");
        // Reopens the guest/register choice, then closes and empties every section after it.
        findViewById(R.id.checkout_method_views_layout).setVisibility(View.VISIBLE);
        billingLayout.setVisibility(View.GONE);
        findViewById(R.id.billingInfoHoriLayout).setClickable(false);
        shippingLayout.setVisibility(View.GONE);
        findViewById(R.id.shippingMethod).setVisibility(View.GONE);
        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();

        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        findViewById(R.id.billingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingInfoHoriLayout).setClickable(false);
        findViewById(R.id.shippingMethodHoriLayout).setClickable(false);
        findViewById(R.id.paymentInfoHoriLayout).setClickable(false);
        // The billing form is removed so the next guest or register reply adds a single new form
        // rather than a second one.
        billingNewAddressLayout.removeAllViews();
        // Both codes are cleared as in editBillingInfo.
        paymentMethodCode = "";
        shippingMethodCode = "";
    }

    /**
     * Fills the shipping address form and sets up its country and state spinners
     */
    void setupShippingFormFields() {
        // customerName is "first last" as stored by checkoutResponse; it prefills the name fields
        // of a customer who is not a guest.
        String customerName = getSharedPreferences("customerData", Context.MODE_PRIVATE).getString("customerName", "");
        try {
            // guestShipping is used when present; otherwise a reply without shippingAddress
            // throws, and the catch at the end skips the whole setup.
            if (responseJson.has("guestShipping")) {
                addressJson = responseJson.getJSONObject("guestShipping");
            } else {
                addressJson = responseJson.getJSONObject("shippingAddress");
            }
            shippingAddressView.findViewById(R.id.appbar).setVisibility(View.GONE);
            // A guest's form is refilled from the reply's guest shipping values, and its
            // default-address option is hidden.
            if (isGuest) {
                ((EditText) shippingAddressView.findViewById(R.id.addBookfirstnameValue)).setText(addressJson.getString("firstname"));
                ((EditText) shippingAddressView.findViewById(R.id.addBooklastnameValue)).setText(addressJson.getString("lastname"));
                ((EditText) shippingAddressView.findViewById(R.id.addBookCompanyValue)).setText(addressJson.getString("company"));
                ((EditText) shippingAddressView.findViewById(R.id.addBookStreetAddValue)).setText(addressJson.getString("address_1"));
                ((EditText) shippingAddressView.findViewById(R.id.addBookStreetAddSecondValue)).setText(addressJson.getString("address_2"));
                ((EditText) shippingAddressView.findViewById(R.id.addBookZipValue)).setText(addressJson.getString("postcode"));
                ((EditText) shippingAddressView.findViewById(R.id.addBookCityValue)).setText(addressJson.getString("city"));
                (shippingAddressView.findViewById(R.id.defaultAddress)).setVisibility(View.GONE);
                // A guest has no saved addresses, so the choice is forced to the new-address form.
                shippingAddressChoice = R.id.newAddressForShip;
            } else {
                shippingAddressView.findViewById(R.id.defaultAddress).setVisibility(View.GONE);
                // Splits at the first space only: "A B C" gives first name A and last name "B C",
                // and a name with no space fills only the first name.
                if (customerName.contains(" ")) {
                    String[] nameParts = customerName.split(" ", 2);
                    ((EditText) shippingAddressView.findViewById(R.id.addBookfirstnameValue)).setText(nameParts[0]);
                    ((EditText) shippingAddressView.findViewById(R.id.addBooklastnameValue)).setText(nameParts[1]);
                } else {
                    ((EditText) shippingAddressView.findViewById(R.id.addBookfirstnameValue)).setText(customerName);
                }
            }
            shippingStateSpinner = (Spinner) shippingAddressView.findViewById(R.id.statesSpinner);
            shippingAddressView.findViewById(R.id.progress).setVisibility(View.GONE);
            shippingAddressView.findViewById(R.id.button1).setVisibility(View.GONE);
            // Country names fill the spinner in reply order. For a guest, countryIndex becomes the
            // position whose country_id matches the reply's; otherwise the current countryIndex,
            // initially 0, is kept.
            JSONArray countryArray = addressJson.getJSONArray("countryData");
            String[] countryNames = new String[countryArray.length()];
            for (int i = 0; i < countryArray.length(); i++) {
                JSONObject countryObject = countryArray.getJSONObject(i);
                countryNames[i] = countryObject.getString("name");
                String countryId = countryObject.getString("country_id");
                if (isGuest && countryId.equalsIgnoreCase(addressJson.getString("country_id"))) {
                    countryIndex = i;
                }
            }
            Spinner countrySpinner = (Spinner) shippingAddressView.findViewById(R.id.countrySpinner);
            ArrayAdapter countryAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    countryNames);

            countrySpinner.setAdapter(countryAdapter);
            // The state list is built in onItemSelected, so it appears once the spinner reports
            // its selection.
            countrySpinner.setSelection(countryIndex);
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        JSONObject countryObject = addressJson.getJSONArray("countryData").getJSONObject(position);
                        // The country id is stored as soon as a country is chosen, before any
                        // state is picked.
                        shippingCountryId = countryObject.getString("country_id");
                        if (countryObject.getJSONArray("zone").length() != 0) {
                            JSONArray zoneArray = countryObject.getJSONArray("zone");
                            String[] zoneNames = new String[zoneArray.length()];
                            for (int k = 0; k < zoneArray.length(); k++) {
                                JSONObject zoneObject = zoneArray.getJSONObject(k);
                                zoneNames[k] = zoneObject.getString("name");
                                String zoneId = zoneObject.getString("zone_id");
                                // Two matches can set zoneIndex: a guest's saved zone_id, and a
                                // zone whose name matches adminArea from the last location fix.
                                // The name check runs second, so it wins when the two match at
                                // different positions.
                                if (isGuest && zoneId.equalsIgnoreCase(addressJson.getString("zone_id"))) {
                                    zoneIndex = k;
                                }
                                if (zoneNames[k].equalsIgnoreCase(adminArea)) {
                                    zoneIndex = k;
                                }
                            }
                            // The state listener stores the chosen zone's id in selectedZoneId,
                            // which validateShippingForm copies into shippingZoneId.
                            shippingStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int zonePosition, long id) {
                                    try {
                                        selectedZoneId = addressJson.getJSONArray
                                                ("countryData").getJSONObject(position).getJSONArray("zone").getJSONObject
                                                (zonePosition).getString("zone_id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    Log.d("jsonErrorStates", "Inside state dropDown");
                                }
                            });
                            ArrayAdapter stateAdapter = new ArrayAdapter<>(Checkout.this,
                                    android.R.layout.simple_spinner_dropdown_item, zoneNames);
                            shippingStateSpinner.setAdapter(stateAdapter);
                            // After preselecting, zoneIndex goes back to 0, so the next country
                            // starts at its first state unless a match sets it again.
                            shippingStateSpinner.setSelection(zoneIndex);
                            zoneIndex = 0;
                        } else {
                            // A country with no zones shows one entry, "None", and selectedZoneId
                            // becomes "0", which the shipping body then sends.
                            String[] emptyStateArray = {"None"};
                            ArrayAdapter stateAdapter = new ArrayAdapter<>(Checkout.this,
                                    android.R.layout.simple_spinner_dropdown_item, emptyStateArray);
                            shippingStateSpinner.setAdapter(stateAdapter);
                            selectedZoneId = "0";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("jsonErrorCountry", "Inside dropDown" + e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Error", "Inside dropDown" + e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            // Any failure above, such as a reply without the chosen section or its countryData,
            // leaves the form as it was.
            e.printStackTrace();
        }
    }

    /**
     * Handles a checkout response and builds the matching checkout step
     */
    public void checkoutResponse(String rawResponse) {
        //Checkout Flow Init request handling
        try {
            // Stored in the shared field first, because showResponseErrors and the setup helpers
            // read responseJson rather than a parameter.
            responseJson = new JSONObject(rawResponse);
            // A cartCount of "0" or a redirect of "cart" opens the cart screen with CLEAR_TOP and
            // SINGLE_TOP and finishes this activity.
            if ((responseJson.has("cartCount") && responseJson.getString("cartCount").equalsIgnoreCase("0")) ||
                    (responseJson.has("redirect") && responseJson.getString("redirect").equalsIgnoreCase("cart"))) {
                Intent mIntent = new Intent(this, Cart.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mIntent);
                finish();
            }

            // Errors block the paymentAddress, shippingAddress and shippingMethods sections below,
            // which test hasErrors; the guest/register, paymentMethods and continue sections do
            // not.
            boolean hasErrors = showResponseErrors();

            ((TextView) findViewById(R.id.checkout_method_title)).setText(responseJson.getString("text_checkout_option"));

            // Handle LoginInfo and display statements
            ((TextView) findViewById(R.id.billingHeading)).setText(Html.fromHtml(responseJson.getString("text_checkout_account")));
            ((TextView) findViewById(R.id.shippingHeading)).setText(responseJson.getString("text_checkout_shipping_address"));
            ((TextView) findViewById(R.id.shippingMethodHeading)).setText(responseJson.getString("text_checkout_shipping_method"));
            ((TextView) findViewById(R.id.paymentInfoHeading)).setText(responseJson.getString("text_checkout_payment_method"));
            ((TextView) findViewById(R.id.orderReviewHeading)).setText(responseJson.getString("text_checkout_confirm"));

            // The login section supplies the guest/register and returning-customer texts;
            // checkout_guest false hides the guest option.
            if (responseJson.has("login")) {
                ((TextView) findViewById(R.id.checkout_method_sub_title)).setText(responseJson.getJSONObject("login").getString("text_new_customer"));
                ((TextView) findViewById(R.id.checkout_option)).setText(Html.fromHtml(responseJson.getJSONObject("login").getString("text_checkout")));
                ((RadioButton) findViewById(R.id.checkout_as_guest)).setText(responseJson.getJSONObject("login").getString("text_guest"));
                ((RadioButton) findViewById(R.id.checkout_and_register)).setText(responseJson.getJSONObject("login").getString("text_register"));
                ((TextView) findViewById(R.id.checkout_method_footer_title)).setText(Html.fromHtml(responseJson.getJSONObject("login").getString("text_register_account")));
                ((TextView) findViewById(R.id.returning_customers_title)).setText(responseJson.getJSONObject("login").getString("text_returning_customer"));
                ((TextView) findViewById(R.id.returning_customers_sub_title)).setText(responseJson.getJSONObject("login").getString("text_i_am_returning_customer"));
                ((TextView) findViewById(R.id.forgot_password)).setText(Html.fromHtml(responseJson.getJSONObject("login").getString("text_forgotten")));
                if (!responseJson.getJSONObject("login").getBoolean("checkout_guest")) {
                    findViewById(R.id.checkout_as_guest).setVisibility(View.GONE);
                }
            }

            //Check for Guest & Registeration Request
            if (responseJson.has("guest") || responseJson.has("register")) {
                // Reply to the guest/register choice: the account form replaces the saved-address
                // controls, and everything after billing is cleared.
                progressDialog.dismiss();
                billingLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.checkout_method_heading_layout).setClickable(true);
                ((TextView) findViewById(R.id.billingHeading)).setText(Html.fromHtml(responseJson.getString("text_checkout_payment_address")));
                Spinner billingAddressSpinner = (Spinner) findViewById(R.id.billingAddress);
                // A new customer has no saved address, so both ids become the new_address string.
                billingAddressIdSelected = getResources().getString(R.string.new_address);
                shippingAddressIdSelected = getResources().getString(R.string.new_address);
                findViewById(R.id.billingInfoHeading).setVisibility(View.GONE);
                billingAddressSpinner.setVisibility(View.GONE);
                findViewById(R.id.radioGroup).setVisibility(View.GONE);
                findViewById(R.id.addNewAddressCheck).setVisibility(View.VISIBLE);

                ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
                ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
                ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
                ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();

                findViewById(R.id.checkout_method_views_layout).setVisibility(View.GONE);

                // A logged-in customer gets the plain address form; anyone else gets the account
                // form, whose e-mail, telephone, fax and password fields saveData reads. In the
                // logged-in case, the fetch-address buttons on both forms are hidden when the
                // device has no GPS provider at all.
                if (isLoggedIn) {
                    billingAddressView = getLayoutInflater().inflate(R.layout.activity_new_address, null);
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        billingAddressView.findViewById(R.id.fetch_address_button).setVisibility(View.GONE);
                        shippingAddressView.findViewById(R.id.fetch_address_button).setVisibility(View.GONE);
                    }
                } else {
                    billingAddressView = getLayoutInflater().inflate(R.layout.checkout_account_form, null);
                }
                // Added before markCountryRequired and setupBillingFormFields, which both work on
                // this view.
                billingNewAddressLayout.addView(billingAddressView);
                markCountryRequired();
                setupBillingFormFields();
            }

            //Check for PaymentAddress Request
            if (!hasErrors && responseJson.has("paymentAddress")) {
                // Payment address step, skipped when the reply reported an error.
                Log.d("paymentAddress", "" + responseJson.getString("paymentAddress"));
                // The saved-address choice is the default for this step.
                billingAddressChoice = R.id.existingAddress;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // logged is the string "null" until the server reports a customer id. A new id is
                // saved along with the cart count and the e-mail and name from login_data, and the
                // screen switches to the logged-in billing controls.
                if (!isLoggedIn && !responseJson.getString("logged").equalsIgnoreCase("null")) {
                    SharedPreferences.Editor prefsEditor = customerPrefs.edit();
                    prefsEditor.putBoolean("isLoggedIn", true);
                    prefsEditor.putString("customerId", responseJson.getString("logged"));
                    prefsEditor.putString("cartItems", responseJson.getString("cartCount"));
                    Log.d("--->", responseJson.getJSONObject("paymentAddress").getJSONObject("login_data").toString());
                    prefsEditor.putString("customerEmail", responseJson.getJSONObject("paymentAddress").getJSONObject
                            ("login_data").getString("email"));
                    prefsEditor.putString("customerName", responseJson.getJSONObject("paymentAddress").getJSONObject
                            ("login_data").getString("firstname") + " " + responseJson.getJSONObject("paymentAddress").getJSONObject("login_data").getString("lastname"));
                    prefsEditor.apply();
                    isLoggedIn = customerPrefs.getBoolean("isLoggedIn", false);
                    isGuest = false;
                    isRegistering = false;
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    Spinner billingAddressSpinner = (Spinner) findViewById(R.id.billingAddress);
                    billingAddressSpinner.setVisibility(View.VISIBLE);
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                }

                // Each paymentAddress reply gets a new billing form whose layout matches
                // isLoggedIn; populateBillingAddresses adds it to the screen.
                if (isLoggedIn) {
                    billingAddressView = getLayoutInflater().inflate(R.layout.activity_new_address, null);
                } else {
                    billingAddressView = getLayoutInflater().inflate(R.layout.checkout_account_form, null);
                }

                if (responseJson.has("cartCount") && responseJson.getString("cartCount").equalsIgnoreCase("0")) {
                    Intent intent = new Intent(this, Cart.class);
                    startActivity(intent);
                    finish();
                } else {

                    findViewById(R.id.checkout_method_views_layout).setVisibility(View.GONE);
                    Spinner billingAddressSpinner = (Spinner) findViewById(R.id.billingAddress);

                    // Without saved addresses, both ids become the new_address string, and the
                    // spinner and its heading are hidden.
                    if (!responseJson.getJSONObject("paymentAddress").has("addresses")) {

                        billingAddressIdSelected = getResources().getString(R.string.new_address);
                        shippingAddressIdSelected = getResources().getString(R.string.new_address);

                        findViewById(R.id.billingInfoHeading).setVisibility(View.GONE);
                        billingAddressSpinner.setVisibility(View.GONE);
                    } else {
                        // Fills the spinner, adds the form and sets up the form's spinners.
                        populateBillingAddresses();
                    }
                }
            }


            //Check for Shipping Address Request
            if (!hasErrors && responseJson.has("shippingAddress")) {
                // Shipping address step, reached after billing is accepted. The saved-address
                // choice is the default; the guest case and the new-address entry switch to the
                // form.
                shippingAddressChoice = R.id.existingAddressForShip;
                progressDialog.dismiss();
                addressLabels = new ArrayList<>();
                addressIds = new ArrayList<>();
                Spinner shippingAddress = (Spinner) findViewById(R.id.shippingAddress);

                // Registration or login can complete on this reply. The stored name and e-mail
                // come from what saveData read, and the billing section switches to the logged-in
                // controls and is refilled.
                if (!isLoggedIn && !responseJson.getString("logged").equalsIgnoreCase("null")) {
                    SharedPreferences.Editor prefsEditor = customerPrefs.edit();
                    prefsEditor.putBoolean("isLoggedIn", true);
                    prefsEditor.putString("customerId", responseJson.getString("logged"));
                    prefsEditor.putString("cartItems", responseJson.getString("cartCount"));
                    prefsEditor.putString("customerEmail", customerEmail);
                    prefsEditor.putString("customerName", customerFirstName + " " + customerLastName);
                    prefsEditor.apply();
                    isLoggedIn = customerPrefs.getBoolean("isLoggedIn", false);
                    isGuest = false;
                    isRegistering = false;
                    billingAddressChoice = R.id.existingAddress;
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    Spinner billingAddressSpinner = (Spinner) findViewById(R.id.billingAddress);
                    billingAddressSpinner.setVisibility(View.VISIBLE);
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);

                    if (isLoggedIn) {
                        billingAddressView = getLayoutInflater().inflate(R.layout.activity_new_address, null);
                    } else {
                        billingAddressView = getLayoutInflater().inflate(R.layout.checkout_account_form, null);
                    }
                    billingNewAddressLayout.removeAllViews();
                    populateBillingAddresses();
                    setupBillingFormFields();
                }

                // A registering customer's billing section switches to the choice radios and is
                // set up again.
                if (isRegistering) {
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    setupBillingFormFields();
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                }

                if (responseJson.has("cartCount") && responseJson.getString("cartCount").equalsIgnoreCase("0")) {
                    Intent intent = new Intent(this, Cart.class);
                    startActivity(intent);
                    finish();
                } else {

                    // Shipping opens and billing closes, with the billing header and edit control
                    // enabled.
                    shippingLayout.setVisibility(View.VISIBLE);
                    billingLayout.setVisibility(View.GONE);
                    findViewById(R.id.billingInfoHoriLayout).setClickable(true);
                    findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);

                    // Without saved shipping addresses, the spinner and its heading are hidden. A
                    // guest also gets the radios hidden, the form shown and every later section
                    // emptied.
                    if (!responseJson.getJSONObject("shippingAddress").has("addresses")) {
                        billingAddressIdSelected = getResources().getString(R.string.new_address);
                        shippingAddressIdSelected = getResources().getString(R.string.new_address);

                        findViewById(R.id.shippingInfoHeading).setVisibility(View.GONE);
                        shippingAddress.setVisibility(View.GONE);
                        if (isGuest) {
                            findViewById(R.id.radioGroupForShip).setVisibility(View.GONE);
                            findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.VISIBLE);

                            ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
                            ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
                            ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
                            ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();
                            findViewById(R.id.checkout_method_views_layout).setVisibility(View.GONE);
                            setupShippingFormFields();
                        }
                    } else {
                        // With saved addresses, the radios and spinner are shown and the form
                        // stays hidden until the new-address choice is picked.
                        findViewById(R.id.radioGroupForShip).setVisibility(View.VISIBLE);
                        findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.GONE);
                        int defaultIndex;
                        shippingAddress.setVisibility(View.VISIBLE);
                        // defaultIndex is the position whose address_id equals the section's
                        // address_id; with no match, the first address stays selected. Example:
                        // ids ["4", "9"] with a section address_id of "9" select position 1.
                        int shipLength = responseJson.getJSONObject("shippingAddress").getJSONArray("addresses").length();
                        defaultIndex = 0;
                        if (addressLabels.size() == 0) {
                            for (int j = 0; j < shipLength; j++) {
                                addressLabels.add(responseJson.getJSONObject("shippingAddress").getJSONArray
                                        ("addresses").getJSONObject(j).getString
                                        ("formatted"));
                                addressIds.add(responseJson.getJSONObject("shippingAddress").getJSONArray
                                        ("addresses").getJSONObject(j).getString
                                        ("address_id"));
                                if (responseJson.getJSONObject("shippingAddress").getString("address_id")
                                        .equalsIgnoreCase(responseJson.getJSONObject("shippingAddress").getJSONArray
                                                ("addresses").getJSONObject(j).getString
                                                ("address_id"))) {
                                    defaultIndex = j;
                                }
                            }
                        }
                        shippingAddress.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, addressLabels));
                        shippingAddress.setSelection(defaultIndex);
                        shippingAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                // The new_address entry rebuilds and shows the form and unchecks
                                // the use-billing box.
                                if (addressIds.get(i).equalsIgnoreCase(getResources().getString(R.string.new_address))) {
                                    setupShippingFormFields();
                                    shippingAddressIdSelected = addressIds.get(i);
                                    useBillingCheckBox.setChecked(false);
                                    if (!useBillingCheckBox.isChecked()) {
                                        shippingNewAddressLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // A saved address hides the form, keeps its label for the
                                    // review and marks the form valid.
                                    shippingNewAddressLayout.setVisibility(View.GONE);
                                    shippingAddressIdSelected = addressIds.get(i);
                                    shippingAddressText = addressLabels.get(i);
                                    formValid = true;
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // The form is set up as well, so it is ready if the new-address choice is
                        // picked.
                        setupShippingFormFields();
                    }
                }
            }

            //Check for ShippingMethods Request
            if (!hasErrors && responseJson.has("shippingMethods")) {
                // Shipping method step, skipped when the reply reported an error.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(0, 14, 0, 5);
                // Kept as lastResponseJson because the method list below is read from it.
                lastResponseJson = responseJson;
                progressDialog.dismiss();
                // The billing, shipping and shipping-method headers become clickable.
                findViewById(R.id.billingInfoHoriLayout).setClickable(true);
                findViewById(R.id.shippingInfoHoriLayout).setClickable(true);
                findViewById(R.id.shippingMethodHoriLayout).setClickable(true);

                //Initialize Customer Data on response
                if (!isLoggedIn && !responseJson.getString("logged").equalsIgnoreCase("null")) {
                    SharedPreferences.Editor prefsEditor = customerPrefs.edit();
                    prefsEditor.putBoolean("isLoggedIn", true);
                    prefsEditor.putString("customerId", responseJson.getString("logged"));
                    prefsEditor.putString("cartItems", responseJson.getString("cartCount"));
                    prefsEditor.putString("customerEmail", customerEmail);
                    prefsEditor.putString("customerName", customerFirstName + " " + customerLastName);
                    prefsEditor.apply();
                    isLoggedIn = customerPrefs.getBoolean("isLoggedIn", false);
                    isGuest = false;
                    isRegistering = false;
                    billingAddressChoice = R.id.existingAddress;
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    Spinner billingAddressSpinner = (Spinner) findViewById(R.id.billingAddress);
                    billingAddressSpinner.setVisibility(View.VISIBLE);
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                    findViewById(R.id.radioGroupForShip).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.GONE);
                    setupShippingFormFields();
                    if (isLoggedIn) {
                        billingAddressView = getLayoutInflater().inflate(R.layout.activity_new_address, null);
                    } else {
                        billingAddressView = getLayoutInflater().inflate(R.layout.checkout_account_form, null);
                    }
                    billingNewAddressLayout.removeAllViews();
                    billingNewAddressLayout.addView(billingAddressView);
                    populateBillingAddresses();
                    setupBillingFormFields();
                }
                // A guest keeps the new-address shipping form without the radios.
                if (isGuest) {
                    findViewById(R.id.radioGroupForShip).setVisibility(View.GONE);
                    findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.VISIBLE);
                    setupShippingFormFields();
                }
                // A registering customer gets both radio groups shown and both forms set up again.
                if (isRegistering) {
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    setupBillingFormFields();
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                    findViewById(R.id.radioGroupForShip).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.GONE);
                    setupShippingFormFields();
                }

                if (responseJson.has("cartCount") && responseJson.getString("cartCount").equalsIgnoreCase("0")) {
                    Intent intent = new Intent(this, Cart.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Both address sections close and become editable, and the method section
                    // opens.
                    billingLayout.setVisibility(View.GONE);
                    shippingLayout.setVisibility(View.GONE);
                    findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
                    findViewById(R.id.shippingEdit).setVisibility(View.VISIBLE);
                    LinearLayout shippingMethodLayout = (LinearLayout) findViewById(R.id.shippingMethod);
                    shippingMethodLayout.setVisibility(View.VISIBLE);
                    shippingMethodLayout.setPadding(10, 10, 0, 5);

                    // Each reply gets a new group and comment box. The comment box is a local
                    // variable, separate from the payment comment field.
                    shippingMethodGroup = new RadioGroup(this);
                    final EditText commentInput = new EditText(this);
                    commentInput.setHint(getResources().getString(R.string.comment));

                    shippingMethodGroup.setPadding(10, 0, 0, 0);
                    shippingMethodLayout.addView(shippingMethodGroup);

                    // Only a non-empty shipping_methods array offers a choice; otherwise the else
                    // branch shows a message.
                    if (lastResponseJson.getJSONObject("shippingMethods").has
                            ("shipping_methods") && lastResponseJson.getJSONObject("shippingMethods")
                            .getJSONArray("shipping_methods").length() != 0) {

                        for (int i = 0; i < lastResponseJson.getJSONObject("shippingMethods").getJSONArray
                                ("shipping_methods").length(); i++) {

                            shippingMethodJson = lastResponseJson.getJSONObject("shippingMethods").getJSONArray
                                    ("shipping_methods").getJSONObject(i);

                            // A provider is listed only when its error is the string "false" or
                            // empty; a provider with an error text is skipped.
                            if (shippingMethodJson.getString("error").equalsIgnoreCase("false") ||
                                    shippingMethodJson.getString("error").equalsIgnoreCase("")) {
                                // The provider title is a bold TextView inside the group, so it
                                // cannot be selected.
                                TextView methodTitleView = new TextView(this);
                                methodTitleView.setTypeface(null, Typeface.BOLD);
                                methodTitleView.setText(shippingMethodJson.getString("title"));
                                shippingMethodGroup.addView(methodTitleView);

                                // Each key of quote is one rate; its code becomes the button's
                                // tag, which is sent as shipping_method. A quote {flat: {title:
                                // "Flat", text: "5.00", code: "flat.flat"}} gives a button
                                // labelled Flat - 5.00 and tagged "flat.flat".
                                for (int j = 0; j < shippingMethodJson.getJSONObject("quote").names().length(); j++) {
                                    String name = shippingMethodJson.getJSONObject("quote").names().getString(j);
                                    shippingQuoteJson = shippingMethodJson.getJSONObject("quote").getJSONObject(name);

                                    RadioButton shippingMethodRadioButton = new RadioButton(this);
                                    shippingMethodRadioButton.setText(shippingQuoteJson.getString("title") + " - " +
                                            Html.fromHtml("<b>" + shippingQuoteJson.getString("text") + "</b>"));
                                    shippingMethodRadioButton.setTag(shippingQuoteJson.getString("code"));
                                    shippingMethodGroup.addView(shippingMethodRadioButton);
                                }

                                // Set once per provider on the same group, so the last one set
                                // stays; each stores the checked button's label and tag.
                                shippingMethodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                        // The label becomes the review's shipping-method text, and
                                        // the tag becomes the code the continue button sends.
                                        shippingMethodTitle = (String) ((RadioButton) findViewById(checkedId)).getText();
                                        shippingMethodCode = (String) findViewById(checkedId).getTag();
                                    }
                                });
                            }
                        }

                        // The comment box and continue button go below all providers.
                        Button continueButton = new Button(this);
                        continueButton.setText(getResources().getString(R.string.continue1));
                        continueButton.setTextColor(Color.WHITE);
                        continueButton.setLayoutParams(param);
                        shippingMethodLayout.addView(commentInput);
                        shippingMethodLayout.addView(continueButton);

                        continueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String comment = commentInput.getText().toString();
                                // Without a chosen method, only an alert appears. With one,
                                // function paymentMethod is sent with the method code and the
                                // comment, or with the fixed text "good" when the comment is
                                // empty.
                                if (!shippingMethodCode.equalsIgnoreCase("")) {
                                    if (!comment.equals("")) {
                                        progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        JSONObject call3 = new JSONObject();
                                        try {
                                            call3.put("function", "paymentMethod");
                                            call3.put("shipping_method", shippingMethodCode);
                                            call3.put("comment", comment);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call3.toString());
                                    } else {
                                        progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        JSONObject call3 = new JSONObject();
                                        try {
                                            call3.put("function", "paymentMethod");
                                            call3.put("shipping_method", shippingMethodCode);
                                            call3.put("comment", "good");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call3.toString());
                                    }
                                } else {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(Checkout.this);
                                    dialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setMessage(getResources().getString(R.string.alert_sipping_method))
                                            .show();
                                }
                            }
                        });
                    } else {
                        // No usable method: the server's error_warning or a local message is
                        // shown, and continue only opens an alert, so checkout cannot move on from
                        // here.
                        TextView noShippingMethodText = new TextView(this);
                        if (lastResponseJson.getJSONObject("shippingMethods").has("error_warning")) {
                            noShippingMethodText.setText(lastResponseJson.getJSONObject("shippingMethods").getString("error_warning"));
                        } else {
                            noShippingMethodText.setText(getResources().getString(R.string.msg_sipping_method));
                        }

                        noShippingMethodText.setTypeface(null, Typeface.BOLD);
                        noShippingMethodText.setPadding(5, 5, 5, 10);
                        shippingMethodLayout.addView(noShippingMethodText);
                        shippingMethodLayout.addView(createDivider("#EEEEEE"));

                        Button continueButton = new Button(this);
                        continueButton.setText(getResources().getString(R.string.continue1));
                        continueButton.setTextColor(Color.WHITE);
                        continueButton.setLayoutParams(param);
                        shippingMethodLayout.addView(continueButton);

                        continueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(Checkout.this);
                                dialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setMessage(getResources().getString(R.string.alert_no_shipping_method_available))
                                        .show();
                            }
                        });
                    }
                }
            }

            //Check for PaymentMethods Request
            if (responseJson.has("paymentMethods")) {

                // Payment method step, which does not test hasErrors. An error together with a
                // redirect sends the user back to the cart and finishes this activity.
                if (responseJson.getJSONObject("paymentMethods").has("error") &&
                        responseJson.getJSONObject("paymentMethods").has("redirect")) {
                    Intent mIntent = new Intent(Checkout.this, Cart.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(mIntent);
                    finish();
                }
                // When shipping_required is false, billing closes and becomes editable; otherwise
                // the shipping-method section is closed and made editable instead.
                if (!responseJson.getBoolean("shipping_required")) {
                    billingLayout.setVisibility(View.GONE);
                    findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.shippingMethod).setVisibility(View.GONE);
                    findViewById(R.id.shippingMethodHoriLayout).setClickable(true);
                    findViewById(R.id.shippingMethodEdit).setVisibility(View.VISIBLE);
                }
                // Same login transition as in the shipping-method step.
                if (!isLoggedIn && !responseJson.getString("logged").equalsIgnoreCase("null")) {
                    SharedPreferences.Editor prefsEditor = customerPrefs.edit();
                    prefsEditor.putBoolean("isLoggedIn", true);
                    prefsEditor.putString("customerId", responseJson.getString("logged"));
                    prefsEditor.putString("cartItems", responseJson.getString("cartCount"));
                    prefsEditor.putString("customerEmail", customerEmail);
                    prefsEditor.putString("customerName", customerFirstName + " " + customerLastName);
                    prefsEditor.apply();
                    isLoggedIn = customerPrefs.getBoolean("isLoggedIn", false);
                    isGuest = false;
                    isRegistering = false;
                    billingAddressChoice = R.id.existingAddress;
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    Spinner billingAddressSpinner = (Spinner) findViewById(R.id.billingAddress);
                    billingAddressSpinner.setVisibility(View.VISIBLE);
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                    findViewById(R.id.radioGroupForShip).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.GONE);
                    setupShippingFormFields();
                    if (isLoggedIn) {
                        billingAddressView = getLayoutInflater().inflate(R.layout.activity_new_address, null);
                    } else {
                        billingAddressView = getLayoutInflater().inflate(R.layout.checkout_account_form, null);
                    }
                    billingNewAddressLayout.removeAllViews();
                    billingNewAddressLayout.addView(billingAddressView);
                    populateBillingAddresses();
                    setupBillingFormFields();
                }

                findViewById(R.id.paymentInfo).setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                // Kept as lastResponseJson because the terms dialog later reads text_agree_info
                // and agree from it.
                lastResponseJson = responseJson;
                findViewById(R.id.billingInfoHoriLayout).setClickable(true);
                LinearLayout paymentInfoLayout = (LinearLayout) findViewById(R.id.paymentInfo);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(0, 14, 0, 5);
                // A non-empty error_warning shows only a red message, with no methods, no terms
                // box and no continue button.
                if (lastResponseJson.getJSONObject("paymentMethods").has("error_warning") &&
                        !lastResponseJson.getJSONObject("paymentMethods").getString
                                ("error_warning").equalsIgnoreCase("")) {
                    TextView paymentMethodText = new TextView(this);
                    paymentMethodText.setLayoutParams(param);
                    paymentMethodText.setText(lastResponseJson.getJSONObject("paymentMethods").getString("error_warning"));
                    paymentMethodText.setTextColor(Color.RED);
                    paymentInfoLayout.addView(paymentMethodText);
                } else {

                    if (lastResponseJson.getJSONObject("paymentMethods").has("payment_methods")) {
                        paymentMethodGroup = new RadioGroup(this);
                        paymentMethodGroup.setLayoutParams(param);
                        paymentInfoLayout.addView(paymentMethodGroup);
                        termsCheckBox = new CheckBox(this);
                        commentInput = new EditText(this);
                        commentInput.setHint(getString(R.string.comment));
                        walletCheckBox = new CheckBox(this);
                        // The wallet box is added at the top only when wk_wallet_system_status is
                        // true.
                        if (lastResponseJson.getJSONObject("paymentMethods").has("wk_wallet_system_status")
                                && lastResponseJson.getJSONObject("paymentMethods").getBoolean("wk_wallet_system_status")) {
                            walletCheckBox.setText(lastResponseJson.getJSONObject("paymentMethods").getString("text_use_wallet"));
                            walletCheckBox.setTag("wallet");
                            walletCheckBox.setTextColor(Color.BLACK);
                            paymentInfoLayout.addView(walletCheckBox, 0);
                        }
                        // The clickable span runs from the first "T" to the first "s" of the terms
                        // text, inclusive. For "Accept Terms" that is indexes 7 to 12, the word
                        // Terms. If either letter is missing, or the first "s" comes before the
                        // "T", setSpan throws and this method's catch stops the build.
                        String termAndCondition = getString(R.string.checkout_terms_condition);
                        int firstIndex = termAndCondition.indexOf("T");
                        int lastIndex = termAndCondition.indexOf("s");
                        // LinkMovementMethod routes taps to the ClickableSpan.
                        termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
                        termsCheckBox.setText(getResources().getString(R.string.checkout_terms_condition), TextView.BufferType.SPANNABLE);
                        Spannable termsText = (Spannable) termsCheckBox.getText();
                        termsText.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Shows text_agree_info from lastResponseJson's payment section as
                                // HTML, titled with that section's agree text.
                                try {
                                    String agreeInfo = lastResponseJson.getJSONObject("paymentMethods").getString("text_agree_info");
                                    AlertDialog.Builder termsDialog = new AlertDialog.Builder(Checkout.this);
                                    termsDialog.setTitle(lastResponseJson.getJSONObject("paymentMethods").getString("agree"))
                                            .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setMessage(Html.fromHtml(agreeInfo))
                                            .show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, firstIndex, lastIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        termsCheckBox.setTextSize(12);
                        termsCheckBox.setLayoutDirection(Gravity.END);
                        // Toggling the wallet posts useWallet with isWallet, and useWalletResponse
                        // rebuilds the methods from the reply.
                        walletCheckBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    JSONObject call4 = new JSONObject();
                                    if (walletCheckBox.isChecked()) {
                                        call4.put("isWallet", true);
                                    } else {
                                        call4.put("isWallet", false);
                                    }
                                    Log.d("paymentExample", "onClick: ------->" + call4);
                                    progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "useWallet", call4.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Adds one radio per key of payment_methods, tagged with the method code,
                        // so the listener below can turn the checked id into paymentMethodCode.
                        JSONObject paymentMethods = lastResponseJson.getJSONObject("paymentMethods").getJSONObject("payment_methods");
                        for (int j = 0; j < paymentMethods.length(); j++) {
                            JSONObject paymentMethod = paymentMethods.getJSONObject(paymentMethods.names().getString(j));
                            RadioButton paymentMethodRadioButton = new RadioButton(this);
                            paymentMethodGroup.addView(paymentMethodRadioButton);
                            paymentMethodRadioButton.setTextColor(Color.BLACK);
                            paymentMethodRadioButton.setText(Html.fromHtml(paymentMethod.getString("title")));
                            paymentMethodRadioButton.setTag(paymentMethod.getString("code"));
                        }

                        // findViewById looks up the checked button among the activity's views,
                        // which include this group.
                        paymentMethodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                try {
                                    paymentMethodCode = (String) findViewById(checkedId).getTag();
                                    paymentMethodTitle = ((RadioButton) findViewById(checkedId)).getText().toString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // The comment, terms box and continue button are added below the group, in
                        // that order.
                        paymentContinueButton = new Button(this);
                        paymentContinueButton.setText(getResources().getString(R.string.continue1));
                        paymentContinueButton.setTextColor(Color.WHITE);
                        paymentContinueButton.setLayoutParams(param);
                        paymentInfoLayout.addView(commentInput);
                        paymentInfoLayout.addView(termsCheckBox);
                        paymentInfoLayout.addView(paymentContinueButton);

                        paymentContinueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The terms box must be ticked and a method chosen. Function
                                // confirm is then posted with the method code, the comment, the
                                // wallet flag and agree "1", and the reply brings the continue
                                // section.
                                if (termsCheckBox.isChecked()) {
                                    if (paymentMethodGroup.getCheckedRadioButtonId() != -1) {
                                        progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        JSONObject call4 = new JSONObject();
                                        try {
                                            call4.put("function", "confirm");
                                            if (paymentMethodGroup.getCheckedRadioButtonId() == -1) {
                                                Log.d("paymentExample", "RadioGroup not selected-----------> ");
                                                call4.put("payment_method", "");
                                            } else {
                                                call4.put("payment_method", paymentMethodCode);
                                                Log.d("paymentExample", "RadioGroup not selected-----------> issue " + paymentMethodCode);
                                            }
                                            call4.put("comment", commentInput.getText().toString());
                                            if (walletCheckBox.isChecked()) {
                                                call4.put("wallet", true);
                                            } else {
                                                call4.put("wallet", false);
                                            }
                                            call4.put("agree", "1");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call4.toString());
                                    } else {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(Checkout.this);
                                        dialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setMessage(R.string.please_specify_payment_method)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(Checkout.this, getString(R.string.please_select_terms_conditions), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }

            // Reply to confirm: payment closes, the review opens and payment editing is enabled.
            if (responseJson.has("continue")) {
                progressDialog.dismiss();
                findViewById(R.id.paymentInfo).setVisibility(View.GONE);
                findViewById(R.id.orderReviewMethod).setVisibility(View.VISIBLE);
                findViewById(R.id.paymentInfoHoriLayout).setClickable(true);
                findViewById(R.id.paymentMethodEdit).setVisibility(View.VISIBLE);

                // Kept as orderReviewJson; the review, the web payment screen and PayPal read its
                // continue section.
                orderReviewJson = responseJson;
                buildOrderReview();
            }

            // Reached only when nothing above threw: the container is shown and the main progress
            // bar hidden.
            containerLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.main_progress_bar).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to validate the billing form
     */
    public void saveData() {
        // Turns on scrolling for this pass. Checks run in field order, so the first failure is the
        // one focused.
        scrollToError = true;
        billingCompany = ((EditText) billingAddressView.findViewById(R.id.addBookCompanyValue)).getText().toString().trim();
        EditText streetField = ((EditText) billingAddressView.findViewById(R.id.addBookStreetAddValue));
        billingStreet = streetField.getText().toString().trim();
        billingStreet2 = ((EditText) billingAddressView.findViewById(R.id.addBookStreetAddSecondValue)).getText().toString().trim();
        EditText cityField = ((EditText) billingAddressView.findViewById(R.id.addBookCityValue));
        city = cityField.getText().toString().trim();
        EditText zipField = ((EditText) billingAddressView.findViewById(R.id.addBookZipValue));
        zip = zipField.getText().toString().trim();
        stateName = null;
        formValid = true;
        stateName = billingZoneId;
        // Not logged in: the account form's name, e-mail and telephone are validated, plus the
        // terms and password fields for a registration.
        if (!isLoggedIn) {
            EditText emailField = ((EditText) billingAddressView.findViewById(R.id.email_address));
            customerEmail = emailField.getText().toString().trim();
            EditText firstNameField = ((EditText) billingAddressView.findViewById(R.id.firstname));
            customerFirstName = firstNameField.getText().toString().trim();
            EditText lastNameField = ((EditText) billingAddressView.findViewById(R.id.lastname));
            customerLastName = lastNameField.getText().toString().trim();
            // matches("") is true only for an empty string, so a name of only spaces counts as
            // missing after trim.
            if (customerFirstName.matches("")) {
                firstNameField.setError(getResources().getString(R.string.fname_is_required));
                scrollToView(findViewById(R.id.checkoutScroll), firstNameField);
                formValid = false;
            }
            if (customerLastName.matches("")) {
                lastNameField.setError(getResources().getString(R.string.lname_is_required));
                scrollToView(findViewById(R.id.checkoutScroll), lastNameField);
                formValid = false;
            } else {
                lastNameField.setError(null);
            }
            // The e-mail must match CreateAccountActivity.EMAIL_PATTERN.
            if (!CreateAccountActivity.EMAIL_PATTERN.matcher(customerEmail).matches()) {
                emailField.setError(getResources().getString(R.string.enter_valid_email));
                scrollToView(findViewById(R.id.checkoutScroll), emailField);
                formValid = false;
            }
            EditText telephoneField = ((EditText) billingAddressView.findViewById(R.id.telephone));
            telephone = telephoneField.getText().toString().trim();
            // The trimmed telephone must be exactly 10 characters: "5550100123" passes, and
            // "555-010-0123", with 12, fails.
            if (telephone.length() < 10 || telephone.length() > 10) {
                telephoneField.setError(getString(R.string.number_error));
                scrollToView(findViewById(R.id.checkoutScroll), telephoneField);
                formValid = false;
            }

            fax = ((EditText) billingAddressView.findViewById(R.id.fax)).getText().toString().trim();
            if (isRegistering) {
                // For a registration the tAndC box must be ticked; failing that shows a toast
                // instead of a field error.
                if (!((CheckBox) billingAddressView.findViewById(R.id.tAndC)).isChecked()) {
                    formValid = false;
                    Toast.makeText(getApplicationContext(), R.string.agree_policy, Toast.LENGTH_SHORT).show();
                }
                EditText passwordField = ((EditText) billingAddressView.findViewById(R.id.password));
                String password = passwordField.getText().toString().trim();
                EditText confirmField = ((EditText) billingAddressView.findViewById(R.id.confirmation));
                String confirmation = confirmField.getText().toString().trim();
                if (password.matches("")) {
                    passwordField.setError(passwordField.getHint() + getResources().getString(R.string.is_require_text));
                    scrollToView(findViewById(R.id.checkoutScroll), passwordField);
                    formValid = false;
                } else {
                    passwordValid = true;
                }
                // A password under 4 characters also fails; for an empty password, this message
                // replaces the required one set just above.
                if (password.length() < 4) {
                    passwordField.setError(passwordField.getHint() + getResources().getString(R.string.alert_password_length));
                    scrollToView(findViewById(R.id.checkoutScroll), passwordField);
                    formValid = false;
                }
                if (confirmation.matches("")) {
                    confirmField.setError(confirmField.getHint() + getResources().getString(R.string.is_require_text));
                    scrollToView(findViewById(R.id.checkoutScroll), confirmField);
                    formValid = false;
                } else {
                    confirmValid = true;
                }
                // The two passwords are compared exactly after trim, case included, and a mismatch
                // is reported on the confirmation field.
                if (passwordValid && confirmValid && !password.equals(confirmation)) {
                    confirmField.setError(getResources().getString(R.string.password_shud_match));
                    scrollToView(findViewById(R.id.checkoutScroll), confirmField);
                    formValid = false;
                }
            }
        } else {
            // Logged in: only the address-book name fields are read.
            EditText firstNameField = ((EditText) billingAddressView.findViewById(R.id.addBookfirstnameValue));
            customerFirstName = firstNameField.getText().toString().trim();
            EditText lastNameField = ((EditText) billingAddressView.findViewById(R.id.addBooklastnameValue));
            customerLastName = lastNameField.getText().toString().trim();
            if (customerFirstName.matches("")) {
                firstNameField.setError(getResources().getString(R.string.fname_is_required));
                scrollToView(findViewById(R.id.checkoutScroll), firstNameField);
                formValid = false;
            }
            if (customerLastName.matches("")) {
                lastNameField.setError(getResources().getString(R.string.lname_is_required));
                scrollToView(findViewById(R.id.checkoutScroll), lastNameField);
                formValid = false;
            } else {
                lastNameField.setError(null);
            }
        }
        // Street, city and zip are required in every case; the second street line and the company
        // may be empty.
        if (billingStreet.matches("")) {
            streetField.setError(getResources().getString(R.string.street_address_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), streetField);
            formValid = false;
        } else {
            streetField.setError(null);
        }
        if (city.matches("")) {
            cityField.setError(getResources().getString(R.string.city_address_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), cityField);
            formValid = false;
        } else {
            cityField.setError(null);
        }
        if (zip.matches("")) {
            zipField.setError(getResources().getString(R.string.zip_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), zipField);
            formValid = false;
        } else {
            zipField.setError(null);
        }
        // getSelectedItem is null on a spinner with no items, and toString would then throw.
        countryName = ((Spinner) billingAddressView.findViewById(R.id.countrySpinner)).getSelectedItem().toString();
        // stateName ends up as the shown state name, or "None", and is used only in the review
        // text; the zone id sent is billingZoneId from the state listener.
        stateName = ((Spinner) billingAddressView.findViewById(R.id.statesSpinner)).getSelectedItem().toString();
        // On success the review text is built. With first name A, last name B, company C, streets
        // "1 Road" and "Flat 2", city Town, state North, zip 123 and country Land, it reads "A B,
        // C", then "1 Road", then "Flat 2 Town North ,123 Land", on three lines.
        if (formValid) {
            if (billingCompany == null) {
                billingAddressText = customerFirstName + " " + customerLastName + ", " + "\n" + billingStreet + "\n" +
                        billingStreet2 + " " + city + " " + stateName + " ," + zip + " " + countryName;
            } else if (billingStreet2 == null) {
                billingAddressText = customerFirstName + " " + customerLastName + ", " + billingCompany + "\n" +
                        billingStreet + "\n " + city + " " + stateName + " ," + zip + " " + countryName;
            } else if (countryName == null) {
                billingAddressText = customerFirstName + " " + customerLastName + ", " + billingCompany + "\n" +
                        billingStreet + "\n" + billingStreet2 + " " + city + " " + stateName + " ," + zip;
            } else {
                billingAddressText = customerFirstName + " " + customerLastName + ", " + billingCompany + "\n" +
                        billingStreet + "\n" + billingStreet2 + " " + city + " " + stateName + " ," + zip + " " + countryName;
            }
        }
    }

    /**
     * This method is used to validate the shipping form
     */
    public void validateShippingForm() {
        // Applies the same rules as the address part of saveData, to the shipping form; there are
        // no account fields.
        scrollToError = true;
        EditText firstNameField = (EditText) shippingAddressView.findViewById(R.id.addBookfirstnameValue);
        shippingFirstName = firstNameField.getText().toString().trim();
        EditText lastNameField = (EditText) shippingAddressView.findViewById(R.id.addBooklastnameValue);
        shippingLastName = lastNameField.getText().toString().trim();
        shippingCompany = ((EditText) shippingAddressView.findViewById(R.id.addBookCompanyValue)).getText().toString().trim();
        EditText streetField = (EditText) shippingAddressView.findViewById(R.id.addBookStreetAddValue);
        shippingStreet = streetField.getText().toString().trim();
        shippingStreet2 = ((EditText) shippingAddressView.findViewById(R.id.addBookStreetAddSecondValue)).getText().toString().trim();
        EditText cityField = (EditText) shippingAddressView.findViewById(R.id.addBookCityValue);
        shippingCity = cityField.getText().toString().trim();
        EditText zipField = (EditText) shippingAddressView.findViewById(R.id.addBookZipValue);
        shippingZip = zipField.getText().toString().trim();
        shippingZoneId = null;
        formValid = true;
        // The zone id comes from the state spinner's selectedZoneId.
        shippingZoneId = selectedZoneId;
        if (shippingFirstName.matches("")) {
            firstNameField.setError(getResources().getString(R.string.fname_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), firstNameField);
            formValid = false;
        }
        if (shippingLastName.matches("")) {
            lastNameField.setError(getResources().getString(R.string.lname_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), lastNameField);
            formValid = false;
        } else {
            lastNameField.setError(null);
        }
        if (shippingStreet.matches("")) {
            streetField.setError(getResources().getString(R.string.street_address_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), streetField);
            formValid = false;
        } else {
            streetField.setError(null);
        }
        if (shippingCity.matches("")) {
            cityField.setError(getResources().getString(R.string.city_address_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), cityField);
            formValid = false;
        } else {
            cityField.setError(null);
        }
        if (shippingZip.matches("")) {
            zipField.setError(getResources().getString(R.string.zip_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), zipField);
            formValid = false;
        } else {
            zipField.setError(null);
        }
        shippingCountryName = ((Spinner) shippingAddressView.findViewById(R.id.countrySpinner)).getSelectedItem().toString();
        shippingStateName = ((Spinner) shippingAddressView.findViewById(R.id.statesSpinner)).getSelectedItem().toString();
        // On success shippingAddressText is built in the same three-line layout as
        // billingAddressText, for the review.
        if (formValid) {
            if (shippingCompany == null) {
                shippingAddressText = shippingFirstName + " " + shippingLastName + ", \n" + shippingStreet + "\n" +
                        shippingStreet2 + " " + shippingCity + " " + shippingStateName + " ," + shippingZip + " " + shippingCountryName;
            } else if (shippingStreet2 == null) {
                shippingAddressText = shippingFirstName + " " + shippingLastName + ", " + shippingCompany + "\n" +
                        shippingStreet + "\n " + shippingCity + " " + shippingStateName + " ," + shippingZip + " " + shippingCountryName;
            } else if (shippingCountryName == null) {
                shippingAddressText = shippingFirstName + " " + shippingLastName + ", " + shippingCompany + "\n" +
                        shippingStreet + "\n" + shippingStreet2 + " " + shippingCity + " " + shippingStateName + " ," + shippingZip;
            } else {
                shippingAddressText = shippingFirstName + " " + shippingLastName + ", " + shippingCompany + "\n" +
                        shippingStreet + "\n" + shippingStreet2 + " " + shippingCity + " " + shippingStateName + " ," + shippingZip + " " + shippingCountryName;
            }
        }
    }

    /**
     * This method is used to log in the user from the checkout screen
     */
    public void loginPost(View view) {
        // Reads the returning-customer fields of the activity layout, not those of an address
        // form.
        EditText userName = (EditText) findViewById(R.id.username);
        String email = userName.getText().toString().trim();
        EditText password = (EditText) findViewById(R.id.password);
        String passwordText = password.getText().toString().trim();
        Boolean valid = true;
        if (email.matches("")) {
            userName.setError(userName.getHint() + getResources().getString(R.string.is_require_text));
            valid = false;
        }
        if (passwordText.matches("")) {
            password.setError(password.getHint() + getResources().getString(R.string.is_require_text));
            valid = false;
        }
        // A password under 4 characters fails; for an empty password, this message replaces the
        // required one.
        if (passwordText.length() < 4) {
            password.setError(password.getHint() + getResources().getString(R.string.alert_password_length));
            valid = false;
        }
        if (!CreateAccountActivity.EMAIL_PATTERN.matcher(email).matches()) {
            userName.setError(getResources().getString(R.string.enter_valid_email));
            valid = false;
        }
        // Only a valid pair is sent to the checkout endpoint, with function login.
        if (valid) {
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
            progressDialog.setCanceledOnTouchOutside(false);
            JSONObject loginCall = new JSONObject();
            try {
                loginCall.put("email", email);
                loginCall.put("password", passwordText);
                loginCall.put("function", "login");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", loginCall.toString());
        }
    }

    /**
     * Sets up the billing address form and its country and state spinners
     */
    void setupBillingFormFields() {
        // customerName prefills the names in the logged-in form.
        String customerName = getSharedPreferences("customerData", Context.MODE_PRIVATE).getString("customerName", "");
        billingStateSpinner = (Spinner) billingAddressView.findViewById(R.id.statesSpinner);
        billingAddressView.findViewById(R.id.progress).setVisibility(View.GONE);
        billingAddressView.findViewById(R.id.appbar).setVisibility(View.GONE);
        // A guest sees no registration, subscription, group or password fields, and the choice is
        // set to the new-address form.
        if (isGuest) {
            billingAddressChoice = R.id.newAddress;
            billingAddressView.findViewById(R.id.register).setVisibility(View.GONE);
            billingAddressView.findViewById(R.id.registerHeading).setVisibility(View.GONE);
            billingAddressView.findViewById(R.id.is_subscribed).setVisibility(View.GONE);
            billingAddressView.findViewById(R.id.customer_group).setVisibility(View.GONE);
            billingAddressView.findViewById(R.id.group_id).setVisibility(View.GONE);
            billingAddressView.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
            try {
                // When shipping is required, the tAndC checkbox is relabelled with the guest
                // shipping text, and onCreate reads its checked state as "ship to this address".
                // Otherwise it is hidden.
                if (responseJson.getBoolean("shipping_required")) {
                    ((TextView) billingAddressView.findViewById(R.id.tAndC)).setText(responseJson.getJSONObject("guest").getString("entry_shipping"));
                } else {
                    billingAddressView.findViewById(R.id.tAndC).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isRegistering) {
            // A registering customer gets the register button hidden and, when shipping is
            // required, the same-address box shown.
            billingAddressView.findViewById(R.id.register).setVisibility(View.GONE);
            try {
                if (responseJson.getBoolean("shipping_required")) {
                    billingAddressView.findViewById(R.id.sameBillingAndDelivery).setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            billingAddressChoice = R.id.newAddress;
        } else {
            // A logged-in customer's form hides the default-address option and button1 and
            // prefills the name, split at the first space.
            billingAddressView.findViewById(R.id.defaultAddress).setVisibility(View.GONE);
            billingAddressView.findViewById(R.id.defaultAddressTitle).setVisibility(View.GONE);
            if (customerName.contains(" ")) {
                String[] nameParts = customerName.split(" ", 2);
                ((EditText) billingAddressView.findViewById(R.id.addBookfirstnameValue)).setText(nameParts[0]);
                ((EditText) billingAddressView.findViewById(R.id.addBooklastnameValue)).setText(nameParts[1]);
            } else {
                ((EditText) billingAddressView.findViewById(R.id.addBookfirstnameValue)).setText(customerName);
            }
            billingAddressView.findViewById(R.id.button1).setVisibility(View.GONE);
        }
        // Countries come from the first section present: shippingAddress, then guest or register
        // by flag, then paymentAddress. After a shippingAddress reply, the billing form therefore
        // takes the shipping section's countries.
        try {
            if (responseJson.has("shippingAddress")) {
                addressJson = responseJson.getJSONObject("shippingAddress");
            } else if (isGuest) {
                addressJson = responseJson.getJSONObject("guest");
            } else if (isRegistering) {
                addressJson = responseJson.getJSONObject("register");
            } else {
                addressJson = responseJson.getJSONObject("paymentAddress");
            }
            JSONArray countryArray = addressJson.getJSONArray("countryData");
            String[] countryNames = new String[countryArray.length()];
            for (int i = 0; i < countryArray.length(); i++) {
                countryNames[i] = countryArray.getJSONObject(i).getString("name");
            }
            Spinner countrySpinner = (Spinner) billingAddressView.findViewById(R.id.countrySpinner);
            ArrayAdapter countryAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    countryNames);

            countrySpinner.setAdapter(countryAdapter);
            // countryIndex is shared with the shipping form, so a guest's shipping country also
            // preselects the billing country.
            countrySpinner.setSelection(countryIndex);
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        JSONObject countryObject = addressJson.getJSONArray("countryData").getJSONObject(position);
                        // billingCountryId is stored when the country is chosen, and the state
                        // listener stores billingZoneId.
                        billingCountryId = countryObject.getString("country_id");
                        if (countryObject.getJSONArray("zone").length() != 0) {
                            JSONArray zoneArray = countryObject.getJSONArray("zone");
                            String[] zoneNames = new String[zoneArray.length()];
                            for (int k = 0; k < zoneArray.length(); k++) {
                                zoneNames[k] = zoneArray.getJSONObject(k).getString("name");
                                // Here only a zone whose name matches adminArea from the last
                                // location fix is preselected.
                                if (zoneNames[k].equalsIgnoreCase(adminArea)) {
                                    zoneIndex = k;
                                }
                            }
                            billingStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int zonePosition, long id) {
                                    try {
                                        billingZoneId = addressJson.getJSONArray
                                                ("countryData").getJSONObject(position).getJSONArray("zone").getJSONObject
                                                (zonePosition).getString("zone_id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    Log.d("jsonErrorStates", "Inside state dropDown");
                                }
                            });
                            ArrayAdapter stateAdapter = new ArrayAdapter<>(Checkout.this,
                                    android.R.layout.simple_spinner_dropdown_item, zoneNames);


                            billingStateSpinner.setAdapter(stateAdapter);
                            billingStateSpinner.setSelection(zoneIndex);
                            // Reset so the next country starts at its first state.
                            zoneIndex = 0;
                        } else {
                            String[] emptyStateArray = {"None"};
                            ArrayAdapter stateAdapter = new ArrayAdapter<>(Checkout.this,
                                    android.R.layout.simple_spinner_dropdown_item, emptyStateArray);
                            billingStateSpinner.setAdapter(stateAdapter);
                            // A country with no zones sends zone_id "0".
                            billingZoneId = "0";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("jsonErrorCountry", "Inside dropDown" + e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Error", "Inside dropDown" + e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //Do Nothing
                }
            });

        } catch (Exception e) {
            // A missing section or countryData leaves the spinners as they were.
            e.printStackTrace();
        }
    }

    /**
     * Fills the billing address spinner with the customer's addresses
     */
    private void populateBillingAddresses() {
        // Rebuilds the billing spinner from the reply's addresses and adds the billing form below
        // it.
        int defaultIndex = 0;
        final Spinner billingAddress = (Spinner) findViewById(R.id.billingAddress);
        addressLabels = new ArrayList<>();
        addressIds = new ArrayList<>();
        billingLayout.setVisibility(View.VISIBLE);
        try {
            JSONObject array;
            // Addresses come from paymentAddress, else from guestShipping, else from
            // shippingAddress.
            if (responseJson.has("paymentAddress")) {
                array = responseJson.getJSONObject("paymentAddress");
            } else if (responseJson.has("guestShipping")) {
                array = responseJson.getJSONObject("guestShipping");
            } else {
                array = responseJson.getJSONObject("shippingAddress");
            }
            // A section without addresses throws, and the catch skips the spinner, the form and
            // its setup.
            int length = array.getJSONArray("addresses").length();
            if (addressLabels.size() == 0) {
                for (int j = 0; j < length; j++) {
                    addressLabels.add(array.getJSONArray("addresses").getJSONObject(j).getString("formatted"));
                    addressIds.add(array.getJSONArray("addresses").getJSONObject(j).getString("address_id"));
                    // defaultIndex is the position of the address whose id equals the section's
                    // address_id, or 0 when none matches.
                    if (array.getString("address_id").equalsIgnoreCase(array.getJSONArray("addresses").getJSONObject(j).getString("address_id"))) {
                        defaultIndex = j;
                    }
                }
            }
            billingAddress.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, addressLabels));
            billingAddress.setSelection(defaultIndex);
            billingAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The new_address entry sets up and shows the form. Any other entry hides the
                    // form, keeps its label for the review and marks the form valid.
                    if (addressIds.get(i).equalsIgnoreCase(getResources().getString(R.string.new_address))) {
                        setupBillingFormFields();
                        billingAddressIdSelected = addressIds.get(i);
                        billingNewAddressLayout.setVisibility(View.VISIBLE);
                    } else {
                        billingNewAddressLayout.setVisibility(View.GONE);
                        billingAddressIdSelected = addressIds.get(i);
                        formValid = true;
                        billingAddressText = addressLabels.get(i);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Adds the current billingAddressView, then marks its country label and fills its
            // spinners.
            billingNewAddressLayout.addView(billingAddressView);

            markCountryRequired();
            setupBillingFormFields();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // After super's handling, the cart opens with CLEAR_TOP and SINGLE_TOP, which reuses a
        // cart instance already on the stack.
        super.onBackPressed();
        Intent intent = new Intent(this, Cart.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public void getYourLocation(View view) {

        // Without fine or coarse permission, both are requested under code 1 and
        // onRequestPermissionsResult continues the setup; otherwise updates start at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Checkout.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.d("TAG", "onCreate: No GPS");
                showGpsDisabledDialog();
            }
            Log.d("TAG", "onCreate: ");
            // Asks for network fixes at least 10 m apart; the first one that geocodes stops the
            // updates in onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 10.0F, Checkout.this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        View parentView = null;
        try {
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            // Fetches at most one address. getFromLocation throws IOException on a network or
            // other I/O problem; the exception is caught below, before removeUpdates is reached.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // One fix is enough: later ones would overwrite what the user has typed since.
            locationManager.removeUpdates(this);
            // No address found: nothing is filled and the fetch button stays enabled.
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            String addressLine1 = addresses.get(0).getAddressLine(0);
            String addressLine2 = addresses.get(0).getAddressLine(1);
            String city = addresses.get(0).getLocality();
            String zip = addresses.get(0).getPostalCode();
            adminArea = addresses.get(0).getAdminArea();
            countryName = addresses.get(0).getCountryName();
            // The billing form is filled while the billing section is visible; otherwise the
            // shipping form is filled.
            if (findViewById(R.id.billingInfo).getVisibility() == View.VISIBLE) {
                parentView = billingAddressView;
            } else {
                parentView = shippingAddressView;
            }

            TextView streetField = (TextView) parentView.findViewById(R.id.addBookStreetAddValue);
            TextView street2Field = (TextView) parentView.findViewById(R.id.addBookStreetAddSecondValue);
            TextView cityField = (TextView) parentView.findViewById(R.id.addBookCityValue);
            TextView zipField = (TextView) parentView.findViewById(R.id.addBookZipValue);

            // Fills the street, second line, city and zip, replacing whatever the user typed.
            streetField.setText(addressLine1);
            street2Field.setText(addressLine2);
            cityField.setText(city);
            zipField.setText(zip);

            Spinner countrySpinner = (Spinner) parentView.findViewById(R.id.countrySpinner);
            // Selects the country whose name matches, ignoring case, and the last match wins. The
            // country listener then rebuilds the states and preselects the one whose name matches
            // adminArea.
            for (int j = 0; j < countrySpinner.getAdapter().getCount(); j++) {
                if (countrySpinner.getAdapter().getItem(j).toString().equalsIgnoreCase(countryName)) {
                    countrySpinner.setSelection(j);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // After a successful fill, the fetch button is disabled and greyed, so it works once per
        // form view.
        if (parentView != null) {
            parentView.findViewById(R.id.fetch_address_button).setEnabled(false);
            ((Button) parentView.findViewById(R.id.fetch_address_button)).setTextColor(getResources().getColor(android.R.color.darker_gray));
            parentView.findViewById(R.id.fetch_address_button).setBackgroundResource(R.drawable.accent_btn);
        }
    }

    /**
     * The LocationListener callbacks below have nothing to do on this screen.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void checkConnection() {
        // internetAvailable is true only when an active network exists and is both connected and
        // available; with no active network it is false.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        internetAvailable = mNetworkInfo != null && mNetworkInfo.isConnected() && mNetworkInfo.isAvailable();
    }

    /**
     * Builds a 1 px tall, full-width line with 20 px of margin above and below and 4 px at the
     * sides. parseColor throws on a string it cannot read.
     */
    public View createDivider(String color) {
        View dividerView = new View(this);
        dividerView.setBackgroundColor(Color.parseColor(color));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerParams.setMargins(4, 20, 4, 20);
        dividerView.setLayoutParams(dividerParams);
        return dividerView;
    }

    /**
     * Opens the page in an app that handles ACTION_VIEW; with none installed, startActivity throws
     * ActivityNotFoundException.
     */
    public void stripeUrl(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://stripe.com/docs/testing")));
    }

    /**
     * This method is used to fetch the responseJson the server build order Review Json and Build order review section
     */
    private void buildOrderReview() {
        // i counts the totals rows in the while loop below.
        int i = 0;
        // Views are appended; the edit methods are what empty this layout and orderPlaceButton
        // between reviews.
        LinearLayout orderReview = (LinearLayout) findViewById(R.id.orderReviewMethod);
        orderReview.setBackgroundResource(R.drawable.border);
        orderReview.setPadding(10, 10, 10, 10);

        TextView heading = new TextView(this);
        heading.setText(getResources().getString(R.string.billing_address));
        heading.setTextSize(16);
        heading.setTypeface(null, Typeface.BOLD);
        orderReview.addView(heading);

        TextView text = new TextView(this);
        // billingAddressText comes from saveData or from the chosen spinner label.
        text.setText(billingAddressText);
        text.setTypeface(null, Typeface.ITALIC);
        text.setPadding(10, 5, 0, 5);
        orderReview.addView(text);
        orderReview.addView(createDivider("#636363"));
        try {
            // Reading continue throws when the reply lacks it. The catch then skips the rest of
            // this block, including the shipping rows, while the payment and product parts below
            // still run.
            if (responseJson.getJSONObject("continue").has("pp_express")) {
                Log.d("pp_express", "" + responseJson.getJSONObject("continue").getString("pp_express"));
            }
            if (responseJson.getJSONObject("continue").has("order_id")) {
                Log.d("order_id", "" + responseJson.getJSONObject("continue").getString("order_id"));
                orderId = responseJson.getJSONObject("continue").getString("order_id");
            }
            if (responseJson.getJSONObject("continue").has("paypal_data")) {
                Log.d("paypal_data", "" + responseJson.getJSONObject("continue").getString("paypal_data"));
            }
            if (responseJson.getJSONObject("continue").has("paytm")) {
                Log.d("paytm_data", "" + responseJson.getJSONObject("continue").getString("paytm"));
            }
            // The order id above and the currency are stored for the PayPal payment, which also
            // reads paypal_data. The other keys in continue are only logged.
            if (responseJson.has("currency_code")) {
                Log.d("mainObject", "" + responseJson.getString("currency_code"));
                currencyCode = responseJson.getString("currency_code");
            }
            if (orderReviewJson.getJSONObject("continue").has("order_details")) {
                Log.d("order_details", "" + orderReviewJson.getJSONObject("continue").getJSONObject("order_details"));
            }
            // The shipping address and method rows appear only when shipping_required is true.
            if (responseJson.getBoolean("shipping_required")) {
                heading = new TextView(this);
                heading.setText(getResources().getString(R.string.shipping_address));
                heading.setTextSize(16);
                heading.setTypeface(null, Typeface.BOLD);
                orderReview.addView(heading);

                text = new TextView(this);
                text.setText(shippingAddressText);
                text.setTypeface(null, Typeface.ITALIC);
                text.setPadding(10, 5, 0, 5);
                orderReview.addView(text);
                orderReview.addView(createDivider("#636363"));

                heading = new TextView(this);
                heading.setText(getResources().getString(R.string.shipping_method));
                heading.setTextSize(16);
                heading.setTypeface(null, Typeface.BOLD);
                orderReview.addView(heading);

                text = new TextView(this);
                text.setText(shippingMethodTitle);
                text.setTextColor(Color.BLACK);
                text.setTypeface(null, Typeface.ITALIC);
                text.setPadding(10, 5, 0, 5);
                orderReview.addView(text);
                orderReview.addView(createDivider("#636363"));
            }

        } catch (Resources.NotFoundException | JSONException e) {
            e.printStackTrace();
        }
        heading = new TextView(this);
        heading.setText(getResources().getString(R.string.paymentMethods));
        heading.setTextSize(16);
        heading.setTypeface(null, Typeface.BOLD);
        orderReview.addView(heading);

        text = new TextView(this);
        // paymentMethodTitle is the checked radio's text.
        text.setText(paymentMethodTitle);
        text.setTextColor(Color.BLACK);
        text.setTypeface(null, Typeface.ITALIC);
        text.setPadding(10, 5, 0, 5);
        orderReview.addView(text);
        orderReview.addView(createDivider("#636363"));

        TextView productname = new TextView(this);
        productname.setText(getResources().getString(R.string.product));
        productname.setTextSize(16);
        productname.setTypeface(null, Typeface.BOLD);
        orderReview.addView(productname);
        orderReview.addView(createDivider("#636363"));
        try {
            // Each product shows its HTML name, its options as a bold "name: " followed by the
            // value, then the price, quantity and line total.
            JSONArray orderReviewData = orderReviewJson.getJSONObject("continue").getJSONArray("products");
            for (int l = 0; l < orderReviewData.length(); l++) {
                JSONObject orderData = orderReviewData.getJSONObject(l);
                Log.d("orderReviewData", "" + orderData);
                productname = new TextView(this);
                productname.setText(Html.fromHtml(orderData.getString("name")));
                productname.setTextSize(16);
                productname.setTypeface(null, Typeface.BOLD);
                orderReview.addView(productname);

                LinearLayout productOptionslayout = new LinearLayout(this);
                productOptionslayout.setOrientation(LinearLayout.VERTICAL);
                productOptionslayout.setPadding(15, 5, 0, 0);
                orderReview.addView(productOptionslayout);

                if (orderData.has("option")) {
                    for (int p = 0; p < orderData.getJSONArray("option").length(); p++) {
                        View v = getLayoutInflater().inflate(R.layout.item_cart_options, null);
                        productOptionslayout.addView(v);
                        String key = orderData.getJSONArray("option").getJSONObject(p).getString("name") + ": ";
                        String value = orderData.getJSONArray("option").getJSONObject(p).getString("value");
                        TextView options = (TextView) v.findViewById(R.id.tv1);
                        options.setText(Html.fromHtml("<b>" + key + "</b>" + value));
                        options.setTextSize(14);
                    }
                }
                TextView tv1 = new TextView(this);
                tv1.setText(getResources().getString(R.string.price) + ": " + orderData.getString("price"));
                productOptionslayout.addView(tv1);

                tv1 = new TextView(this);
                tv1.setText(getResources().getString(R.string.qty2) + " " + orderData.getString("quantity"));
                productOptionslayout.addView(tv1);

                tv1 = new TextView(this);
                tv1.setText(getResources().getString(R.string.subtotal) + " " + orderData.getString("total"));
                productOptionslayout.addView(tv1);
                productOptionslayout.addView(createDivider("#C1C1C1"));
            }
            // Each totals entry becomes a title and text row: {title: "Sub-Total", text: "10.00"}
            // shows Sub-Total beside 10.00.
            JSONArray totals = orderReviewJson.getJSONObject("continue").getJSONArray("totals");
            while (i < totals.length()) {
                View v = getLayoutInflater().inflate(R.layout.item_cart_total, null);
                JSONObject totalJson = orderReviewJson.getJSONObject("continue").getJSONArray("totals").getJSONObject(i);
                TextView title = (TextView) v.findViewById(R.id.tv1);
                title.setText(totalJson.getString("title"));
                title.setTextSize(16);
                TextView value = (TextView) v.findViewById(R.id.tv2);
                value.setText(totalJson.getString("text"));
                value.setTextSize(16);
                orderReview.addView(v);
                Log.d("total", "" + totalJson);
                i++;
            }
            orderReview.addView(createDivider("#636363"));

            Button place = new Button(this);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(2, 5, 2, 18);
            place.setLayoutParams(param);
            // pp_standard, pp_express and pp_pro, compared ignoring case, give the PayPal label
            // and set payWithPaypal. paytm and EBS change only the label and their flags. Every
            // other code, ccavenuepay included, gets the confirm label.
            if (paymentMethodCode.equalsIgnoreCase("pp_standard") || paymentMethodCode.equalsIgnoreCase("pp_express") ||
                    paymentMethodCode.equalsIgnoreCase("pp_pro")) {
                place.setText(getResources().getString(R.string.pay_with_paypal));
                payWithPaypal = true;
                isPaytm = false;
                isEbs = false;
            } else if (paymentMethodCode.equalsIgnoreCase("paytm")) {
                place.setText(getResources().getString(R.string.pay_with_paytm));
                isPaytm = true;
                payWithPaypal = false;
                isEbs = false;
            } else if (paymentMethodCode.equalsIgnoreCase("EBS")) {
                place.setText(R.string.pay_with_ebs);
                isEbs = true;
                isPaytm = false;
                payWithPaypal = false;
            } else {
                place.setText(R.string.confirm_order);
                isEbs = false;
                isPaytm = false;
                payWithPaypal = false;
            }
            place.setTextColor(Color.WHITE);
            LinearLayout orderPlaceButtonLayout = (LinearLayout) findViewById(R.id.orderPlaceButton);
            orderPlaceButtonLayout.addView(place);

            // ccavenuepay opens the web payment screen and a PayPal code PayPal's payment screen;
            // their results confirm the order in onActivityResult. Every other code confirms
            // directly.
            place.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (paymentMethodCode.equals("ccavenuepay")) {
                        openCcavenuePayment();
                    } else if (payWithPaypal) {
                        openPaypalPayment();
                    } else {
                        sendConfirmOrder();
                    }
                }
            });
        } catch (JSONException e) {
            Log.d("JsonException ", "order Review" + e);
        }
    }

    /**
     * This method is used for open payment screen of cca venue
     */
    public void openCcavenuePayment() {
        // Copies continue.ccavenuepay into extras, renaming the billing keys to snake case; for
        // example, billingName becomes billing_name.
        Intent intent = new Intent(Checkout.this, WebViewActivity.class);
        try {
            intent.putExtra("access_code", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("access_code"));
            intent.putExtra("merchant_id", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("merchant_id"));
            intent.putExtra("order_id", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("order_id"));
            intent.putExtra("currency", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("currency"));
            intent.putExtra("amount", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("amount"));
            intent.putExtra("redirect_url", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("redirect_url"));
            intent.putExtra("cancel_url", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("cancel_url"));
            intent.putExtra("rsa_key_url", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("rsa_key_url"));
            intent.putExtra("billing_name", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("billingName"));
            intent.putExtra("billing_address", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("billingAddress"));
            intent.putExtra("billing_country", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("billingCountry"));
            intent.putExtra("billing_state", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("billingState"));
            intent.putExtra("billing_city", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("billingCity"));
            intent.putExtra("billing_zip", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("billingZip"));
            intent.putExtra("billing_tel", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("billingTel"));
            intent.putExtra("billing_email", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("billingEmail"));
            // confirmJson keeps the order id; onActivityResult adds the state and posts it to
            // confirmOrder.
            confirmJson.put("order_id", orderReviewJson.getJSONObject("continue").getJSONObject("ccavenuepay").getString("order_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Started under request code 100, but the result is handled through result codes 200 and
        // 300, which onActivityResult checks for any request code.
        startActivityForResult(intent, 100);
    }

    /**
     * Starts the PayPal service with the shop's configuration (continue.paypal_data) and opens
     * PayPal's payment screen for the order's amount and currency. Its result comes back to
     * onActivityResult under REQUEST_CODE_PAYMENT; only a confirmed payment places the order.
     */
    public void openPaypalPayment() {
        try {
            JSONObject paypalData = orderReviewJson.getJSONObject("continue").getJSONObject("paypal_data");
            // The environment and client id come from paypal_data, and the same configuration goes
            // to both the service and the payment screen.
            PayPalConfiguration config = new PayPalConfiguration()
                    .environment(paypalData.getString("environment"))
                    .clientId(paypalData.getString("client_id"));
            Intent service = new Intent(this, PayPalService.class);
            service.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            // The service keeps running until onDestroy stops it.
            startService(service);
            // The amount string becomes a BigDecimal (for example "25.50"), and the currency is
            // currencyCode from the review reply. A non-numeric amount throws
            // NumberFormatException, which this catch does not handle.
            PayPalPayment payment = new PayPalPayment(new BigDecimal(paypalData.getString("amount")), currencyCode,
                    paypalData.getString("description"), PayPalPayment.PAYMENT_INTENT_SALE);
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
            startActivityForResult(intent, REQUEST_CODE_PAYMENT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used for confirm order
     */
    private void sendConfirmOrder() {
        // Posts to confirmOrder while the loading dialog is shown.
        progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
        progressDialog.setCanceledOnTouchOutside(false);
        JSONObject confirmOrderCall = new JSONObject();
        try {
            // With PayPal, the body carries the confirmation's state, id, create_time, intent and
            // response_type, the payment's amount and currency_code, and orderId, all as strings.
            // For any other method the body is an empty object.
            if (payWithPaypal) {
                confirmOrderCall.put("state", "" + paypalConfirmation.toJSONObject().getJSONObject("response").getString("state"));
                confirmOrderCall.put("id", "" + paypalConfirmation.toJSONObject().getJSONObject("response").getString("id"));
                confirmOrderCall.put("create_time", "" + paypalConfirmation.toJSONObject().getJSONObject("response").getString("create_time"));
                confirmOrderCall.put("intent", "" + paypalConfirmation.toJSONObject().getJSONObject("response").getString("intent"));
                confirmOrderCall.put("response_type", "" + paypalConfirmation.toJSONObject().getString("response_type"));
                confirmOrderCall.put("amount", "" + paypalConfirmation.getPayment().toJSONObject().getString("amount"));
                confirmOrderCall.put("currency_code", "" + paypalConfirmation.getPayment().toJSONObject().getString("currency_code"));
                confirmOrderCall.put("order_id", "" + orderId);
            }
            Log.d("confirm_data", "" + confirmOrderCall);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Sent even when reading the PayPal fields failed, with whatever fields were set by then.
        new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "confirmOrder", confirmOrderCall.toString());
    }

    /**
     * Handles the confirm order response and opens the order placed screen on success
     */
    public void confirmOrderResponse(String rawResponse) {
        try {
            // Closes PaymentSuccessActivity's dialog and finishes that activity when the dialog is
            // showing.
            if (PaymentSuccessActivity.dialog != null && PaymentSuccessActivity.dialog.isShowing()) {
                PaymentSuccessActivity.dialog.dismiss();
                PaymentSuccessActivity.dialog = null;
                PaymentSuccessActivity.instance.finish();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Also dismisses the loading dialog shown for the web payment result.
            if (LoadingDialogHelper.loadingDialog != null) {
                LoadingDialogHelper.loadingDialog.dismiss();
            }
            // The reply is parsed into addressJson, replacing the address section held there.
            addressJson = new JSONObject(rawResponse);
            // A success reply opens the order-placed screen with its heading and message and sets
            // the stored cart count to "0".
            if (addressJson.has("success")) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.order_placed),
                        Toast.LENGTH_LONG).show();

                Intent intent1 = new Intent(Checkout.this, OrderPlaceActivity.class);
                intent1.putExtra("heading", addressJson.getJSONObject("success").getString("heading_title"));
                intent1.putExtra("message", addressJson.getJSONObject("success").getString("text_message"));
                startActivity(intent1);
                SharedPreferences.Editor editor = getSharedPreferences("customerData", MODE_PRIVATE).edit();
                editor.putString("cartItems", "0");
                editor.apply();
            }
            // The open cart screen, if any, and this screen are finished whether or not the reply
            // had success.
            if (Cart.instance != null) {
                Cart.instance.finish();
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the message of the forgot password response
     */
    public void forgotPasswordResponse(String forgotPasswordResponse) {
        try {
            // Any exception, a reply without message included, is ignored.
            addressJson = new JSONObject(forgotPasswordResponse);
            progressDialog.dismiss();
            AlertDialog.Builder dialog = new AlertDialog.Builder(Checkout.this);
            dialog.setTitle(getResources().getString(R.string.message))
                    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setMessage(addressJson.getString("message"))
                    .show();

        } catch (Exception e) {

        }

    }

    /**
     * Shows the forgot password dialog and sends the entered e-mail
     */
    public void openForgotPasswordDialog(View view) {
        View dialogView = getLayoutInflater().inflate(R.layout.forgot_password_dialog_layout, null);
        TextView emailLabel = (TextView) dialogView.findViewById(R.id.email);
        final TextView emailInput = (TextView) dialogView.findViewById(R.id.user_email);
        // Marks the e-mail label as required with a coloured asterisk.
        emailLabel.setText(Html.fromHtml(emailLabel.getText() + "<font color=\"#FF2107\">*</font>"));
        // The positive button gets no builder listener; its click handler is set in onShow
        // instead, so an invalid e-mail keeps the dialog open.
        final AlertDialog forgotPasswordDialog = new AlertDialog.Builder(this).setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.submit), null)
                .setNegativeButton(android.R.string.cancel, null).create();
        forgotPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                forgotPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only an address matching EMAIL_PATTERN is sent to forgotPassword, after
                        // which the dialog closes.
                        if (!CreateAccountActivity.EMAIL_PATTERN.matcher(emailInput.getText().toString()).matches()) {
                            emailInput.setError(getResources().getString(R.string.enter_valid_email));
                        } else {
                            progressDialog = ProgressDialog.show(Checkout.this, "",
                                    getResources().getString(R.string.please_wait)
                                            + getResources().getString(R.string.processing_request_response), true);
                            JSONObject forgotPasswordCall = new JSONObject();
                            try {
                                forgotPasswordCall.put("email", emailInput.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "forgotPassword", forgotPasswordCall.toString());
                            forgotPasswordDialog.dismiss();
                        }
                    }
                });
            }
        });
        forgotPasswordDialog.show();
    }

    /**
     * Rebuilds the payment method section from the response to the wallet checkbox
     */
    public void useWalletResponse(String rawResponse) {
        // i is the loop index of whichever branch runs.
        int i = 0;
        Log.d("paymentExample", "useWalletResponse: ------------>" + rawResponse);
        progressDialog.dismiss();
        try {
            LinearLayout paymentInfoLayout = (LinearLayout) findViewById(R.id.paymentInfo);
            // The old group, comment, terms box and button are removed only while the section is
            // visible; the wallet box stays.
            if (paymentInfoLayout.getVisibility() == View.VISIBLE) {
                paymentInfoLayout.removeView(termsCheckBox);
                paymentInfoLayout.removeView(commentInput);
                paymentInfoLayout.removeView(paymentMethodGroup);
                paymentInfoLayout.removeView(paymentContinueButton);
            }
            walletJson = new JSONObject(rawResponse);
            // Nothing is rebuilt when the reply lacks payment_methods.
            if (walletJson.has("payment_methods")) {
                // With the wallet method present, every button is checked as it is added, so only
                // the last stays checked until the user checks another.
                if (walletJson.getJSONObject("payment_methods").has("wk_wallet_system_payment")) {
                    termsCheckBox = new CheckBox(this);
                    commentInput = new EditText(this);
                    commentInput.setHint(getString(R.string.comment));
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param.setMargins(0, 14, 0, 5);
                    // A new group replaces the removed one, with the methods added in key order
                    // and tagged with their codes.
                    paymentMethodGroup = new RadioGroup(this);
                    JSONObject paymentMethods = walletJson.getJSONObject("payment_methods");
                    Log.d("paymentExample", "useWalletResponse:----------> " + paymentMethods);
                    for (; i < paymentMethods.length(); i++) {
                        JSONObject paymentMethod = paymentMethods.getJSONObject(paymentMethods.names().getString(i));
                        RadioButton paymentMethodRadioButton = new RadioButton(this);
                        paymentMethodGroup.addView(paymentMethodRadioButton);
                        paymentMethodRadioButton.setTextColor(Color.BLACK);
                        paymentMethodRadioButton.setChecked(true);
                        paymentMethodRadioButton.setText(Html.fromHtml(paymentMethod.getString("title")));
                        paymentMethodRadioButton.setTag(paymentMethod.getString("code"));
                    }
                    // The group goes after the wallet box, followed by the comment, terms box and
                    // continue button.
                    paymentInfoLayout.addView(paymentMethodGroup);
                    // Same span rule as in checkoutResponse: from the first "T" to the first "s",
                    // inclusive.
                    String termAndCondition = getString(R.string.checkout_terms_condition);
                    int firstIndex = termAndCondition.indexOf("T");
                    int lastIndex = termAndCondition.indexOf("s");
                    termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
                    termsCheckBox.setText(getResources().getString(R.string.checkout_terms_condition), TextView.BufferType.SPANNABLE);
                    Spannable termsText = (Spannable) termsCheckBox.getText();
                    termsText.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            try {
                                // The terms text is still read from lastResponseJson, the reply
                                // that built the payment section.
                                String agreeInfo = lastResponseJson.getJSONObject("paymentMethods").getString("text_agree_info");
                                AlertDialog.Builder termsDialog = new AlertDialog.Builder(Checkout.this);
                                termsDialog.setTitle(lastResponseJson.getJSONObject("paymentMethods").getString("agree"))
                                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setMessage(Html.fromHtml(agreeInfo))
                                        .show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, firstIndex, lastIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    termsCheckBox.setTextSize(12);
                    termsCheckBox.setLayoutDirection(Gravity.END);
                    paymentMethodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            try {
                                paymentMethodCode = (String) findViewById(checkedId).getTag();
                                paymentMethodTitle = ((RadioButton) findViewById(checkedId)).getText().toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    paymentContinueButton = new Button(this);
                    paymentContinueButton.setText(getResources().getString(R.string.continue1));
                    paymentContinueButton.setTextColor(Color.WHITE);
                    paymentContinueButton.setLayoutParams(param);
                    paymentInfoLayout.addView(commentInput);
                    paymentInfoLayout.addView(termsCheckBox);
                    paymentInfoLayout.addView(paymentContinueButton);
                    // The continue button sends the code of the radio button checked at click time.
                    paymentContinueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (termsCheckBox.isChecked()) {
                                progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                                progressDialog.setCanceledOnTouchOutside(false);
                                // The review and the place button follow the method that is sent.
                                paymentMethodCode = (String) paymentMethodGroup.findViewById(paymentMethodGroup.getCheckedRadioButtonId()).getTag();
                                paymentMethodTitle = ((RadioButton) paymentMethodGroup.findViewById(paymentMethodGroup.getCheckedRadioButtonId())).getText().toString();
                                JSONObject call5 = new JSONObject();
                                try {
                                    call5.put("function", "confirm");
                                    call5.put("payment_method", paymentMethodCode);
                                    Log.d("paymentExample", "RadioGroup not selected-----------> issue " + paymentMethodCode);
                                    call5.put("comment", commentInput.getText().toString());
                                    if (walletCheckBox.isChecked()) {
                                        call5.put("wallet", true);
                                    } else {
                                        call5.put("wallet", false);
                                    }
                                    call5.put("agree", "1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call5.toString());
                            } else {
                                Toast.makeText(Checkout.this, getString(R.string.please_select_terms_conditions), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else if (!walletJson.getJSONObject("payment_methods").has("wk_wallet_system_payment")) {
                    // Without the wallet method, the wallet_remain_amt_msg toast is shown and the
                    // buttons start unchecked, so a method must be picked.
                    termsCheckBox = new CheckBox(this);
                    commentInput = new EditText(this);
                    commentInput.setHint(getString(R.string.comment));
                    Toast.makeText(this, getResources().getString(R.string.wallet_remain_amt_msg), Toast.LENGTH_LONG).show();
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param.setMargins(0, 14, 0, 5);
                    paymentMethodGroup = new RadioGroup(this);
                    JSONObject paymentMethods = walletJson.getJSONObject("payment_methods");
                    Log.d("paymentExample", "useWalletResponse:----------> " + paymentMethods);
                    for (; i < paymentMethods.length(); i++) {
                        JSONObject paymentMethod = paymentMethods.getJSONObject(paymentMethods.names().getString(i));
                        RadioButton paymentMethodRadioButton = new RadioButton(this);
                        paymentMethodGroup.addView(paymentMethodRadioButton);
                        paymentMethodRadioButton.setTextColor(Color.BLACK);
                        paymentMethodRadioButton.setText(Html.fromHtml(paymentMethod.getString("title")));
                        paymentMethodRadioButton.setTag(paymentMethod.getString("code"));
                    }
                    paymentInfoLayout.addView(paymentMethodGroup);
                    String termAndCondition = getString(R.string.checkout_terms_condition);
                    int firstIndex = termAndCondition.indexOf("T");
                    int lastIndex = termAndCondition.indexOf("s");
                    termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
                    termsCheckBox.setText(getResources().getString(R.string.checkout_terms_condition), TextView.BufferType.SPANNABLE);
                    Spannable termsText = (Spannable) termsCheckBox.getText();
                    termsText.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            try {
                                String agreeInfo = lastResponseJson.getJSONObject("paymentMethods").getString("text_agree_info");
                                AlertDialog.Builder termsDialog = new AlertDialog.Builder(Checkout.this);
                                termsDialog.setTitle(lastResponseJson.getJSONObject("paymentMethods").getString("agree"))
                                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setMessage(Html.fromHtml(agreeInfo))
                                        .show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, firstIndex, lastIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    termsCheckBox.setTextSize(12);
                    termsCheckBox.setLayoutDirection(Gravity.END);
                    paymentMethodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            try {
                                paymentMethodCode = (String) findViewById(checkedId).getTag();
                                paymentMethodTitle = ((RadioButton) findViewById(checkedId)).getText().toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    paymentContinueButton = new Button(this);
                    paymentContinueButton.setText(getResources().getString(R.string.continue1));
                    paymentContinueButton.setTextColor(Color.WHITE);
                    paymentContinueButton.setLayoutParams(param);
                    paymentInfoLayout.addView(commentInput);
                    paymentInfoLayout.addView(termsCheckBox);
                    paymentInfoLayout.addView(paymentContinueButton);
                    paymentContinueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (termsCheckBox.isChecked()) {
                                // A method must be checked, as in the first build.
                                if (paymentMethodGroup.getCheckedRadioButtonId() != -1) {
                                    progressDialog = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    JSONObject call5 = new JSONObject();
                                    try {
                                        call5.put("function", "confirm");
                                        if (paymentMethodGroup.getCheckedRadioButtonId() == -1) {
                                            Log.d("paymentExample", "RadioGroup not selected-----------> ");
                                            call5.put("payment_method", "");
                                        } else {
                                            call5.put("payment_method", paymentMethodCode);
                                            Log.d("paymentExample", "RadioGroup not selected-----------> issue " + paymentMethodCode);
                                        }
                                        call5.put("comment", commentInput.getText().toString());
                                        if (walletCheckBox.isChecked()) {
                                            call5.put("wallet", true);
                                        } else {
                                            call5.put("wallet", false);
                                        }
                                        call5.put("agree", "1");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d("paymentExample", "onClick: continue using wallet-----------> " + paymentMethodCode);
                                    new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "checkout", call5.toString());
                                } else {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(Checkout.this);
                                    dialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setMessage(R.string.please_specify_payment_method)
                                            .show();
                                }
                            } else {
                                Toast.makeText(Checkout.this, getString(R.string.please_select_terms_conditions), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the results of the PayPal and CCAvenue payment screens
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PayPal payment result.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The extra holds PayPal's payment confirmation; a null confirmation sends
                // nothing.
                paypalConfirmation = (PaymentConfirmation) data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (paypalConfirmation != null) {
                    try {
                        Log.d("paymentExample", paypalConfirmation.toJSONObject().toString(4));
                        Log.d("paymentExample", paypalConfirmation.toJSONObject().toString(4));
                        paypalResultCode = 0;
                        // payWithPaypal is still true from the review, so the confirmation fields
                        // are sent.
                        sendConfirmOrder();
                    } catch (JSONException e) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel sends nothing, and the review and place button stay for another
                // attempt.
                paypalResultCode = 1;
                Log.i("paymentExample", "The user canceled.");
            } else if (resultCode == 2) {
                paypalResultCode = 2;
                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        } else if (requestCode == REQUEST_CODE_FUTURE_PAYMENT) {
            // Authorization result: logged, passed to handleAuthorization and announced with a
            // toast.
            if (resultCode == Activity.RESULT_OK) {
                com.paypal.android.sdk.payments.PayPalAuthorization auth = (com.paypal.android.sdk.payments.PayPalAuthorization) data.getParcelableExtra("com.paypal.android.sdk.authorization");
                if (auth != null) {
                    try {
                        Log.i("FuturePaymentExample", auth.toJSONObject().toString(4));
                        String authorization_code = auth.getAuthorizationCode();
                        Log.i("FuturePaymentExample", authorization_code);
                        handleAuthorization(auth);
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.paypal_msg1),
                                Toast.LENGTH_LONG)
                                .show();
                    } catch (JSONException e) {
                        Log.e("FuturePaymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("FuturePaymentExample", "The user canceled.");
            } else if (resultCode == 2) {
                Log.i("FuturePaymentExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
            }
        } else if (requestCode == 3) {
            // Request code 3 is handled like code 2, with its own log tag and the paypal_msg2
            // toast.
            if (resultCode == Activity.RESULT_OK) {
                com.paypal.android.sdk.payments.PayPalAuthorization auth = (com.paypal.android.sdk.payments.PayPalAuthorization) data.getParcelableExtra("com.paypal.android.sdk.authorization");
                if (auth != null) {
                    try {
                        Log.i("ProfileSharingExample", auth.toJSONObject().toString(4));
                        String authorization_code = auth.getAuthorizationCode();
                        Log.i("ProfileSharingExample", authorization_code);
                        handleAuthorization(auth);
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.paypal_msg2),
                                Toast.LENGTH_LONG)
                                .show();
                    } catch (JSONException e) {
                        Log.e("ProfileSharingExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("ProfileSharingExample", "The user canceled.");
            } else if (resultCode == 2) {
                Log.i("ProfileSharingExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
            }
        }
        // Result codes 200 and 300 are checked after the request-code branches, for any request
        // code. They post confirmJson with state approved or failure while a LoadingDialogHelper
        // dialog is shown, and confirmOrderResponse dismisses that dialog.
        if (resultCode == 200) {
            try {
                confirmJson.put("state", "approved");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new LoadingDialogHelper().showLoadingDialog(this, "Loading", "");
            new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "confirmOrder", confirmJson.toString());
        }
        if (resultCode == 300) {
            try {
                confirmJson.put("state", "failure");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new LoadingDialogHelper().showLoadingDialog(this, "Loading", "");
            new ApiRequest(Checkout.this).sendRequest(Request.Method.POST, "confirmOrder", confirmJson.toString());
        }
    }

    /**
     * Receives a PayPal authorization; nothing is done with it
     */
    private void handleAuthorization(com.paypal.android.sdk.payments.PayPalAuthorization auth) {
    }
}
