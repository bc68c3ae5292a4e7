/*
 * Shows a logged-in customer's wishlist as rows built from a JSON reply and lets them open a
 * product, add it to the cart, remove it, or send edited quantities. onCreate checks the network
 * and login state, then posts a getWishlist request. getWishlistResponse stores the reply in
 * wishlistJson and inflates one row per entry. The click listeners and updateMyWishlist read
 * entries back from wishlistJson by the index kept in each view's tag, so the rows and the stored
 * array must stay in the same order. Each action that shows progressDialog before its request
 * closes it in the matching response handler.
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
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Uses networkAvailable, cartMenuItem, toolbar and application without declaring them, so they
 * come from BaseActivity.
 */
public class MyWishlistActivity extends BaseActivity {

    /**
     * Holds the parsed list after loading; removeFromWishlistResponse replaces it with the removal
     * reply just before the screen restarts.
     */
    public JSONObject wishlistJson;
    ActionBar actionBar;
    /**
     * Shown when an add, remove or update request starts, and dismissed by that request's response
     * handler.
     */
    private Dialog progressDialog;
    /**
     * Display width in pixels, measured in onCreate; a third of it sizes each thumbnail.
     */
    int screenWidth;
    /**
     * Looked up only when the list reply is handled, so the loading spinner can be hidden on both
     * the success and the failure path.
     */
    ProgressBar progressBar;

