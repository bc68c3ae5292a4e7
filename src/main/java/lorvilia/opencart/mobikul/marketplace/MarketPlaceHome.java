/*
 * Marketplace landing screen. onCreate hides the main layout, measures the screen width and posts
 * it in a getSellData request. getSellDataResponse stores the reply in sellerData, adds one row
 * per entry of data.partners and one product card per entry of data.latest, then shows the layout
 * and hides the progress indicator. Product views carry "index/flag" tags, which openProduct and
 * the add-to-cart listener split to find the product again in sellerData. Cart and wishlist taps
 * post requests under the shared progressDialog, and addToCartResponse and addToWishlistResponse
 * dismiss it and report the result.
 */
package lorvilia.opencart.mobikul.marketplace;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.squareup.picasso.Picasso;
import com.krushikendra.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.BaseActivity;
import lorvilia.opencart.mobikul.CartBadgeHelper;
import lorvilia.opencart.mobikul.ImageLoader;
import lorvilia.opencart.mobikul.network.ApiRequest;

public class MarketPlaceHome extends BaseActivity {

    /**
     * Width of the default display in pixels, set in onCreate before the request goes out. Seller
     * thumbs are a quarter of it and product images half of it. Above 620 it enlarges seller and
     * product names.
     */
    int screenWidth;
    /**
     * Shared by the add-to-cart and wishlist taps. Each tap replaces it with a new dialog, and the
     * response handlers dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;
    /**
     * The whole getSellData reply. Product cards keep only an index in their tags and read every
     * other value from here, so it must stay in place while those cards are shown.
     */
    JSONObject sellerData;
    String userName, password;

    SharedPreferences configPreferences;


    /**
     * Hidden in onCreate and shown only once getSellDataResponse has added both sections.
     */
    LinearLayout homeLayout;
    Object imageSkuMapping = null, productNameSkuMapping = null;

