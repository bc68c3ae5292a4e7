/*
 * Shows the shopping cart screen. It asks the shop for the cart and builds one row for each
 * product, plus the totals. From there the user can change quantities, remove items, move them to
 * the wishlist, empty the cart, or apply and remove a coupon, gift voucher or reward points. Each
 * action posts a JSON body through ApiRequest under a call name such as viewCart, updateCart or
 * applyCoupon, and the class holds a method named after that call with Response appended, which
 * takes the reply string. The last cart reply is kept in the static cartData, and handlers find a
 * product in its cart.products array by the integer tag set on each row and its buttons. Most
 * replies that change the cart dismiss the progress dialog and call restartActivity, which loads
 * the cart again from the server.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

public class Cart extends BaseActivity {

    /**
     * Holds the last parsed applyVoucher reply. Only applyVoucherResponse reads it, and only to
     * choose between its "message" and "error" texts.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private JSONObject voucherJson;
    /**
     * Holds the last parsed reply of applyPoints or removePoints. The coupon and voucher removal
     * replies are also routed through removePointsResponse, so they land here too.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private JSONObject pointsJson;
    /**
     * Holds the last parsed applyCoupon reply. It is replaced on every coupon reply, whether or
     * not the coupon was accepted.
     */
    public JSONObject couponJson;
    /** The body of the calls that need nothing but the session: updateCart adds the quantities to it. */
    private JSONObject requestJson = new JSONObject();
    /**
     * Shared by every action that shows a blocking progress dialog. Each response method dismisses
     * whichever dialog was stored last, so each action must assign this before it sends its
     * request. Deleting and the removal after a wishlist move use LoadingDialogHelper instead.
     */
    private ProgressDialog progressDialog;
    Object pendingResult = null;
    private JSONArray pendingItems;
    private JSONArray pendingExtras;
    /**
     * The code entry dialog built by showDialog. The coupon, voucher and points apply handlers
     * read its code_coupon field, so they can run only after showDialog has created it.
     */
    private Dialog codeDialog;
    /**
     * Static, so it outlives this screen. viewCartResponse sets it back to true on every load, and
     * a product message of any type other than notice sets it to false. onClickCheckoutBtn starts
     * checkout only while it is true.
     */
    static Boolean checkoutEnabled = true;
    /**
     * Cart key of the product chosen for deletion. It is kept in a field so the confirmation
     * listener can read it after the dialog closes.
     */
    private String deleteKey;
    /**
     * Text typed into the entry dialog for a voucher. It is sent as the "voucher" value.
     */
    private String voucherCode;
    /**
     * Text typed into the entry dialog for reward points. It is sent as a string, not parsed as a
     * number.
     */
    private String rewardPoints;
    /**
     * Written by checkConnection and read once in onCreate to choose between the offline dialog
     * and the cart layout.
     */
    private boolean networkAvailable;
    JSONArray cartItems;
    /**
     * The last viewCart reply, parsed. It is static, so every row handler, the delete and wishlist
     * actions, and showDialog read the same object. The row positions stored in view tags are only
     * meaningful against the reply that built those rows.
     */
    static JSONObject cartData;
    Object unusedHolder = null;
    /**
     * Assigned in onCreate only when the network is available. Product clicks and
     * openSellerProfile use it to find the activity classes to open.
     */
    private MobikulApplication app;
    private ActionBar actionBar;
    /**
     * Set to true when the launching intent carries a "calledByCart" extra. This class only ever
     * sets it to true, never back to false.
     */
    static boolean calledByCart;
    /**
     * Product id of the row being moved to the wishlist. It is read from cartData when the user
     * confirms the move.
     */
    static int productId;
    /**
     * Display width in pixels, set in onCreate. It is sent with viewCart, sizes the product images
     * and sets the width of the entry dialog. It stays 0 if onCreate took the offline path.
     */
    int screenWidth;
    Toolbar toolbar;
    /**
     * The wishlist button that was tapped. It is kept so addToWishlistResponse can read the row
     * index from its tag and remove that product once the wishlist reply arrives.
     */
    static View moveToWishlistView;
    /**
     * Set just before Checkout starts. Until then it may hold null or an earlier Cart instance.
     */
    static Cart instance;
    /**
     * Static copy of the last coupon text entered in the entry dialog.
     */
    static String couponCode;

    @Override
    public void checkConnection() {
        //To check if network is available or not.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // The network counts as usable only if an active network exists and reports itself both
        // connected and available. With no active network the result is false.
        networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    /**
     * Handles the addToWishlist reply. If "error" is the string "0", closing the message removes
     * the product from the cart. Any other value only shows an Error message. If a key is missing
     * or the reply is not JSON, the exception is caught and no message is shown.
     */
    public void addToWishlistResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            progressDialog.dismiss();
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            // The comparison is on the text value, so a numeric 0 and the string "0" are treated
            // the same.
            if (jsonObject.getString("error").equalsIgnoreCase("0")) {
                adb.setTitle(getResources().getString(R.string.Success));
                // The item is moved, not copied: once the message is closed it leaves the cart.
                adb.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A second loading dialog is opened for the removal request, because
                        // removeFromCartResponse dismisses the LoadingDialogHelper dialog rather
                        // than progressDialog.
                        new LoadingDialogHelper().showLoadingDialog(Cart.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response));
                        JSONObject removal = new JSONObject();
                        try {
                            // The row index is the tag of the wishlist button stored in
                            // onClickMoveToWishListTV. That index is resolved to a cart key
                            // against the cached cartData.
                            removal.put("key", cartData.getJSONObject("cart").getJSONArray("products").getJSONObject((Integer) moveToWishlistView.getTag()).getString("key"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The reply goes to removeFromCartResponse, which restarts the screen. The
                        // moved product is therefore gone once the cart reloads.
                        new ApiRequest(Cart.this).sendRequest(Request.Method.POST, "removeFromCart", removal.toString());
                    }
                });
            } else {
                adb.setTitle(getResources().getString(R.string.Error));
            }
            adb.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                    dialog.dismiss();
                }
            });
            // If the reply has both "info" and "message", "info" wins. The text is rendered as
            // HTML.
            if (jsonObject.has("info")) {
                adb.setMessage(Html.fromHtml(jsonObject.getString("info"))).show();
            } else {
                adb.setMessage(Html.fromHtml(jsonObject.getString("message"))).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply with "message" means the coupon was applied: the message is shown and the screen
     * reloads so the totals include the discount. Otherwise the "error" text is shown and the
     * screen is left as it is.
     */
    public void applyCouponResponse(String result) {
        progressDialog.dismiss();
        try {
            couponJson = new JSONObject(result);
            if (couponJson.has("message")) {
                Toast.makeText(getApplicationContext(), couponJson.getString("message"), Toast.LENGTH_LONG).show();
                restartActivity();
            } else {
                Toast.makeText(getApplicationContext(), couponJson.getString("error"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same rule as the coupon reply: "message" shows a toast and reloads the cart,
     * anything else shows the "error" text.
     */
    public void applyPointsResponse(String result) {
        progressDialog.dismiss();
        try {
            pointsJson = new JSONObject(result);
            if (pointsJson.has("message")) {
                Toast.makeText(getApplicationContext(), pointsJson.getString("message"), Toast.LENGTH_LONG).show();
                restartActivity();
            } else {
                Toast.makeText(getApplicationContext(), pointsJson.getString("error"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same rule as the coupon reply: "message" shows a toast and reloads the cart,
     * anything else shows the "error" text.
     */
    public void applyVoucherResponse(String result) {
        progressDialog.dismiss();
        try {
            voucherJson = new JSONObject(result);
            if (voucherJson.has("message")) {
                Toast.makeText(getApplicationContext(), voucherJson.getString("message"), Toast.LENGTH_LONG).show();
                restartActivity();
            } else {
                Toast.makeText(getApplicationContext(), voucherJson.getString("error"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadCart() {
        /*
         * shows the progress bar and calls the viewCart api, which fetches
         * all the items added to the cart of the customer
         */
        findViewById(R.id.scroll_view).setVisibility(View.GONE);
        findViewById(R.id.svHeader).setVisibility(View.GONE);
        findViewById(R.id.main_progress_bar).setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            // Uses screenWidth as set in onCreate. When called from onNewIntent, the value from
            // the first creation is still in place.
            jsonObject.put("width", screenWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is handled by viewCartResponse, which fills the rows and totals.
        ApiRequest apiRequest = new ApiRequest(Cart.this);
        apiRequest.sendRequest(Request.Method.POST, "viewCart", jsonObject.toString());
    }

    public void restartActivity() {
        /*
         * restarts the activity with its current intent so that the page
         * shows the latest information
         */
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void onClickCheckoutBtn(@SuppressWarnings("unused") View view) {
        /*
         * this function responds on clicking CheckOut Button
         */
        if (checkoutEnabled) {
            // Only checkoutEnabled is checked here. The buttons themselves may also have been
            // disabled by viewCartResponse when the cart's checkout flag is not "1".
            Intent intent = new Intent(this, Checkout.class);
            // Checkout finishes this screen through instance once the order is confirmed.
            instance = this;
            // An empty cartKey is passed on every checkout started from this screen.
            intent.putExtra("cartKey", "");
            startActivity(intent);
        }
    }

    public void onClickContinueShopBtn(@SuppressWarnings("unused") View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and closes the activities
        // above it, including this cart.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onClickCouponApplyBtn(@SuppressWarnings("unused") View view) {
        /*
         * performs task on clicking of Apply Coupon Button
         */
        couponCode = ((EditText) codeDialog.findViewById(R.id.code_coupon)).getText().toString();
        // matches("") is true only for an empty string. Spaces alone therefore count as a code and
        // are sent to the server.
        if (!(couponCode.matches(""))) {
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_coupon_response), true);
            progressDialog.setCanceledOnTouchOutside(false);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("coupon", couponCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The entry dialog closes before the request goes out. The progress dialog stays until
            // applyCouponResponse dismisses it.
            codeDialog.dismiss();
            ApiRequest apiRequest = new ApiRequest(Cart.this);
            apiRequest.sendRequest(Request.Method.POST, "applyCoupon", jsonObject.toString());
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                    dialog.dismiss();
                }
            });
            // Shown only for empty input. No request is sent and the entry dialog stays open
            // behind the warning.
            adb.setMessage(" Warning: Please enter a coupon code!").show();
        }
    }

    public void onClickDeleteItem(View view) {
        /*
         * asks for confirmation and then removes the item at the tagged
         * position from the cart
         */
        int position = (Integer) view.getTag();
        try {
            deleteKey = cartData.getJSONObject("cart").getJSONArray("products").getJSONObject(position).getString("key");
        } catch (JSONException e) {
            // If the lookup fails, deleteKey keeps whatever an earlier successful lookup stored.
            Log.d("Exception", e.getMessage());
        }
        // An empty key shows no confirmation and sends nothing.
        if (!deleteKey.equalsIgnoreCase("")) {
            //noinspection Convert2Diamond
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@SuppressWarnings("unused") DialogInterface dialog, int which) {
                    switch (which) {
                        // Only Yes sends removeFromCart. No and any other button just close the
                        // dialog.
                        case DialogInterface.BUTTON_POSITIVE:
                            LoadingDialogHelper loadingDialogHelper = new LoadingDialogHelper();
                            // Uses LoadingDialogHelper rather than progressDialog, because
                            // removeFromCartResponse dismisses LoadingDialogHelper.loadingDialog.
                            loadingDialogHelper.showLoadingDialog(Cart.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("key", deleteKey);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ApiRequest apiRequest = new ApiRequest(Cart.this);
                            apiRequest.sendRequest(Request.Method.POST, "removeFromCart", jsonObject.toString());
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        default:
                            break;
                    }
                }
            };
            new AlertDialog.Builder(Cart.this).setMessage(getResources().getString(R.string.are_you_sure)).setNegativeButton(getResources().getString(android.R.string.no), dialogClickListener).setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener).show();
        }
    }

    public void onClickEmptyCartBtn(View v) {
        /*
         * disables the button, shows a progress dialog and asks the shop
         * to empty the cart
         */
        v.setEnabled(false);
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
        progressDialog.setCanceledOnTouchOutside(false);
        // emptyCartResponse ignores the reply body and reloads, so the result is judged only by
        // the next viewCart.
        new ApiRequest(Cart.this).sendRequest(Request.Method.POST, "emptyCart", requestJson.toString());
    }

    /**
     * The reply body is not read; the screen is reloaded and shows the empty cart.
     */
    public void emptyCartResponse(String result) {
        // Dismisses the dialog opened by onClickEmptyCartBtn before the reload.
        progressDialog.dismiss();
        restartActivity();
    }

    public void onClickMoveToWishListTV(final View view) {
        /*
         * this function executes the task on clicking wishlist btn in an
         * item of cart
         */
        final int position = (Integer) view.getTag();
        // Stored so addToWishlistResponse can later remove this same row from the cart.
        moveToWishlistView = view;
        @SuppressWarnings("Convert2Diamond") DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a Yes from a signed-out user leads to the login prompt; No just closes.
                Boolean isLoggedIn = getSharedPreferences("customerData", MODE_PRIVATE).getBoolean("isLoggedIn", false);
                // Logged-in users get the normal Yes or No handling. Signed-out users reach it
                // only through No or another non-positive button.
                if (isLoggedIn || which != DialogInterface.BUTTON_POSITIVE) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Cart.this.progressDialog = ProgressDialog.show(Cart.this, Cart.this.getResources().getString(R.string.please_wait), Cart.this.getResources().getString(R.string.processing_request_response), true);
                            Cart.this.progressDialog.setCanceledOnTouchOutside(false);
                            try {
                                // The product id is read when the user confirms, using the
                                // cartData that built this row.
                                productId = cartData.getJSONObject("cart").getJSONArray("products").getJSONObject(position).getInt("product_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("product_id", productId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ApiRequest apiRequest = new ApiRequest(Cart.this);
                            // The reply goes to addToWishlistResponse, which also removes the
                            // product from the cart on success.
                            apiRequest.sendRequest(Request.Method.POST, "addToWishlist", jsonObject.toString());
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        default:
                            break;
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Cart.this);
                    builder.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {

                            // OK opens the login screen. The product stays in the cart and nothing
                            // is sent.
                            Cart.this.startActivity(new Intent(Cart.this, LoginActivity.class));
                            dialog.dismiss();
                        }
                    });
                    //noinspection Deprecation
                    builder.setMessage(Html.fromHtml(Cart.this.getResources().getString(R.string.wishlist_msg))).show();
                }
            }
        };
        new AlertDialog.Builder(Cart.this).setMessage(getResources().getString(R.string.ques_move_to_wishlist)).setNegativeButton(getResources().getString(android.R.string.no), dialogClickListener).setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener).show();
    }

    public void onClickPointsApplyBtn(@SuppressWarnings("unused") View view) {
        /*
         * this will call when reward points apply btn is clicked
         */
        rewardPoints = ((EditText) codeDialog.findViewById(R.id.code_coupon)).getText().toString();
        if (!(rewardPoints.matches(""))) {
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_coupon_response), true);
            progressDialog.setCanceledOnTouchOutside(false);
            JSONObject jsonObject = new JSONObject();
            try {
                // The value is sent as text under "reward". Whether it is a valid number is left
                // to the server.
                jsonObject.put("reward", rewardPoints);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            codeDialog.dismiss();
            ApiRequest apiRequest = new ApiRequest(Cart.this);
            apiRequest.sendRequest(Request.Method.POST, "applyPoints", jsonObject.toString());
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                    dialog.dismiss();
                }
            });
            // Shown only for empty input. No request is sent and the entry dialog stays open
            // behind the warning.
            adb.setMessage(" Warning: Please enter the amount of reward points to use!").show();
        }
    }

    public void onClickUpdateCartBtn(@SuppressWarnings("unused") View view) {
        /*
         * sends the quantity shown for each item to the server
         */
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
        progressDialog.setCanceledOnTouchOutside(false);
        // These arrays are reset on each update; the request below is built only from the row
        // views and cartData.
        cartItems = new JSONArray();
        pendingItems = new JSONArray();
        pendingExtras = new JSONArray();
        LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
        try {
            JSONObject products = new JSONObject();
            // Walks cart.products in order. findViewWithTag compares with equals, so the Integer i
            // matches the tag viewCartResponse set on row i.
            for (int i = 0; i < cartData.getJSONObject("cart").getJSONArray("products").length(); i++) {
                View v = linearLayoutMain.findViewWithTag(i);
                // Maps each cart key to the quantity shown in that row. For example, rows with
                // keys a1 and b2 showing 3 and 1 give {"a1":"3","b2":"1"}, which the server reads
                // as the new quantities.
                products.put(cartData.getJSONObject("cart").getJSONArray("products").getJSONObject(i).getString("key"), ((TextView) v.findViewById(R.id.qty)).getText().toString());
            }
            // The map goes into the shared requestJson under "quantity", replacing any earlier map
            // on this instance.
            requestJson.put("quantity", products);
            ApiRequest apiRequest = new ApiRequest(Cart.this);
            // updateCartResponse dismisses the progress dialog and reloads, so the server's
            // accepted quantities replace the shown ones.
            apiRequest.sendRequest(Request.Method.POST, "updateCart", requestJson.toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the voucher code. It follows the same steps as the coupon apply: read code_coupon,
     * warn on empty, otherwise send applyVoucher.
     */
    public void onClickVoucherApplyBtn(@SuppressWarnings("unused") View view) {
        voucherCode = ((EditText) codeDialog.findViewById(R.id.code_coupon)).getText().toString();
        if (!(voucherCode.matches(""))) {
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_coupon_response), true);
            progressDialog.setCanceledOnTouchOutside(false);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("voucher", voucherCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The entry dialog closes before sending. applyVoucherResponse dismisses the progress
            // dialog.
            codeDialog.dismiss();
            ApiRequest apiRequest = new ApiRequest(Cart.this);
            apiRequest.sendRequest(Request.Method.POST, "applyVoucher", jsonObject.toString());
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                    dialog.dismiss();
                }
            });
            adb.setMessage(" Warning: Please enter a voucher code!").show();
        }
    }

    @Override
    protected void onCreate(@SuppressWarnings("SameParameterValue") Bundle savedInstanceState) {
        /*
         * On creation of this activity the following code will be executed
         */
        super.onCreate(savedInstanceState);
        // Network state is checked before any layout is set, so the offline path leaves the screen
        // with only the alert.
        checkConnection();
        if (!networkAvailable) {
            //noinspection Convert2Diamond
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            // Both offline buttons only close the alert. The cart is not loaded and no content
            // view is set.
            new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.intenet_unavailable)).setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener).setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();
        } else {
            setContentView(R.layout.activity_cart);
            app = (MobikulApplication) getApplication();
            // Only the presence of the "calledByCart" key matters; its value is not read.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("calledByCart")) {
                    calledByCart = true;
                }
            }
            /*
             * setting up the toolbar for this activity
             */
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Opening the cart resets Checkout's static checkoutState to 0.
            Checkout.checkoutState = 0;
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The width in pixels of the default display, for example 1080 on a 1080 by 1920
            // screen. Images and the entry dialog are sized from it.
            screenWidth = size.x;
            /*
             * this fuction should execute every time when user navigates to this
             * activity
             */
            loadCart();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are looked up in the menu built by BaseActivity and hidden, so the cart screen
        // shows none of the cart, bell, search or settings actions.
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_bell).setVisible(false);
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        /*
         * clears the shown items and reloads the cart for the new intent
         */
        super.onNewIntent(intent);
        // Replacing the intent makes a later restartActivity start from this new intent, not the
        // original one.
        setIntent(intent);
        ((LinearLayout) findViewById(R.id.linearLayoutMain)).removeAllViews();
        ((LinearLayout) findViewById(R.id.linearLaoyutCartTotals)).removeAllViews();
        // Both containers are cleared first because viewCartResponse only appends rows and totals.
        // Reloading without clearing would show each product twice.
        loadCart();
    }

    /**
     * Sends the shared requestJson as the body. A reply with "message" makes removePointsResponse
     * reload the cart.
     */
    public void onRemovePoint(@SuppressWarnings("unused") View view) {
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_coupon_response), true);
        progressDialog.setCanceledOnTouchOutside(false);
        ApiRequest apiRequest = new ApiRequest(Cart.this);
        apiRequest.sendRequest(Request.Method.POST, "removePoints", requestJson.toString());
    }

    /**
     * Takes the applied coupon off the cart, as onRemovePoint does with the points.
     */
    public void onRemoveCoupon(@SuppressWarnings("unused") View view) {
        // Shows the progress dialog that removeCouponResponse dismisses through
        // removePointsResponse.
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_coupon_response), true);
        progressDialog.setCanceledOnTouchOutside(false);
        new ApiRequest(Cart.this).sendRequest(Request.Method.POST, "removeCoupon", requestJson.toString());
    }

    /**
     * Takes the applied gift voucher off the cart, as onRemovePoint does with the points.
     */
    public void onRemoveVoucher(@SuppressWarnings("unused") View view) {
        // Shows the progress dialog that removeVoucherResponse dismisses through
        // removePointsResponse.
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_coupon_response), true);
        progressDialog.setCanceledOnTouchOutside(false);
        new ApiRequest(Cart.this).sendRequest(Request.Method.POST, "removeVoucher", requestJson.toString());
    }

    /**
     * The reply is read exactly like a points removal: dismiss, then show "message" and reload, or
     * show "error".
     */
    public void removeCouponResponse(String result) {
        removePointsResponse(result);
    }

    /**
     * The reply is read exactly like a points removal: dismiss, then show "message" and reload, or
     * show "error".
     */
    public void removeVoucherResponse(String result) {
        removePointsResponse(result);
    }

    public void openSellerProfile(View v) {
        // Without a seller profile activity the tap does nothing.
        if (app.getSellerProfileActivity() != null ) {
            // The tag is "profileUrl/shopTitle" as built in viewCartResponse, where profileUrl is
            // the seller's id that SellerProfile reads as "id". names[0] is the text before the
            // first slash and names[1] all the rest. For example, "7/Books/Music" gives id "7"
            // and shopName "Books/Music".
            String  [] names = v.getTag().toString().split("/", 2);
            Intent sellerProfileIntent = new Intent(Cart.this, app.getSellerProfileActivity());
            sellerProfileIntent.putExtra("id", names[0]);
            sellerProfileIntent.putExtra("shopName", names[1]);
            startActivity(sellerProfileIntent);
        }
    }

    /**
     * Handles the reply to removeFromCart from both the delete confirmation and the wishlist move.
     * The body is not read.
     */
    public void removeFromCartResponse(String result) {
        Log.d("connectoin", "remove item conn");

        // Closes the loading dialog opened through LoadingDialogHelper before the screen restarts.
        LoadingDialogHelper.loadingDialog.dismiss();
        Log.d("remove item", "preparing intent");
        restartActivity();
    }

    /**
     * A reply with "message" shows it and reloads the cart. Otherwise the "error" text is shown
     * and nothing reloads.
     */
    public void removePointsResponse(String result) {
        progressDialog.dismiss();
        try {
            pointsJson = new JSONObject(result);
            if (pointsJson.has("message")) {
                Toast.makeText(getApplicationContext(), pointsJson.getString("message"), Toast.LENGTH_LONG).show();
                restartActivity();
            } else {
                Toast.makeText(getApplicationContext(), pointsJson.getString("error"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showDialog(View view) {
        // A new dialog is built on each tap, replacing the one held in codeDialog.
        codeDialog = new Dialog(Cart.this);
        codeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        codeDialog.setContentView(R.layout.custom_dialog);
        // The tag tells which code is being entered: viewCartResponse sets 0 on the coupon views
        // and 1 on the voucher views. Any other value, including the 2 set on the reward views,
        // gets the reward points setup.
        int code = (Integer) view.getTag();
        // The dialog is 70 percent of the screen width, truncated to whole pixels. For example,
        // 1080 px gives 756 px.
        codeDialog.getWindow().setLayout((int) (screenWidth * 0.70), WindowManager.LayoutParams.WRAP_CONTENT);
        codeDialog.show();
        TextView btnCancel = (TextView) codeDialog.findViewById(R.id.btn_cancel);
        TextView btnApply = (TextView) codeDialog.findViewById(R.id.btn_apply);
        try {
            if (code == 0) {
                Log.d("coupon", "" + cartData.getJSONObject("coupon"));
                ((TextInputLayout) codeDialog.findViewById(R.id.codeInputLayout)).setHint(cartData.getJSONObject("coupon").getString("entry_coupon"));
                EditText editText = ((EditText) codeDialog.findViewById(R.id.code_coupon));
                // A value of "false" means no coupon is applied, so the field is left empty. Any
                // other value is pre-filled so the user can see or edit the current code.
                if (!cartData.getJSONObject("coupon").getString("coupon").equalsIgnoreCase("false")) {
                    editText.setText(cartData.getJSONObject("coupon").getString("coupon"));
                }
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@SuppressWarnings("unused") View v) {
                        codeDialog.dismiss();
                    }
                });
                btnApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The apply button's own view is passed on; the apply handlers do not use
                        // it.
                        onClickCouponApplyBtn(view);
                    }
                });
            } else if (code == 1) {
                Log.d("voucher", "" + cartData.getJSONObject("voucher"));
                ((TextInputLayout) codeDialog.findViewById(R.id.codeInputLayout)).setHint(cartData.getJSONObject("voucher").getString("entry_voucher"));
                EditText editText = ((EditText) codeDialog.findViewById(R.id.code_coupon));
                // A value of "false" means no voucher is applied. Any other value pre-fills the
                // field.
                if (!cartData.getJSONObject("voucher").getString("voucher").equalsIgnoreCase("false")) {
                    editText.setText(cartData.getJSONObject("voucher").getString("voucher"));
                }
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@SuppressWarnings("unused") View v) {
                        codeDialog.dismiss();
                    }
                });
                btnApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickVoucherApplyBtn(view);
                    }
                });
            } else {
                ((TextInputLayout) codeDialog.findViewById(R.id.codeInputLayout)).setHint(cartData.getJSONObject("reward").getString("entry_reward"));
                EditText editText = ((EditText) codeDialog.findViewById(R.id.code_coupon));
                // A value of "false" means no points are applied. Any other value pre-fills the
                // field with the current amount.
                if (!cartData.getJSONObject("reward").getString("reward").equalsIgnoreCase("false")) {
                    editText.setText(cartData.getJSONObject("reward").getString("reward"));
                }
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@SuppressWarnings("unused") View v) {
                        codeDialog.dismiss();
                    }
                });
                btnApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickPointsApplyBtn(view);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is not read; the reload shows what the server accepted.
     */
    public void updateCartResponse(String result) {
        progressDialog.dismiss();
        Log.d("updatecart", "preparing intent");
        restartActivity();
    }

    /**
     * Builds the whole screen from the viewCart reply. Any missing key or parse failure stops the
     * build partway, and the exception is only printed.
     */
    public void viewCartResponse(String result) {
        try {
            Log.d("viewCartResponse", "viewCartResponse");
            // Replaces the static cartData, so every tag index set below refers to this reply.
            cartData = new JSONObject(result);
            /*
             * enables the checkout button
             */
            checkoutEnabled = true;
            findViewById(R.id.proceedToCheckout2).setVisibility(View.VISIBLE);
            // The title is set only when "weight" is present and not empty.
            if (cartData.getJSONObject("cart").has("weight")) {
                if (!cartData.getJSONObject("cart").getString("weight").equalsIgnoreCase("")) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.cart));
                }
            }
            TextView errorTvCart = (TextView) findViewById(R.id.errorTv);
            TextView emptyCartTv = (TextView) findViewById(R.id.emptyCart);
            errorTvCart.setTextSize(14);
            LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
            // Whether "cart" has "products" decides between filling the rows and showing the empty
            // cart message.
            if (cartData.getJSONObject("cart").has("products")) {
                // The coupon area is shown when the coupon object has a "coupon" key. Its views
                // get tag 0 so a tap opens showDialog for coupons.
                if (cartData.getJSONObject("coupon").has("coupon")) {
                    findViewById(R.id.linearLaoyutDiscountTop).setVisibility(View.VISIBLE);
                    findViewById(R.id.linearLaoyutDiscountTop).setTag(0);
                    findViewById(R.id.couponImage).setTag(0);
                    findViewById(R.id.couponText).setTag(0);
                    findViewById(R.id.ApplyCouponText).setTag(0);
                    TextView ApplyCouponText = (TextView) findViewById(R.id.ApplyCouponText);
                    // A coupon counts as applied unless its value is "false" or empty. When
                    // applied, the prompt is hidden and the code is shown with its delete button.
                    if (!(cartData.getJSONObject("coupon").getString("coupon").equalsIgnoreCase("false") || (cartData.getJSONObject("coupon").getString("coupon").equalsIgnoreCase("")))) {
                        ApplyCouponText.setText(cartData.getJSONObject("coupon").getString("coupon"));
                        findViewById(R.id.couponText).setVisibility(View.GONE);
                        findViewById(R.id.couponImage).setVisibility(View.GONE);
                        findViewById(R.id.ApplyCouponText).setVisibility(View.VISIBLE);
                        findViewById(R.id.deleteCoupon).setVisibility(View.VISIBLE);
                    }
                }
                // The voucher area is shown when the voucher object has a "voucher" key. Its views
                // get tag 1 for showDialog.
                if (cartData.getJSONObject("voucher").has("voucher")) {
                    findViewById(R.id.linearLaoyutApplyVoucher).setVisibility(View.VISIBLE);
                    findViewById(R.id.linearLaoyutApplyVoucher).setTag(1);
                    findViewById(R.id.voucherImage).setTag(1);
                    findViewById(R.id.voucherText).setTag(1);
                    findViewById(R.id.ApplyVoucherText).setTag(1);
                    TextView ApplyVoucherText = (TextView) findViewById(R.id.ApplyVoucherText);
                    // A voucher counts as applied unless its value is "false" or empty; the same
                    // rule as the coupon.
                    if (!(cartData.getJSONObject("voucher").getString("voucher").equalsIgnoreCase("false")) && !(cartData.getJSONObject("voucher").getString("voucher").equalsIgnoreCase(""))) {
                        ApplyVoucherText.setText(cartData.getJSONObject("voucher").getString("voucher"));
                        findViewById(R.id.voucherImage).setVisibility(View.GONE);
                        findViewById(R.id.voucherText).setVisibility(View.GONE);
                        findViewById(R.id.ApplyVoucherText).setVisibility(View.VISIBLE);
                        findViewById(R.id.deleteVoucher).setVisibility(View.VISIBLE);
                    }
                }
                // The reward area is shown when the reward object has a "reward" key. Its views
                // get tag 2, which showDialog treats as reward points.
                if (cartData.getJSONObject("reward").has("reward")) {
                    findViewById(R.id.linearLayoutApplyRewardCode).setVisibility(View.VISIBLE);
                    findViewById(R.id.linearLayoutApplyRewardCode).setTag(2);
                    findViewById(R.id.rewardImage).setTag(2);
                    findViewById(R.id.rewardText).setTag(2);
                    ((TextView) findViewById(R.id.rewardText)).setText(cartData.getJSONObject("reward").getString("heading_title"));
                    findViewById(R.id.linearLayoutApplyRewardChild).setTag(2);
                    findViewById(R.id.ApplyRewardText).setTag(2);
                    TextView ApplyRewardText = (TextView) findViewById(R.id.ApplyRewardText);
                    if (!(cartData.getJSONObject("reward").getString("reward").equalsIgnoreCase("false")) && !(cartData.getJSONObject("reward").getString("reward").equalsIgnoreCase(""))) {
                        // When points are applied, the amount follows the applied_rewards label
                        // and the prompt is swapped for the delete button.
                        ApplyRewardText.setText(getString(R.string.applied_rewards) + cartData.getJSONObject("reward").getString("reward"));
                        findViewById(R.id.rewardImage).setVisibility(View.GONE);
                        findViewById(R.id.rewardText).setVisibility(View.GONE);
                        findViewById(R.id.ApplyRewardText).setVisibility(View.VISIBLE);
                        findViewById(R.id.deleteReward).setVisibility(View.VISIBLE);
                    }
                }
                // The cart count is stored as text under "cartItems" in the customerData
                // preferences. It falls back to "0" when "total_products" is absent.
                if (cartData.getJSONObject("cart").has("total_products")) {
                    SharedPreferences preferences = getSharedPreferences("customerData", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("cartItems", cartData.getJSONObject("cart").getString("total_products"));
                    editor.apply();
                } else {
                    SharedPreferences preferences = getSharedPreferences("customerData", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("cartItems", "0");
                    editor.apply();
                }
                TextView itemsOnTopTv = (TextView) findViewById(R.id.itemsOnTop);
                if (cartData.getJSONObject("cart").has("products")) {
                    errorTvCart.setText("");
                    errorTvCart.setVisibility(View.GONE);
                    // The header shows the number of product rows, which can differ from
                    // total_products when one row holds several units.
                    itemsOnTopTv.setText(getString(R.string.items) + "(" + cartData.getJSONObject("cart").getJSONArray("products").length() + ")");
                    // Builds one row per product. Each row's index is its position in
                    // cart.products.
                    for (int i = 0; i < cartData.getJSONObject("cart").getJSONArray("products").length(); i++) {
                        final int position = i;
                        JSONObject jsonObject = cartData.getJSONObject("cart").getJSONArray("products").getJSONObject(position);
                        final View v = getLayoutInflater().inflate(R.layout.item_cart, null);
                        // The row tag is the index that onClickUpdateCartBtn later finds with
                        // findViewWithTag.
                        v.setTag(i);
                        TextView sellerStringTV = (TextView) v.findViewById(R.id.sellerStringTV);
                        if(jsonObject.has("shopTitle")) {
                            Log.d("DEBUG",jsonObject.toString());
                            // The tag is profileUrl and shopTitle joined by a slash, which
                            // openSellerProfile splits at the first slash.
                            sellerStringTV.setTag(jsonObject.getString("profileUrl")+"/"+jsonObject.getString("shopTitle"));
                            sellerStringTV.setVisibility(View.VISIBLE);
                            sellerStringTV.setText(getResources().getString(R.string.by)+": "+jsonObject.getString("shopTitle"));
                        }
                        ImageView productImage = (ImageView) v.findViewById(R.id.productImage);
                        ImageLoader loader = ImageLoader.withContext(Cart.this);
                        // An empty thumb gets a placeholder. The image is a square of
                        // screenWidth/2.5 pixels, for example 432 px on a 1080 px display.
                        if (!jsonObject.getString("thumb").isEmpty()) {
                            loader.loadImage(productImage, jsonObject.getString("thumb"), (int) (screenWidth / 2.5), (int) (screenWidth / 2.5));
                        } else {
                            loader.loadPlaceholder(productImage, (int) (screenWidth / 2.5), (int) (screenWidth / 2.5));
                        }
                        final String name = jsonObject.getString("name");
                        productImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // A product named exactly "Wallet" opens the Wallet screen.
                                    // Any other name opens the product page with its id and name.
                                    if (name.equals("Wallet")) {
                                        startActivity(new Intent(Cart.this, Wallet.class));
                                    } else {
                                        Intent intent = new Intent(Cart.this, app.getProductActivityClass());
                                        intent.putExtra("idOfProduct", cartData.getJSONObject("cart").getJSONArray("products").getJSONObject(position).getString("product_id"));
                                        intent.putExtra("nameOfProduct", cartData.getJSONObject("cart").getJSONArray("products").getJSONObject(position).getString("name"));
                                        startActivity(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        TextView productNameTV = (TextView) v.findViewById(R.id.product_name);
                        productNameTV.setText(Html.fromHtml(name));
                        // Only products not named "Wallet" show the wishlist and quantity buttons,
                        // so the wallet quantity cannot be changed here.
                        if (!name.equals("Wallet")) {
                            v.findViewById(R.id.moveTOWishList).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.sub_qty).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.add_qty).setVisibility(View.VISIBLE);
                        }
                        productNameTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The wallet top-up item opens the Wallet screen, as its image does.
                                    if (name.equals("Wallet")) {
                                        startActivity(new Intent(Cart.this, Wallet.class));
                                        return;
                                    }
                                    Intent productOnCart = new Intent(Cart.this, app.getProductActivityClass());
                                    productOnCart.putExtra("idOfProduct", cartData.getJSONObject("cart").getJSONArray("products").getJSONObject(position).getString("product_id"));
                                    productOnCart.putExtra("nameOfProduct", cartData.getJSONObject("cart").getJSONArray("products").getJSONObject(position).getString("name"));
                                    startActivity(productOnCart);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // A non-empty cart-wide "error_warning" shows the banner once per product
                        // row; the text is the same each time.
                        if (!cartData.getJSONObject("cart").getString("error_warning").isEmpty()) {
                            findViewById(R.id.outOfStockError).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.outOfStockError)).setText(cartData.getJSONObject("cart").getString("error_warning"));
                            // Rows with an empty or false "stock" get red asterisks added after
                            // the name.
                            if (jsonObject.getString("stock").isEmpty() || jsonObject.getBoolean("stock") == false) {
                                productNameTV.setText(Html.fromHtml(productNameTV.getText() + "<font color=\"#FF2107\">***</font>"));
                            }
                            // Unless the cart's "checkout" value is "1", both checkout buttons are
                            // disabled and greyed. This happens only inside the warning branch.
                            if (!cartData.getJSONObject("cart").getString("checkout").equalsIgnoreCase("1")) {
                                findViewById(R.id.proceedToCheckout1).setEnabled(false);
                                findViewById(R.id.proceedToCheckout2).setEnabled(false);
                                ((Button) findViewById(R.id.proceedToCheckout1)).setTextColor(getResources().getColor(android.R.color.darker_gray));
                                ((Button) findViewById(R.id.proceedToCheckout2)).setTextColor(getResources().getColor(android.R.color.darker_gray));
                                findViewById(R.id.proceedToCheckout1).setBackgroundResource(R.drawable.accent_btn);
                                findViewById(R.id.proceedToCheckout2).setBackgroundResource(R.drawable.accent_btn);
                            }
                        }
                        String quantity = jsonObject.getString("quantity");
                        ((TextView) v.findViewById(R.id.qtyTV)).setTextSize(18);
                        TextView qty = (TextView)v.findViewById(R.id.qty);
                        // A quantity of "0" is shown as 1. The value sent by updateCart is
                        // whatever this field then shows.
                        if (!quantity.equalsIgnoreCase("0")) {
                            qty.setText(quantity);
                        } else {
                            qty.setText("1");
                        }

                        v.findViewById(R.id.add_qty).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View button) {
                                try {
                                    // Increments the shown quantity only. Nothing is sent until
                                    // Update Cart is tapped. Non-numeric text throws and is
                                    // caught, leaving the field unchanged.
                                    String qtyText = ((TextView) v.findViewById(R.id.qty)).getText().toString();
                                    ((TextView) v.findViewById(R.id.qty)).setText("" + (Integer.parseInt(qtyText) + 1));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        v.findViewById(R.id.sub_qty).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View button) {
                                String qtyText = ((TextView) v.findViewById(R.id.qty)).getText().toString();
                                // Decrements only while the result stays at least 1. For example,
                                // "2" becomes "1", and "1" stays "1".
                                if ((Integer.parseInt(qtyText) - 1) >= 1) {
                                    ((TextView) v.findViewById(R.id.qty)).setText("" + (Integer.parseInt(qtyText) - 1));
                                }
                            }
                        });
                        LinearLayout optionsLL = (LinearLayout) v.findViewById(R.id.optionsLL);
                        // Each option becomes a line with the name in bold, for example "Size: "
                        // followed by the value.
                        if (jsonObject.has("option")) {
                            for (int j = 0; j < jsonObject.getJSONArray("option").length(); j++) {
                                View v1 = getLayoutInflater().inflate(R.layout.item_cart_options, null);
                                optionsLL.addView(v1);
                                String optionName = jsonObject.getJSONArray("option").getJSONObject(j).getString("name") + ": ";
                                String optionValue = jsonObject.getJSONArray("option").getJSONObject(j).getString("value");
                                TextView tv1 = (TextView) v1.findViewById(R.id.tv1);

                                //noinspection deprecation
                                tv1.setText(Html.fromHtml("<b>" + optionName + "</b>" + optionValue));
                                tv1.setTextSize(14);
                            }
                        }
                        // The reward text is split at colons. The part before the first colon is
                        // shown in bold and the part after it as the value. For example,
                        // "Points:50" shows "Points: " then "50".
                        if (!jsonObject.getString("reward").isEmpty()) {
                            TextView points = new TextView(Cart.this);
                            points.setTextSize(14);
                            String reward = jsonObject.getString("reward");
                            String[] rewardParts = reward.split(":");
                            //noinspection Deprecation
                            points.setText(Html.fromHtml("<b>" + rewardParts[0] + ": </b>" + rewardParts[1]));
                            optionsLL.addView(points);
                        }
                        ((Button) findViewById(R.id.emptyCardBtn)).setText(getResources().getString(R.string.empty_cart_btn));
                        LinearLayout errorLL = (LinearLayout) v.findViewById(R.id.errorLL);
                        // Each message is prefixed with an asterisk. A type containing "notice" is
                        // shown in orange. Any other type is shown in red and blocks checkout for
                        // the whole cart.
                        if (jsonObject.has("messages")) {
                            for (int k = 0; k < jsonObject.getJSONArray("messages").length(); k++) {
                                View view = getLayoutInflater().inflate(R.layout.item_cart_options, null);
                                errorLL.addView(view);
                                String value = "*" + jsonObject.getJSONArray("messages").getJSONObject(k).getString("text");
                                TextView messageView = (TextView) view.findViewById(R.id.tv1);
                                messageView.setText(value);
                                messageView.setTextSize(14);
                                try {
                                    if (jsonObject.getJSONArray("messages").getJSONObject(k).getString("type").contains("notice")) {
                                        messageView.setTextColor(Color.parseColor("#E26703"));
                                    } else {
                                        checkoutEnabled = false;
                                        findViewById(R.id.proceedToCheckout2).setVisibility(View.GONE);
                                        messageView.setTextColor(Color.RED);
                                    }
                                } catch (Exception err) {
                                    Log.d("fix me", err.getMessage());
                                }
                            }
                        }
                        // The delete and wishlist buttons carry the row index that
                        // onClickDeleteItem and onClickMoveToWishListTV resolve against cartData.
                        v.findViewById(R.id.deleteBtn).setTag(i);
                        v.findViewById(R.id.moveTOWishList).setTag(i);
                        productNameTV.setTypeface(Typeface.DEFAULT_BOLD);
                        TextView price = (TextView) v.findViewById(R.id.product_price);
                        // A price of "false" hides the label with INVISIBLE, so its space in the
                        // row is kept.
                        if (!jsonObject.getString("price").equalsIgnoreCase("false")) {
                            price.setText(Html.fromHtml("<b>" + getResources().getString(R.string.price_label) + "</b> " + jsonObject.getString("price")));
                        } else {
                            price.setVisibility(View.INVISIBLE);
                        }
                        TextView subTotal = (TextView) v.findViewById(R.id.subTotal);
                        // A total of "false" hides the row subtotal the same way, keeping its
                        // space.
                        if (!jsonObject.getString("total").equalsIgnoreCase("false")) {
                            subTotal.setText(Html.fromHtml("<b>" + getResources().getString(R.string.subtotal_label) + "</b> " + jsonObject.getString("total")));
                        } else {
                            subTotal.setVisibility(View.INVISIBLE);
                        }
                        linearLayoutMain.addView(v);
                    }

                    LinearLayout linearLaoyutCartTotals = (LinearLayout) this.findViewById(R.id.linearLaoyutCartTotals);
                    // Each entry in cart.totals becomes a title and text line, in the order the
                    // server sends them.
                    for (int l = 0; l < cartData.getJSONObject("cart").getJSONArray("totals").length(); l++) {
                        View v2 = getLayoutInflater().inflate(R.layout.item_cart_total, null);
                        JSONObject jsonObject2 = cartData.getJSONObject("cart").getJSONArray("totals").getJSONObject(l);
                        Log.d("product", "hai" + cartData.getJSONObject("cart").getJSONArray("totals").getJSONObject(l));
                        ((TextView) v2.findViewById(R.id.tv1)).setText(jsonObject2.getString("title"));
                        ((TextView) v2.findViewById(R.id.tv2)).setText(jsonObject2.getString("text"));
                        linearLaoyutCartTotals.addView(v2);
                    }

                    TextView totalAmountOnTop = (TextView) findViewById(R.id.totalAmountOnTop);
                    // The last totals entry is taken as the grand total for the header. With no
                    // totals the header is hidden.
                    if (cartData.getJSONObject("cart").getJSONArray("totals").length() == 0) {
                        totalAmountOnTop.setVisibility(View.INVISIBLE);
                    } else {
                        totalAmountOnTop.setText("Total Amount : " + cartData.getJSONObject("cart").getJSONArray("totals").getJSONObject(cartData.getJSONObject("cart").getJSONArray("totals").length() - 1).getString("text"));
                    }
                }
            } else {
                // Empty cart: messages are shown, the checkout and action buttons are hidden, the
                // stored count is set to "0", and the discount area is cleared.
                errorTvCart.setText(getResources().getString(R.string.no_item_in_cart));
                emptyCartTv.setText(getResources().getString(R.string.empty_cart));
                errorTvCart.setVisibility(View.VISIBLE);
                findViewById(R.id.proceedToCheckout2).setVisibility(View.GONE);
                findViewById(R.id.linearLaoyutBtns).setVisibility(View.GONE);
                SharedPreferences preferences = getSharedPreferences("customerData", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("cartItems", "0");
                editor.apply();
                LinearLayout linearLaoyutDiscountTop = (LinearLayout) findViewById(R.id.linearLaoyutDiscountTop);
                linearLaoyutDiscountTop.removeAllViews();
                linearLaoyutDiscountTop.setVisibility(View.GONE);
            }
            // The spinner that loadCart showed is hidden once the content is built.
            findViewById(R.id.main_progress_bar).setVisibility(View.GONE);

            // With no products the header area is shown instead of the scroll view. Otherwise the
            // scroll view holding the rows and totals is shown.
            if (!cartData.getJSONObject("cart").has("products")) {
                findViewById(R.id.svHeader).setVisibility(View.VISIBLE);
                findViewById(R.id.scroll_view).setVisibility(View.GONE);
                Log.d("if", "if");
            } else {
                findViewById(R.id.svHeader).setVisibility(View.GONE);
                findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                Log.d("else", "else");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