    /**
     * checks whether a network connection is currently available
     */
    public void checkNetworkStatus() {
        // networkAvailable is true only when an active network exists and reports itself both
        // connected and available; with no active network the info is null and the result is
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        networkAvailable = networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    /**
     * handling add to cart response
     * @param jsonResponse
     */
    public void addToCartResponse(String jsonResponse) {

        try {
            final JSONObject addToCartJson = new JSONObject(jsonResponse);
            // Dismissed right after parsing, so a reply whose later fields fail still closes the
            // dialog.
            progressDialog.dismiss();
            // An "error" of "0" means success and shows the shop's message, which may hold HTML;
            // any other value shows a fixed text. The cart count below is stored in either case.
            if (addToCartJson.getString("error").equalsIgnoreCase("0")) {
                Toast.makeText(getApplicationContext(), Html.fromHtml(addToCartJson.getString("message")), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Can't be added", Toast.LENGTH_SHORT).show();
            }
            String cartValue = addToCartJson.getString("total");
            // Keeps only the text before the first space as the item count, e.g. a total of "5
            // items" stores "5".
            String cartData = cartValue.substring(0, cartValue.indexOf(" "));
            // The count is saved so onResume can redraw the badge later from "cartItems".
            SharedPreferences customerSharedPreferences = getSharedPreferences("customerData", MODE_PRIVATE);
            SharedPreferences.Editor editor = customerSharedPreferences.edit();
            editor.putString("cartItems", cartData);
            editor.apply();
            SharedPreferences customerData = getSharedPreferences("customerData", MODE_PRIVATE);
            LayerDrawable icon = (LayerDrawable) cartMenuItem.getIcon();
            CartBadgeHelper.setBadgeCount(this, icon, customerData.getString("cartItems", "0"));
            // Scales the toolbar from zero to full size around its centre over 700 ms, with a
            // slight overshoot, after the badge is updated.
            ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            scale.setDuration(700);
            scale.setInterpolator(new OvershootInterpolator());
            toolbar.startAnimation(scale);
            CartBadgeHelper.setBadgeCount(this, icon, customerData.getString("cartItems", "0"));
        } catch (JSONException e) {
            Log.d("Exception", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * handling response for getting wishlist items
     * @param jsonResponse
     */
    public void getWishlistResponse(final String jsonResponse) {
        try {
            wishlistJson = new JSONObject(jsonResponse);
            // Any "error" other than "1" is treated as success and the list is drawn; "1" shows
            // the shop's message in emptyText instead.
            if (!wishlistJson.getString("error").equalsIgnoreCase("1")) {
                JSONArray dataArray = wishlistJson.getJSONArray("wishlistData");
                LinearLayout mywishlistLayout = (LinearLayout) findViewById(R.id.mywishlistLayout);
                for (int i = 0; i < dataArray.length(); i++) {
                    // Shadows the field: inside the loop this is only the entry at index i.
                    JSONObject wishlistJson = dataArray.getJSONObject(i);
                    View childLayout = getLayoutInflater().inflate(R.layout.item_my_wishlist, null);
                    // The tag lets updateMyWishlist find this row again by index, e.g.
                    // "my_wishlist_item2" for the third entry.
                    childLayout.setTag("my_wishlist_item" + i);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(10, 10, 10, 10);
                    mywishlistLayout.addView(childLayout, layoutParams);

                    TextView tvName = (TextView) childLayout.findViewById(R.id.name);
                    tvName.setText(Html.fromHtml(wishlistJson.getString("name")));
                    // Name and image carry the Integer index so itemClickListener can read the
                    // entry back from wishlistJson.
                    tvName.setTag(i);
                    tvName.setOnClickListener(itemClickListener);

                    View tvSKU = childLayout.findViewById(R.id.sku);
                    tvSKU.setVisibility(View.GONE);

                    TextView tvQty = (TextView) childLayout.findViewById(R.id.qty);
                    tvQty.setText(wishlistJson.getString("qty"));
                    ((TextView) childLayout.findViewById(R.id.stock)).setText(getResources().getString(R.string.stock) + ": " + wishlistJson.getString("stock"));

                    TextView tvPrice = (TextView) childLayout.findViewById(R.id.price);
                    TextView tvnewPrice = (TextView) childLayout.findViewById(R.id.newPrice);
                    // A "special" other than "false" means a sale price: it goes into newPrice
                    // while the normal price is struck through, shrunk and greyed. With no special
                    // but a price, only the price shows and newPrice is hidden. If both are
                    // "false", neither view is changed.
                    if (!wishlistJson.getString("special").equalsIgnoreCase("false")) {
                        tvnewPrice.setText(wishlistJson.getString("special"));
                        tvPrice.setText(wishlistJson.getString("price"));
                        tvPrice.setPaintFlags(tvnewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        tvPrice.setTextSize(11.5f);
                        tvPrice.setTextColor(Color.parseColor("#808080"));
                        tvPrice.setVisibility(View.VISIBLE);
                    } else if (!wishlistJson.getString("price").equalsIgnoreCase("false")) {
                        tvPrice.setText(wishlistJson.getString("price"));
                        tvnewPrice.setVisibility(View.GONE);
                    }

                    Button addToCartBtn = (Button) childLayout.findViewById(R.id.addToCart);

                    RelativeLayout btnRemove = (RelativeLayout) childLayout.findViewById(R.id.removeFromWishlist);
                    // The remove button carries the product id itself rather than the index,
                    // because the remove request needs nothing else.
                    btnRemove.setTag(wishlistJson.getString("product_id"));
                    btnRemove.setOnClickListener(removeClickListener);

                    ImageView imageView = (ImageView) childLayout.findViewById(R.id.product_image);
                    ImageLoader imageLoader = ImageLoader.withContext(this);
                    // An empty thumb skips loading. Spaces become %20, e.g. "red shoe.jpg" gives
                    // "red%20shoe.jpg". The image is loaded square at a third of the screen width,
                    // e.g. 1080 px gives 360 by 360.
                    if (!wishlistJson.getString("thumb").equalsIgnoreCase("")) {
                        imageLoader.loadImage(imageView, wishlistJson.getString("thumb").replaceAll(" ", "%20"), screenWidth / 3, screenWidth / 3);
                    }
                    imageView.setTag(i);
                    imageView.setOnClickListener(itemClickListener);

                    // The tag has the form "index/flag", where flag 1 marks a product with options
                    // so the button opens its details instead of adding it. For example, "4/1" is
                    // the fifth entry with options.
                    if ("true".equalsIgnoreCase(wishlistJson.getString("hasOption"))) {
                                                addToCartBtn.setText(R.string.view_details);
                        addToCartBtn.setTag(i + "/1");
                    } else {
                        addToCartBtn.setTag(i + "/0");
                        addToCartBtn.setText(R.string.add_to_cart);
                    }
                    addToCartBtn.setOnClickListener(addToCartClickListener);
                    // The container hidden in onCreate becomes visible once a row exists; an empty
                    // wishlistData array leaves it hidden.
                    LinearLayout mywishlistContainer = (LinearLayout) findViewById(R.id.mywishlistContainer);
                    mywishlistContainer.setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
                TextView tv = (TextView) findViewById(R.id.emptyText);
                tv.setText(wishlistJson.getString("message"));
            }

            // The spinner is hidden on both paths. The catch takes any Exception, so a parse or
            // view failure still hides it and keeps the rows already built.
            progressBar = (ProgressBar) findViewById(R.id.mywishlistprogress);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            progressBar = (ProgressBar) findViewById(R.id.mywishlistprogress);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * adding listener on product click
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the Integer index set when the row was built.
            int productPosition = (Integer) view.getTag();
            String idOfProduct = "";
            String nameOfProduct = "";
            // If the lookup fails, the product screen is still started, with an empty id and name.
            try {
                nameOfProduct = wishlistJson.getJSONArray("wishlistData").getJSONObject(productPosition).getString("name");
                idOfProduct = wishlistJson.getJSONArray("wishlistData").getJSONObject(productPosition).getString("product_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The target screen's class is taken from the application object rather than named
            // here.
            Intent productIntent = new Intent(MyWishlistActivity.this, MyWishlistActivity.this.application.getProductActivityClass());
            productIntent.putExtra("idOfProduct", idOfProduct);
            productIntent.putExtra("nameOfProduct", nameOfProduct);
            startActivity(productIntent);
        }
    };

    /**
     * set removeFromWishlist OnClickListener to remove a product from wishlist
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String productId = (String) view.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(MyWishlistActivity.this);
            // Only OK sends the removal; Cancel just closes the dialog.
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int option) {
                    switch (option) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            // Touching outside does not close it, so the user waits for
                            // removeFromWishlistResponse to dismiss it.
                            progressDialog = ProgressDialog.show(MyWishlistActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.updating_wishlist), true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            JSONObject requestObject = new JSONObject();
                            try {
                                requestObject.put("product_id", productId);
                                ApiRequest apiRequest = new ApiRequest(MyWishlistActivity.this);
                                apiRequest.sendRequest(Request.Method.POST, "removeFromWishlist", requestObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                    }

                }
            };
            builder.setPositiveButton(getResources().getString(android.R.string.ok), dialogListener);
            builder.setNegativeButton(getResources().getString(android.R.string.cancel), dialogListener);
            builder.setMessage(getResources().getString(R.string.add_to_wishlist_ques)).show();
        }
    };

    /**
     * set onclick listener on add to cart or view detail button
     */
    private View.OnClickListener addToCartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Splits the "index/flag" tag, e.g. "2/0" gives position 2 with flag "0", meaning add
            // straight to the cart.
            String[] tagParts = ((String) view.getTag()).split("/");
            int productPosition = Integer.parseInt(tagParts[0]);
            if (tagParts[1].equals("0")) {
                SharedPreferences customerData = getSharedPreferences("customerData", MODE_PRIVATE);
                // A direct add needs the isLoggedIn flag in customerData; without it, a dialog
                // offers the login screen.
                if (customerData.getBoolean("isLoggedIn", false)) {
                    progressDialog = ProgressDialog.show(MyWishlistActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    JSONObject requestObject = new JSONObject();
                    try {
                        requestObject.put("product_id", wishlistJson.getJSONArray("wishlistData").getJSONObject(productPosition).getString("product_id"));
                        // Sends quantity "1" whatever the row's qty field holds.
                        requestObject.put("quantity", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApiRequest apiRequest = new ApiRequest(MyWishlistActivity.this);
                    apiRequest.sendRequest(Request.Method.POST, "addToCart", requestObject.toString());
                } else {
                    // Only OK opens LoginActivity; Cancel simply closes the dialog.
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    Intent intent = new Intent(MyWishlistActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyWishlistActivity.this);
                    builder.setMessage(R.string.you_are_not_logged_in_please_login_to_continue)
                            .setNegativeButton(MyWishlistActivity.this.getResources().getString(android.R.string.cancel), dialogListener)
                            .setPositiveButton(MyWishlistActivity.this.getResources().getString(android.R.string.ok), dialogListener)
                            .show();
                }
            } else {
                // Flag 1 opens the product page so options can be chosen there before adding.
                Intent intent = new Intent(MyWishlistActivity.this, MyWishlistActivity.this.application.getProductActivityClass());
                try {
                    intent.putExtra("idOfProduct", wishlistJson.getJSONArray("wishlistData").getJSONObject(productPosition).getString("product_id"));
                    intent.putExtra("nameOfProduct", wishlistJson.getJSONArray("wishlistData").getJSONObject(productPosition).getString("name"));
                } catch (NumberFormatException | JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }

        }
    };

    /**
     * Called when the activity is first created. If the network is available, sets up the views
     * and requests the wishlist from the api, otherwise shows an alert.
     * @param bundle - If the activity is being re-initialized after previously being shut down then
     *               this Bundle contains the data it most recently supplied in
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without a network only an alert is shown: no layout is set, no request is sent, and both
        // buttons just close it.
        checkNetworkStatus();
        if (!networkAvailable) {
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), dialogListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogListener)
                    .show();
        } else {
            setContentView(R.layout.activity_my_wishlist);
            application = (MobikulApplication) getApplication();
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            actionBar = getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            LinearLayout mywishlistContainer = (LinearLayout) findViewById(R.id.mywishlistContainer);
            // Stays hidden until getWishlistResponse adds a row.
            mywishlistContainer.setVisibility(View.GONE);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            SharedPreferences customerData = getSharedPreferences("customerData", MODE_PRIVATE);
            /*if customer is not logged in, go to login page*/
            if (!customerData.getBoolean("isLoggedIn", false)) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                // finish plus return removes this screen from the back stack and stops the
                // wishlist request from being sent for a guest.
                finish();
                return;
            }
            JSONObject requestObject = new JSONObject();
            try {
                // The width sent is the static value from MainActivity, not the screenWidth
                // measured above.
                requestObject.put("width", MainActivity.screenWidth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiRequest apiRequest = new ApiRequest(this);
            apiRequest.sendRequest(Request.Method.POST, "getWishlist", requestObject.toString());
        }
    }

    /**
     * Called after onCreate() when your activity is coming to the foreground.
     * Refreshes the cart badge with the stored cart item count.
     */
    @Override
    protected void onResume() {
        // cartMenuItem can still be null before the menu exists, so the badge is redrawn only when
        // it is present, using the stored "cartItems" with "0" as the default.
        if (cartMenuItem != null) {
            SharedPreferences customerData = getSharedPreferences("customerData", MODE_PRIVATE);
            LayerDrawable icon = (LayerDrawable) cartMenuItem.getIcon();
            CartBadgeHelper.setBadgeCount(this, icon, customerData.getString("cartItems", "0"));
        }
        super.onResume();
    }

    /**
     * handling remove from wishlist response
     * @param jsonResponse
     */
    public void removeFromWishlistResponse(final String jsonResponse) {
        try {
            // The reply overwrites wishlistJson, but only its message is read before the restart.
            wishlistJson = new JSONObject(jsonResponse);
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), wishlistJson.getString("message"), Toast.LENGTH_SHORT).show();
            // Finishing and restarting with the same intent runs onCreate again, which fetches and
            // redraws the list without the removed item.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * collects the entered quantity of each wishlist item and sends the list to the shop
     * @param view
     */
    public void updateMyWishlist(View view) {
        try {
            // Walks the stored entries and finds each row by its tag, so every entry needs a
            // matching row. The qty view is read as an EditText.
            int wishlistSize = wishlistJson.getJSONArray("wishlistData").length();
            JSONArray dataArray = new JSONArray();
            LinearLayout mywishlistLayout = (LinearLayout) findViewById(R.id.mywishlistLayout);
            for (int i = 0; i < wishlistSize; i++) {
                View childLayout = mywishlistLayout.findViewWithTag("my_wishlist_item" + i);
                EditText tvQty = (EditText) childLayout.findViewById(R.id.qty);
                JSONObject jsonObject = new JSONObject();
                // Each entry sends the wishlist "id" field, not the product_id used elsewhere.
                jsonObject.put("id", wishlistJson.getJSONArray("wishlistData").getJSONObject(i).getString("id"));
                jsonObject.put("qty", tvQty.getText().toString());
                // put(i, ...) fills the array in the same index order as the stored entries.
                dataArray.put(i, jsonObject);
            }
            // The dialog appears only after all quantities are collected; a JSON failure in the
            // loop skips both the dialog and the request.
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                    getResources().getString(R.string.processing_request_response), true);
            progressDialog.setCanceledOnTouchOutside(false);
            JSONObject requestObject = new JSONObject();
            requestObject.put("wishlist", dataArray);
            new ApiRequest(this).sendRequest(Request.Method.POST, "updateWishlist", requestObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * handling update wishlist response: the shop's message, success or not
     * @param jsonResponse
     */
    public void updateWishlistResponse(String jsonResponse) {
        try {
            JSONObject updateJson = new JSONObject(jsonResponse);
            // Dismisses the dialog opened by updateMyWishlist.
            progressDialog.dismiss();
            // The message is shown whatever the outcome. The list is not reloaded, so the quantity
            // fields keep what the user typed.
            Toast.makeText(getApplicationContext(), updateJson.getString("message"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Log.d("Exception", e.toString());
        }
    }
}