    /**
     * Shared by the wishlist view of every product card; that view's tag holds the product_id.
     * Login state is read from customerData on each tap. A guest gets an info dialog and no
     * request is sent.
     */
    View.OnClickListener wishlistClickListener = new View.OnClickListener()
    {
        @Override
            public void onClick(View v)
        {
            String tag = (String) v.getTag();

            SharedPreferences sharedPreferences = getSharedPreferences("customerData", MODE_PRIVATE);
            final Boolean isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false);

            if(isLoggedIn)
            {
            //request to server
                progressDialog = ProgressDialog.show(MarketPlaceHome.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                // The dialog is indeterminate and ignores touches outside it. It stays up until
                // addToWishlistResponse dismisses it.
                progressDialog.setCanceledOnTouchOutside(false);
                JSONObject jResultsWishlist = new JSONObject();

                try
                        {
                        // With a string key and a string value this put does not throw, so the
                        // body is always {"product_id": tag}.
                        jResultsWishlist.put("product_id", tag);
                        } catch (JSONException e) {
                        e.printStackTrace();
                        }

                ApiRequest apiRequest = new ApiRequest(MarketPlaceHome.this);
                apiRequest.sendRequest(Request.Method.POST, "addToWishlist", jResultsWishlist.toString());

            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MarketPlaceHome.this);
                builder.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Html.fromHtml lets the string resource carry markup such as bold text.
                builder.setMessage(Html.fromHtml(getResources().getString(R.string.wishlist_msg))).show();

            }

        }
    };

    /**
     * Opens the product screen for a card in data.latest. Only the part of the tag before the
     * slash is used: for example "3/0" selects latest[3] and passes its product_id and name as
     * extras. If a JSON lookup fails, the failure is only logged and the activity still starts,
     * with whatever extras were set before the failure.
     */
    protected void openProduct(View view)
    {
        String tag = (String) view.getTag();
        String[] split = tag.split("/");

        Intent targetIntent = new Intent(this, application.getProductActivityClass());
        try {
            targetIntent.putExtra("idOfProduct", sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(Integer.parseInt(split[0])).getString("product_id"));
            targetIntent.putExtra("nameOfProduct", sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(Integer.parseInt(split[0])).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        startActivity(targetIntent);
    }


    /**
     * Handles an add-to-cart reply. It toasts the server message when error is "0" and a fixed
     * text otherwise, then stores the cart count taken from total and redraws the toolbar badge.
     * Any JSONException, including a missing key, is only logged.
     */
    public void addToCartResponse(String response) {
        try {
            JSONObject jResults = new JSONObject(response);
            // Dismissed as soon as the reply parses, so the dialog also closes when error or total
            // is missing.
            progressDialog.dismiss();
            if (jResults.getString("error").equalsIgnoreCase("0")) {
                Toast.makeText(getApplicationContext(), Html.fromHtml(jResults.getString("message")), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Can't be added", Toast.LENGTH_SHORT).show();
            }

            String total = jResults.getString("total");
            // The count is the text before the first space of total; for example "3 item(s) -
            // 60.00" gives "3".
            String cartCount = total.substring(0, total.indexOf(" "));


            // The count is written to customerData first, so the badge below and onResume read the
            // same stored value.
            SharedPreferences.Editor editor = getSharedPreferences("customerData", MODE_PRIVATE).edit();
            editor.putString("cartItems", cartCount);
            editor.apply();
            SharedPreferences preferences = getSharedPreferences("customerData", MODE_PRIVATE);
            // The badge is drawn on the layer drawable of the cart menu icon. It reads the stored
            // cartItems back, defaulting to "0".
            CartBadgeHelper.setBadgeCount(MarketPlaceHome.this, (LayerDrawable) cartMenuItem.getIcon(), preferences.getString("cartItems", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a wishlist reply. The dialog title is Success when error is "0" and Error otherwise.
     * The text is info when the reply has that key and message otherwise, both rendered as HTML.
     * Any exception, such as a missing key, is only logged and no dialog appears.
     */
    public void addToWishlistResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            if (jsonObject.getString("error").equalsIgnoreCase("0"))
                builder.setTitle(getResources().getString(R.string.Success));
            else
                builder.setTitle(getResources().getString(R.string.Error));

            builder.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (jsonObject.has("info")) {
                builder.setMessage(Html.fromHtml(jsonObject.getString("info"))).show();
            } else {
                builder.setMessage(Html.fromHtml(jsonObject.getString("message"))).show();
            }


        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void viewAllSellers(View view) {
    }

    /**
     * Builds the page from the getSellData reply in two passes: seller rows from data.partners,
     * then product cards from data.latest. The second pass has its own catch, so a bad product
     * entry stops the cards after it but the layout is still shown. A failure in the first pass
     * skips everything after it, including the reveal, so the progress indicator stays up.
     */
    public void getSellDataResponse(String response) {
        try {
            sellerData = new JSONObject(response);
            // A JSON null reads back from getString as the text "null". In that case the heading
            // from the layout is kept.
            if(!sellerData.getJSONObject("data").getString("text_long_time_seller").equalsIgnoreCase("null")) {
                ((TextView) findViewById(R.id.label2Heading)).setText(sellerData.getJSONObject("data").getString("text_long_time_seller").toUpperCase());
            }
            Log.d("DEBUG",sellerData.getJSONObject("data").getJSONArray("partners").toString());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // One params object with a 15-pixel bottom margin is shared by every seller row and
            // product card.
            layoutParams.setMargins(0, 0, 0, 15);

            ImageLoader imgLoader = ImageLoader.withContext(this);

            for(int i = 0;i< sellerData.getJSONObject("data").getJSONArray("partners").length();i++) {
                // Inflated without a parent and added first. The shared params set next replace
                // whatever the layout root declared.
                View view = getLayoutInflater().inflate(R.layout.long_time_sellers, null);
                ((LinearLayout) findViewById(R.id.landingSellersContainer)).addView(view);
                view.setLayoutParams(layoutParams);
                ImageView imageView = (ImageView) view.findViewById(R.id.sellerImage);

                // Both the image and the name carry the seller's customer_id as their tag. Their
                // listeners read it back and open SellerProfile with it as the "id" extra.
                imageView.setTag(sellerData.getJSONObject("data").getJSONArray("partners").getJSONObject(i).getString("customer_id"));
                // The thumb is requested as a square a quarter of the screen wide; for example
                // 270x270 on a 1080-pixel screen.
                imgLoader.loadImage(imageView, sellerData.getJSONObject("data").getJSONArray("partners").getJSONObject(i).getString("thumb"), screenWidth/4, screenWidth/4);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String id = (String) view.getTag();
                        Intent intent = new Intent(MarketPlaceHome.this, SellerProfile.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                    }
                });

                TextView name = (TextView) view.findViewById(R.id.sellerName);
                name.setText(sellerData.getJSONObject("data").getJSONArray("partners").getJSONObject(i).getString("name").toUpperCase());

                name.setTag(sellerData.getJSONObject("data").getJSONArray("partners").getJSONObject(i).getString("customer_id"));
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String id = (String) view.getTag();
                        Intent intent = new Intent(MarketPlaceHome.this, SellerProfile.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                    }
                });

                TextView location = (TextView) view.findViewById(R.id.sellerLocation);
                //Larger text on wide screens
                if (screenWidth > 620) {
                    // Above 620 pixels wide the name is drawn at 20sp instead of its layout size.
                    name.setTextSize(20f);
                }

                // A JSON null country comes back as the text "null", which selects the "From:
                // ****" placeholder.
                String loc = sellerData.getJSONObject("data").getJSONArray("partners").getJSONObject(i).getString("country");
                if (loc!=null && !loc.equals("null")) {
                    location.setText(Html.fromHtml("From: <b>" + sellerData.getJSONObject("data").getJSONArray("partners").getJSONObject(i).getString("country") + "</b>"));
                }
                else {
                    location.setText("From: ****");
                }

                TextView totalProducts = (TextView) view.findViewById(R.id.sellerTotalProducts);
                totalProducts.setText(Html.fromHtml("Total Products <b>" + sellerData.getJSONObject("data").getJSONArray("partners").getJSONObject(i).getString("total_products") + "</b>"));
            }


            try {
                if(!sellerData.getJSONObject("data").getString("text_latest_product").equalsIgnoreCase("null")) {
                    ((TextView) findViewById(R.id.label3Heading)).setText(sellerData.getJSONObject("data").getString("text_latest_product").toUpperCase());
                }
                for (int i = 0; i < sellerData.getJSONObject("data").getJSONArray("latest").length(); i++) {
                    View productView = getLayoutInflater().inflate(R.layout.card_view_for_seller, null);
                    ((LinearLayout) findViewById(R.id.latestSellersProduct)).addView(productView);
                    productView.setLayoutParams(layoutParams);
                    TextView productName = (TextView) productView.findViewById(R.id.productName);
                    productName.setText(sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("name"));
                    // Tag "i/0". openProduct reads only the index before the slash.
                    productName.setTag(i + "/" + "0");
                    //Larger text on wide screens
                    if (screenWidth > 620) {
                        productName.setTextSize(18f);
                    }
                    productName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openProduct(view);
                        }
                    });
                    TextView shortDescription = (TextView) productView.findViewById(R.id.shortDescription);
                    shortDescription.setText(sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("description"));
                    ImageView imageView = (ImageView) productView.findViewById(R.id.productImage);
                    // Product images are requested at half the screen width, square; for example
                    // 540x540 on a 1080-pixel screen.
                    imgLoader.loadImage(imageView, sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("thumb"), screenWidth / 2, screenWidth / 2);

                    imageView.setTag(i + "/" + "0");
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openProduct(view);
                        }
                    });

                    RatingBar ratingBar = (RatingBar) productView.findViewById(R.id.ratingBar);
                    // A null rating makes the bar INVISIBLE, so it still takes its space.
                    // Otherwise the text is parsed as a float, and non-numeric text throws into
                    // the catch of this pass.
                    if (sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("rating").equals("null")) {
                        ratingBar.setVisibility(View.INVISIBLE);
                    } else {
                        ratingBar.setRating(Float.parseFloat(sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("rating")));
                        ratingBar.setVisibility(View.VISIBLE);
                    }

                    TextView newPrice = (TextView) productView.findViewById(R.id.newPrice);
                    TextView price = (TextView) productView.findViewById(R.id.price);

                    // special is the text "false" when the product has no special price. Otherwise
                    // the special price takes the main price view and the regular price is shown
                    // struck through at 11.5sp.
                    if (!sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("special").equalsIgnoreCase("false")) {
                        newPrice.setText(sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("special"));
                        price.setText(sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("price"));
                        // The strike flag is added to newPrice's paint flags and the result is set
                        // on price, so price also takes newPrice's other flags.
                        price.setPaintFlags(newPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        price.setTextSize(11.5f);
                        price.setVisibility(View.VISIBLE);
                    } else {
                        newPrice.setText(sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("price"));
                        price.setVisibility(View.GONE);
                    }

                    TextView tax = (TextView) productView.findViewById(R.id.tax);
                    // A tax of "false" hides the view. Otherwise the text is prefixed with "Tax:
                    // ".
                    if (sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("tax").equalsIgnoreCase("false")) {
                        tax.setVisibility(View.GONE);
                    } else {
                        tax.setText("Tax: " + sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("tax"));
                    }

                    TextView addToCart = (TextView) productView.findViewById(R.id.addToCart);
                    // The flag after the slash is 1 when the product has options; for example
                    // latest[2] with hasOption "true" gets "2/1". A missing hasOption key counts
                    // as no options.
                    if (sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).has("hasOption") && "true".equalsIgnoreCase(sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("hasOption"))) {
                        addToCart.setTag(i + "/" + "1");
                    } else {
                        addToCart.setTag(i + "/" + "0");
                    }

                    addToCart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String tag = (String) view.getTag();
                            String[] split = tag.split("/");
                            int index = Integer.parseInt(split[0]);

                            // Flag 0 adds one unit straight to the cart. Flag 1 instead opens the
                            // product screen with the same extras as openProduct.
                            if (split[1].equals("0")) {
                                // Dismissed by addToCartResponse.
                                progressDialog = ProgressDialog.show(MarketPlaceHome.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                                progressDialog.setCanceledOnTouchOutside(false);
                                JSONObject jResults = new JSONObject();
                                try {
                                    jResults.put("product_id", sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(index).getString("product_id"));
                                    // The quantity is sent as the string "1", not as a number.
                                    jResults.put("quantity", "1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                ApiRequest apiRequest = new ApiRequest(MarketPlaceHome.this);
                                apiRequest.sendRequest(Request.Method.POST, "addToCart", jResults.toString());
                            } else {
                                Intent targetIntent = new Intent(MarketPlaceHome.this, application.getProductActivityClass());

                                try {
                                    targetIntent.putExtra("idOfProduct", sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(index).getString("product_id"));
                                    targetIntent.putExtra("nameOfProduct", sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(index).getString("name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                startActivity(targetIntent);
                            }
                        }
                    });
                    TextView wishlist = (TextView) productView.findViewById(R.id.wishlist);
                    // The product_id tag is what wishlistClickListener sends.
                    wishlist.setTag(sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("product_id"));
                    wishlist.setOnClickListener(wishlistClickListener);

                    ImageView sellerImage = (ImageView) productView.findViewById(R.id.sellerImage);
                    // Picasso shows the placeholder drawable until the seller avatar has loaded.
                    Picasso.with(this).load(sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("avatar")).placeholder(R.drawable.placeholder).into(sellerImage);
                    TextView sellerName = (TextView) productView.findViewById(R.id.sellerName);
                    sellerName.setText("Seller: " + sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("seller_name"));

                    TextView sellerLocation = (TextView) productView.findViewById(R.id.sellerLocation);


                    // Unlike the seller rows, a known country is shown on its own, without the
                    // "From:" prefix.
                    String loc = sellerData.getJSONObject("data").getJSONArray("latest").getJSONObject(i).getString("country");
                    if (loc!=null && !loc.equals("null")) {
                        sellerLocation.setText(loc);
                    }
                    else {
                        sellerLocation.setText("From: ****");
                    }

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            // Reached only when the seller pass finished. This shows the content and hides the
            // spinner.
            homeLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.marketPlaceProgress).setVisibility(View.GONE);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the toolbar, hides the content until data arrives, and posts getSellData with the
     * body {"width": screenWidth}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_place_home);


        this.configPreferences = getSharedPreferences("configureView", Context.MODE_PRIVATE);
        this.setTitle(R.string.sell);

        userName = this.configPreferences.getString("soapUserName","");
        password = this.configPreferences.getString("soapPassword","");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        homeLayout = (LinearLayout) findViewById(R.id.marketPlaceHomeLayout);
        homeLayout.setVisibility(View.GONE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // size.x is the usable display width in pixels for the current orientation; for example
        // 1080 on a 1080x1920 portrait screen.
        screenWidth = size.x;

        JSONObject jResults = new JSONObject();
        try {
            jResults.put("width", screenWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(this);
        apiRequest.sendRequest(Request.Method.POST, "getSellData", jResults.toString());
    }

    /**
     * Redraws the cart badge from the stored cartItems count, defaulting to "0", so a count stored
     * while this screen was in the background shows on return. This is skipped while cartMenuItem
     * is null.
     */
    @Override
    protected void onResume()
    {
        if(cartMenuItem!=null)
        {
            SharedPreferences preferences = getSharedPreferences("customerData", MODE_PRIVATE);
            CartBadgeHelper.setBadgeCount(MarketPlaceHome.this, (LayerDrawable) cartMenuItem.getIcon(), preferences.getString("cartItems", "0"));
        }

        super.onResume();
    }
}
