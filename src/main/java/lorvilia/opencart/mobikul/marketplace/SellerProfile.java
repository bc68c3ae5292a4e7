/*
 * Shows one marketplace seller's profile. onCreate hides the content and posts a getSellerProfile
 * request with the seller id and the screen width. getSellerProfileResponse parses the reply into
 * profileJson, which later methods read, and fills in the header, social icons, description web
 * views, product cards, feedbacks, reviews and a map. For the map, getSellerProfileResponse calls
 * initMap when no GoogleMap is stored yet, and onMapReady stores the map and calls
 * addSellerMarker; when a map is already stored, the response calls addSellerMarker directly. The
 * contact, review, cart and wishlist actions each post a request; the response method whose name
 * matches that request closes the progress dialog the sender opened and reports the result.
 * Scrolling the app bar drives onOffsetChanged, which fades the title block and the toolbar items.
 */
package lorvilia.opencart.mobikul.marketplace;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.BaseActivity;
import lorvilia.opencart.mobikul.CartBadgeHelper;
import lorvilia.opencart.mobikul.ImageLoader;
import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Acts as the app bar scroll listener, but only after getSellerProfileResponse registers it when a
 * banner exists. It also acts as the map callback through initMap's getMapAsync.
 */
@SuppressWarnings("deprecation")
public class SellerProfile extends BaseActivity implements AppBarLayout.OnOffsetChangedListener,
        OnMapReadyCallback {
    /**
     * These are static so the static parseCoordinates can write them. addSellerMarker's
     * onPostExecute reads them right after a successful parse. Every instance of the screen shares
     * them.
     */
    private static double longitude, latitude;
    /**
     * Set from the profile reply and read by the static intent builders, which have no instance to
     * read from.
     */
    private static String facebookId;
    private static String twitterId;
    private AppBarLayout appBarLayout;
    private LinearLayout titleLayout;
    private TextView titleView;
    /**
     * progressDialog is shared by the contact, review and wishlist flows, and each matching
     * response method dismisses it. cartProgressDialog belongs only to add-to-cart and is closed
     * in addToCartResponse.
     */
    private ProgressDialog progressDialog, cartProgressDialog;
    /**
     * A single LayoutParams object is reused for every social icon, so its margins apply to all of
     * them.
     */
    private LinearLayout.LayoutParams imageLayoutParams;
    private GoogleMap googleMap;
    /**
     * Width of the display in pixels. It is sent to the server and used to size the banner and
     * product images.
     */
    private int screenWidth;
    private String sellerId;
    /**
     * Holds whichever contact or review dialog was opened last. contactSellerResponse and
     * writeReviewResponse dismiss it on success.
     */
    Dialog dialog;
    /**
     * Index 0 is the Facebook icon and index 1 the Twitter icon. The drawable id also serves as
     * the icon's click tag, so handleSocialIconClick can tell the two apart.
     */
    int[] socialIcons = {com.krushikendra.android.R.drawable.ic_facebook, com.krushikendra.android.R
            .drawable.ic_twitter};
    private Toolbar toolbar;
    private ImageView sellerImage;
    private RatingBar averageRatingBar;
    private ImageView productImage;
    /**
     * Both are assigned from the same "products" array. The card click handlers look products up
     * in productEntries by the position stored in their tag.
     */
    private JSONArray productList, productEntries;
    /**
     * Slot 0 holds the price rating, 1 the value rating and 2 the quality rating, as strings such
     * as "4.0". writeReview resets the array and postWriteReview sends it.
     */
    private String[] ratings = new String[3];
    /**
     * These flags record the state of the last fade, so each animation runs once when a threshold
     * is crossed rather than on every scroll offset.
     */
    private boolean actionItemsVisible = false;
    private boolean titleLayoutVisible = true;
    /**
     * Saved in onCreateOptionsMenu so the scroll handler and the profile response can toggle the
     * bell and search items later.
     */
    private Menu optionsMenu;
    /**
     * The parsed seller profile reply. It is null until getSellerProfileResponse runs, and the
     * review, feedback, marker and login-message code all read from it.
     */
    private JSONObject profileJson;

    public static Intent getFacebookIntent(Context context) {
        Intent profileIntent;
        try {
            // getPackageInfo throws NameNotFoundException when the app is not installed. That
            // sends control to the catch, which builds a web profile URL instead of the app URI.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Log.d("try", "inside");
            // The app URI uses the facebookId that getSellerProfileResponse stored.
            profileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + facebookId));
        } catch (Exception e) {
            Log.d("catch", "called");
            profileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/" +
                    facebookId));
        }
        return profileIntent;
    }

    public static JSONObject geocodeAddress(String address) {
        StringBuilder stringBuilder = new StringBuilder();
        // Only spaces are escaped, and every other character goes into the URL unchanged. For
        // example, "MAIN STREET" becomes "MAIN%20STREET".
        String encodedAddress = address.replaceAll(" ", "%20");
        HttpURLConnection conn = null;
        try {

            URL url = new URL("http://maps.google" + ".com/maps/api/geocode/json?address=" +
                    encodedAddress + "&sensor=false");
            // This is blocking network I/O. addSellerMarker calls the method from doInBackground
            // so the wait stays off the UI thread.
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            InputStream stream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            // Lines are joined with no separator, which is fine for JSON because line breaks there
            // are only whitespace.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The empty default is returned when the body is not valid JSON. It has no "results" key,
        // so parseCoordinates reports false for it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("jsonObject", "" + jsonObject);
        return jsonObject;
    }

    /**
     * @param jsonObject get jsonobject
     * @return boolean value
     */
    public static boolean parseCoordinates(JSONObject jsonObject) {
        // The coordinates come from the first entry of "results". A missing key, an empty array or
        // a missing location field throws JSONException, and the method then returns false.
        boolean found = false;
        try {
            // Longitude is read first. If "lng" is missing the exception occurs before either
            // static field changes, so they keep the previous seller's values.
            longitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject
                    ("geometry").getJSONObject("location").getDouble("lng");

            latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject
                    ("geometry").getJSONObject("location").getDouble("lat");
            // The method reports true only after both coordinates have been stored.
            found = true;
        }
        // the request was denied or could not be geocoded!
        catch (JSONException e) {
        }
        return found;
    }

    public static Intent getTwitterIntent(Context context) {
        Intent profileIntent;
        try {
            // This is the same install check as for Facebook. A missing Twitter app falls back to
            // the web URL built from twitterId.
            context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            profileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" +
                    twitterId));
        } catch (Exception e) {

            profileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" +
                    twitterId));
        }
        return profileIntent;
    }

    /**
     * @param targetView target view
     * @param duration   to duration
     * @param visibility visibility value
     * @return void
     * @purpose for view fade
     */
    public static void fadeView(View targetView, long duration, int visibility) {
        // Only alpha is animated; the view's visibility property never changes, so a faded-out
        // view still takes layout space. Any visibility other than VISIBLE fades out, GONE
        // included. setFillAfter keeps the end alpha, so the view stays transparent or opaque once
        // the animation ends.
        AlphaAnimation alphaAnimation;
        if (visibility == View.VISIBLE) {
            alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        }
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        targetView.startAnimation(alphaAnimation);
    }

    /**
     * @return void
     * @purpose Update the layout views visibility on the basis of given the scroll offset position
     */
    private void updateTitleLayoutVisibility(float percentage) {
        // The title block fades out once the app bar has collapsed by 30% or more. For example, an
        // offset of 150 on a range of 400 gives 0.375, which hides it.
        if (percentage >= 30f / 100) {
            // The flag check makes the fade run once per crossing even though onOffsetChanged
            // fires on every scroll step.
            if (titleLayoutVisible) {
                fadeView(titleLayout, 10, View.INVISIBLE);
                titleLayoutVisible = false;
            }
        } else {
            if (!titleLayoutVisible) {
                fadeView(titleLayout, 10, View.VISIBLE);
                titleLayoutVisible = true;
            }
        }
    }

    /**
     * @return void
     * @purpose Update the menu action items visibility on the basis of given the scroll offset
     * position
     */
    private void updateActionItemsVisibility(float percentage) {
        // The title text, bell and search items appear together only when the bar is 90% or more
        // collapsed. This relies on optionsMenu having been stored by onCreateOptionsMenu.
        if (percentage >= 90f / 100) {
            if (!actionItemsVisible) {
                fadeView(titleView, 10, View.VISIBLE);
                optionsMenu.findItem(com.krushikendra.android.R.id.action_bell).setVisible(true);
                optionsMenu.findItem(com.krushikendra.android.R.id.search).setVisible(true);
                actionItemsVisible = true;
            }
        } else {
            if (actionItemsVisible) {
                fadeView(titleView, 10, View.INVISIBLE);
                optionsMenu.findItem(com.krushikendra.android.R.id.action_bell).setVisible(false);
                optionsMenu.findItem(com.krushikendra.android.R.id.search).setVisible(false);
                actionItemsVisible = false;
            }
        }
    }

    private void bindViews() {
        // Looks up the views the scroll code fades. It must run before getSellerProfileResponse or
        // onOffsetChanged touches titleView, titleLayout or appBarLayout.
        toolbar = (Toolbar) findViewById(com.krushikendra.android.R.id.toolbar);
        titleView = (TextView) findViewById(com.krushikendra.android.R.id.main_textview_title);
        titleLayout = (LinearLayout) findViewById(com.krushikendra.android.R.id
                .main_linearlayout_title);
        appBarLayout = (AppBarLayout) findViewById(com.krushikendra.android.R.id.main_appbar);
    }

    /**
     * @return void
     * @purpose Initialize the google map of the seller location
     */
    private void initMap() {
        // Runs only while no map is stored, so later calls do not request the map again.
        if (googleMap == null) {
            Log.d("inside", "google map is null");
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(com
                    .krushikendra.android.R.id.map);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                // Replaces the current thread's policy with one that permits every operation,
                // including disk and network access, on that thread from here on.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy
                        .Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            // Without the map fragment in the layout, the user gets a toast and no marker is ever
            // placed.
            if (mapFragment == null) {
                Toast.makeText(getApplicationContext(), com.krushikendra.android.R.string
                        .sorry_unable_to_create_map, Toast.LENGTH_SHORT).show();
            } else {
                // The map arrives in onMapReady, which places the seller's marker.
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * @param draw social_icon
     * @return void
     * @purpose To add social icons
     */
    void addSocialIcon(int draw) {
        ImageView imageView = new ImageView(this);
        // The margins are set on the shared imageLayoutParams each time, so every icon ends up
        // with the same 4 px margins. Icons are appended in call order, Facebook first.
        imageLayoutParams.setMargins(4, 4, 4, 4);
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setBackgroundResource(draw);
        imageView.setPadding(5, 5, 5, 5);
        LinearLayout layout = (LinearLayout) findViewById(com.krushikendra.android.R.id
                .contact_us_with_logo_layout);
        layout.addView(imageView);
        // The drawable id is stored as the tag so one shared listener can tell which icon was
        // tapped.
        imageView.setTag(draw);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the tag back into the drawable id by parsing its string form.
                handleSocialIconClick(Integer.parseInt(v.getTag().toString()));
            }
        });
    }

    /**
     * @param iconRes social icon
     * @return void
     * @purpose To goto respective social media activity page
     */
    private void handleSocialIconClick(int iconRes) {
        // Compares against the same drawable ids used in socialIcons. Any other id does nothing.
        if (iconRes == com.krushikendra.android.R.drawable.ic_facebook) {

            startActivity(getFacebookIntent(SellerProfile.this));
        } else if (iconRes == com.krushikendra.android.R.drawable.ic_twitter) {
            startActivity(getTwitterIntent(SellerProfile.this));
        }

    }

    public void submitContactSeller(final Dialog dialog) {
        // flag drops to 0 when either field is empty. Both fields are checked, so both error
        // messages can show at once.
        int flag = 1;
        EditText subject = (EditText) dialog.findViewById(com.krushikendra.android.R.id.subject);
        String subField = subject.getText().toString().trim();
        EditText ask = (EditText) dialog.findViewById(com.krushikendra.android.R.id.ask);
        String askQuestion = ask.getText().toString().trim();

        // The text is trimmed before matches(""), so input made only of spaces counts as empty.
        if (subField.matches("")) {

            subject.setError(getString(com.krushikendra.android.R.string.your_subject) + " " +
                    getResources().getString(com.krushikendra.android.R.string.is_require_text));
            flag = 0;
        }
        if (askQuestion.matches("")) {

            ask.setError(getString(com.krushikendra.android.R.string.this_field) + " " + getResources()
                    .getString(com.krushikendra.android.R.string.is_require_text));
            flag = 0;
        }

        // The dialog stays open here. contactSellerResponse closes it only on success, and it also
        // dismisses the progress dialog opened here.
        if (flag != 0) {
            progressDialog = ProgressDialog.show(this, getResources().getString(com.krushikendra
                    .android.R.string.please_wait), getResources().getString(com.krushikendra
                    .android.R.string.processing_request_response), true);
            progressDialog.setCanceledOnTouchOutside(false);
            postContactSeller(dialog, subField, askQuestion);
        }
    }

    private void postContactSeller(Dialog dialog, String subject, String message) {
        // Subject and message are sent as strings, keyed together with the seller id from the
        // intent.
        JSONObject contactSellerJSON = new JSONObject();
        try {
            contactSellerJSON.put("seller_id", "" + sellerId);
            contactSellerJSON.put("subject", "" + subject);
            contactSellerJSON.put("message", "" + message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posts to the contactSeller endpoint. The reply is handled by contactSellerResponse,
        // which shares the progressDialog field with the sender.
        new ApiRequest(SellerProfile.this).sendRequest(Request.Method.POST, "contactSeller", contactSellerJSON.toString());
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is 0 when the bar is fully expanded and falls to -totalScrollRange when
        // it is collapsed, so the ratio runs from 0 to 1. For example, with a range of 400, an
        // offset of -380 gives 0.95, which passes both thresholds.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / maxScroll;

        // The two updates use different thresholds, 0.3 and 0.9. Between them the title block is
        // hidden but the toolbar title is not shown yet.
        updateTitleLayoutVisibility(percentage);
        updateActionItemsVisibility(percentage);
    }

    @SuppressWarnings({"ResourceType", "deprecation"})
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Hybrid shows satellite imagery with road and place labels.
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // The location, traffic, indoor and building layers are enabled only when fine or coarse
        // location is granted. setMyLocationEnabled throws SecurityException without one of those
        // permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.setTrafficEnabled(true);
            googleMap.setIndoorEnabled(true);
            googleMap.setBuildingsEnabled(true);
        }
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The map is stored before addSellerMarker runs, because onPostExecute adds the marker
        // through this field.
        this.googleMap = googleMap;
        addSellerMarker();
    }

    /**
     * Geocodes the seller's companylocality and puts its marker on the map, with the camera on it.
     * Runs once both the profile and the map are there.
     */
    private void addSellerMarker() {
        try {
            final MarkerOptions markerOptions = new MarkerOptions();
            // The locality is upper-cased and used both as the geocoding query and as the marker
            // title. It sits in a final array so the anonymous task can read it.
            final String locality[] = {profileJson.getString("companylocality").toString().toUpperCase()};
            // Geocoding goes over the network, so it runs off the UI thread; the marker is added
            // back on it.
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... params) {
                    return geocodeAddress(locality[0]);
                }

                @Override
                protected void onPostExecute(JSONObject json) {
                    // When geocoding fails, the map stays without a marker and the location error
                    // text is shown.
                    if (!parseCoordinates(json)) {
                        findViewById(com.krushikendra.android.R.id.error_tv_location).setVisibility(View.VISIBLE);
                        return;
                    }
                    // The static coordinates were filled by the parseCoordinates call just above.
                    markerOptions.position(new LatLng(latitude, longitude));
                    markerOptions.title(locality[0]);
                    Marker marker = googleMap.addMarker(markerOptions);
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(marker.getPosition());
                    // The camera is centred on the marker at zoom level 5.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerOptions.getPosition(), 5));
                }
            }.execute();
        } catch (Exception e) {
            // Catches failures while building the task, such as a missing "companylocality" key.
            // Those leave the map without a marker.
            Log.d("Exception in map", "" + e);
        }
    }

    public void addToCartResponse(String response) {

        try {
            JSONObject resObject = new JSONObject(response);
            // The progress dialog closes once the reply parses, whether or not the cart add
            // succeeded.
            cartProgressDialog.dismiss();
            // An "error" value of "0" means success and shows the server's message as HTML. Any
            // other value shows a fixed failure toast.
            if (resObject.getString("error").equalsIgnoreCase("0")) {
                Toast.makeText(getApplicationContext(), Html.fromHtml(resObject.getString
                        ("message")), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Can't be added", Toast
                        .LENGTH_SHORT).show();
            }
            //total update
            String subTotal = resObject.getString("total");
            // Keeps the text of "total" up to its first space and stores it as the cart count. For
            // example, "3 item(s) - $40.00" stores "3".
            int spaceIndex = subTotal.indexOf(" ");
            subTotal = subTotal.substring(0, spaceIndex);
            SharedPreferences.Editor editor = getSharedPreferences("customerData",
                    Context.MODE_PRIVATE).edit();
            editor.putString("cartItems", subTotal);
            editor.apply();
            // The count is read back from the same "customerData" preferences that were just
            // edited. The cart menu icon is cast to a LayerDrawable and given that count through
            // CartBadgeHelper.
            SharedPreferences customerPrefs = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            LayerDrawable icon = (LayerDrawable) cartMenuItem.getIcon();
            CartBadgeHelper.setBadgeCount(this, icon, customerPrefs.getString("cartItems", "0"));
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    public void addToWishlistResponse(String response) {

        try {
            JSONObject wishlistResponse = new JSONObject(response);
            // Closes the progress dialog opened by the wishlist click handler.
            progressDialog.dismiss();
            AlertDialog.Builder alertWishlistBox = new AlertDialog.Builder(this);
            // The title says Success when "error" is "0" and Error otherwise. The message comes
            // from the server either way.
            if (wishlistResponse.getString("error").equalsIgnoreCase("0")) {
                alertWishlistBox.setTitle(getResources().getString(com.krushikendra.android.R
                        .string.Success));
            } else {
                alertWishlistBox.setTitle(getResources().getString(com.krushikendra.android.R
                        .string.Error));
            }
            alertWishlistBox.setNegativeButton(getResources().getString(android.R
                            .string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // The "info" text is shown when present, otherwise "message". Both are rendered as
            // HTML in the alert.
            if (wishlistResponse.has("info")) {
                alertWishlistBox.setMessage(Html.fromHtml(wishlistResponse.getString("info")))
                        .show();
            } else {
                alertWishlistBox.setMessage(Html.fromHtml(wishlistResponse.getString("message")))
                        .show
                                ();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void renderReviews(int reviewCount) {
        int i = 0;
        // reviewCount is the length of profileJson's "reviews" array, passed in by
        // getSellerProfileResponse. Each pass adds four views to productReview: a name and date
        // row, the comment, a small rating bar and a divider.
        while (i < reviewCount) {
            try {
                JSONObject review = profileJson.getJSONArray("reviews").getJSONObject(i);

                TextView comment = new TextView(this);
                TextView name = new TextView(this);
                TextView date = new TextView(this);
                RatingBar ratingBar = new RatingBar(this, null, android.R.attr
                        .ratingBarStyleSmall);
                LinearLayout horiLinearLayout = new LinearLayout(this);
                horiLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                // The row uses RelativeLayout params with match_parent width so that name and date
                // can share it.
                horiLinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup
                        .LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                horiLinearLayout.setPadding(2, 2, 2, 2);

                name.setText(review.getString("author"));
                // Name and date both get weight 1.0, so each takes half of the row.
                name.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, ViewGroup
                        .LayoutParams.MATCH_PARENT, 1.0f));
                name.setTextSize(14);
                name.setTypeface(null, Typeface.BOLD);
                name.setBackgroundResource(com.krushikendra.android.R.drawable.rect_shape);
                name.setPadding(20, 5, 5, 10);

                date.setText(review.getString("date_added"));
                date.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, ViewGroup
                        .LayoutParams.MATCH_PARENT, 1.0f));
                date.setTypeface(null, Typeface.ITALIC);
                // The date is aligned to the end so it sits against the right edge of its half.
                date.setGravity(Gravity.END);
                date.setBackgroundResource(com.krushikendra.android.R.drawable.rect_shape);
                date.setPadding(5, 5, 20, 10);

                horiLinearLayout.addView(name);
                horiLinearLayout.addView(date);

                comment.setText(review.getString("text"));
                ratingBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup
                        .LayoutParams.WRAP_CONTENT, ViewGroup
                        .LayoutParams.WRAP_CONTENT));

                // The rating arrives as a string. A value that does not parse throws, which lands
                // in the catch below.
                ratingBar.setRating(Float.parseFloat(review.getString("rating")));

                ((LinearLayout) findViewById(com.krushikendra.android.R.id.productReview)).addView
                        (horiLinearLayout);
                ((LinearLayout) findViewById(com.krushikendra.android.R.id.productReview))
                        .addView(comment);
                ((LinearLayout) findViewById(com.krushikendra.android.R.id.productReview))
                        .addView
                                (ratingBar);
                ((LinearLayout) findViewById(com.krushikendra.android.R.id.productReview))
                        .addView(createDividerView());
            } catch (Exception e) {
                Log.d("Error", e.toString());
                // The first bad review stops the loop. Reviews already added stay on screen and
                // the later ones are skipped.
                break;
            }
            i++;
        }
    }

    public void submitReview(final Dialog dialog) {
        int flag = 1;
        EditText name = (EditText) dialog.findViewById(com.krushikendra.android.R.id.user_name);
        String nameField = name.getText().toString().trim();
        EditText comment = (EditText) dialog.findViewById(com.krushikendra.android.R.id.cmt);
        String commentField = comment.getText().toString().trim();


        // The same trimmed-empty check as in submitContactSeller. The labels "Your Name" and "Your
        // Comment" are fixed English text, with the required-text resource appended.
        if (nameField.matches("")) {

            name.setError("Your Name " + getResources().getString(com.krushikendra.android.R
                    .string.is_require_text));
            flag = 0;
        }
        if (commentField.matches("")) {

            comment.setError("Your Comment " + getResources().getString(com.krushikendra.android.R
                    .string.is_require_text));
            flag = 0;
        }
        if (flag != 0) {
            progressDialog = ProgressDialog.show(this, getResources().getString(com.krushikendra
                    .android.R.string.please_wait), getResources().getString(com.krushikendra
                    .android.R.string.processing_request_response), true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Sends the ratings array as the rating bars in the dialog left it; untouched bars
            // still hold "0.0".
            postWriteReview(dialog, nameField, commentField, ratings);
        }

    }

    private void postWriteReview(Dialog dialog, String name, String comment, String[] reviewRatings) {
        JSONObject writeReviewJSON = new JSONObject();
        try {
            writeReviewJSON.put("seller_id", "" + sellerId);
            writeReviewJSON.put("name", "" + name);
            writeReviewJSON.put("text", "" + comment);
            // The array order maps to the keys: slot 0 to price_rating, slot 1 to value_rating and
            // slot 2 to quality_rating.
            writeReviewJSON.put("price_rating", "" + reviewRatings[0]);
            writeReviewJSON.put("value_rating", "" + reviewRatings[1]);
            writeReviewJSON.put("quality_rating", "" + reviewRatings[2]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posts to writeReview. The reply is handled by writeReviewResponse, which closes the
        // shared progressDialog.
        new ApiRequest(SellerProfile.this).sendRequest(Request.Method.POST, "writeReview", writeReviewJSON.toString());
    }

    public void renderFeedbacks(int feedbackCount) {
        int i = 0;
        // For each feedback this adds the nickname, date and review text to the reviews layout,
        // then three labelled rating rows and a divider. A failure on any entry ends the loop, as
        // in renderReviews.
        while (i < feedbackCount) {
            try {
                JSONObject review = profileJson.getJSONArray("feedbacks").getJSONObject(i);

                TextView comment = new TextView(this);
                TextView name = new TextView(this);
                TextView date = new TextView(this);
                name.setText(review.getString("nickname"));
                name.setPadding(0, 10, 10, 0);
                name.setTextSize(16);
                name.setTypeface(null, Typeface.BOLD);
                date.setText(review.getString("createdate"));
                date.setPadding(0, 10, 10, 10);
                comment.setText(review.getString("review"));
                comment.setPadding(0, 10, 10, 5);

                ((LinearLayout) findViewById(com.krushikendra.android.R.id.reviews)).addView(name);
                ((LinearLayout) findViewById(com.krushikendra.android.R.id.reviews)).addView(date);
                ((LinearLayout) findViewById(com.krushikendra.android.R.id.reviews)).addView
                        (comment);

                // The row labels come from the top level of the profile, not from the feedback
                // entry. Only the price label has its colons removed, so "Price:" becomes "Price".
                String feedVariable[] = {profileJson.getString("text_price").replace(":", ""), profileJson.getString("text_value"), profileJson.getString
                        ("text_quality")};

                // These keys line up by index with the labels above. Each one names a rating field
                // inside the feedback entry.
                String ratingName[] = {"feedprice", "feedvalue", "feedquality"};
                for (int j = 0; j < ratingName.length; j++) {
                    TextView feed = new TextView(this);
                    RatingBar ratingBar = new RatingBar(this, null, android.R.attr
                            .ratingBarStyleSmall);
                    feed.setText(feedVariable[j]);
                    feed.setPadding(0, 0, 10, 0);
                    ratingBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup
                            .LayoutParams.WRAP_CONTENT, ViewGroup
                            .LayoutParams.WRAP_CONTENT));
                    LinearLayout horiLinearLayout=new LinearLayout(this);
                    horiLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // A missing key or a non-numeric rating throws here. That abandons the current
                    // feedback partway and stops the loop.
                    ratingBar.setRating(Float.parseFloat(review.getString(ratingName[j])));
                    horiLinearLayout.addView(feed);
                    horiLinearLayout.addView(ratingBar);
                    horiLinearLayout.setPadding(2, 2, 2, 2);

                    ((LinearLayout) findViewById(com.krushikendra.android.R.id.reviews)).addView
                                (horiLinearLayout);
                }

                ((LinearLayout) findViewById(com.krushikendra.android.R.id.reviews)).addView
                        (createDividerView());
            } catch (Exception e) {
                Log.d("Error", e.toString());
                break;
            }
            i++;
        }
    }

    /**
     * @param v view
     * @return void
     * @purpose To open the contact seller dialog
     */
    public void contactSeller(View v) {
        // customerPrefs is inherited from BaseActivity. Guests get an alert carrying the profile's
        // "text_login" text instead of the dialog.
        if (customerPrefs.getBoolean("isLoggedIn", false)) {
            // The new dialog replaces the one in the shared dialog field, which
            // contactSellerResponse later dismisses.
            dialog = new Dialog(SellerProfile.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(com.krushikendra.android.R.layout.contact_seller);
            dialog.show();
            // The heading's own text is wrapped in bold and followed by a red asterisk to mark the
            // field as required. The same is then done for the question heading.
            String requiredField = "<B>" + ((TextView) dialog.findViewById(com.krushikendra
                    .android.R.id.subject_heading)).getText().toString() + "<B><font color=#FF2107>*</font>";

            ((TextView) dialog.findViewById(com.krushikendra.android.R.id.subject_heading))
                    .setText(Html.fromHtml(requiredField));
            requiredField = "<B>" + ((TextView) dialog.findViewById(com.krushikendra.android.R.id.ask_heading))
                    .getText().toString() + "<B><font color=#FF2107>*</font>";
            ((TextView) dialog.findViewById(com.krushikendra.android.R.id.ask_heading)).setText
                    (Html.fromHtml(requiredField));
            TextView cancelButton = (TextView) dialog.findViewById(com.krushikendra.android.R.id
                    .btn_cancel);
            dialog.setTitle(null);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            TextView applyButton = (TextView) dialog.findViewById(com.krushikendra.android.R.id
                    .btn_apply);
            // Apply only validates and sends. The dialog stays open until a successful reply
            // arrives.
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitContactSeller(dialog);
                }
            });

        } else {
            AlertDialog.Builder alertLoginBox = new AlertDialog.Builder(SellerProfile.this);
            alertLoginBox.setNegativeButton(getResources().getString(android.R.string.ok), new
                    DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            try {
                // This needs profileJson, so it depends on the profile reply having arrived.
                alertLoginBox.setMessage(profileJson.getString("text_login")).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void contactSellerResponse(String response) {
        Log.d("", "" + response);
        try {
            JSONObject contactSellerResponse = new JSONObject(response);
            // Closes the progress dialog that submitContactSeller opened.
            progressDialog.dismiss();
            // On success the contact dialog is dismissed. On failure the server's message is shown
            // and the dialog stays open so the user can edit and resend.
            if (contactSellerResponse.getString("error").equalsIgnoreCase("0")) {
                Toast.makeText(getApplicationContext(), "" + getString(com.krushikendra.android.R
                        .string.succesfully_send),
                        Toast
                                .LENGTH_LONG).show();
                dialog.dismiss();

            } else {
                Toast.makeText(getApplicationContext(), Html.fromHtml(contactSellerResponse.getString("message")), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public View createDividerView() {
        // A new view is built on each call because a View can have only one parent. Every review
        // and feedback therefore needs its own divider.
        View v = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, 2);  //2px height
        // The 2 px height and 5 px margins are raw pixels, so the divider looks thinner on dense
        // screens.
        params.setMargins(0, 5, 0, 5);  //These values are in pixels
        v.setLayoutParams(params);
        v.setBackgroundColor(0xFF9b9b9b);  //Hex color code
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.krushikendra.android.R.layout.activity_seller_profile);
        toolbar=(Toolbar)findViewById(com.krushikendra.android.R.id.toolbar);
        // The toolbar must be installed as the action bar before getSupportActionBar is called
        // below.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindViews();
        // The action bar shows no title. The seller's name is shown in titleView instead, under
        // the control of the scroll fading.
        setTitle(null);
        sellerImage = (CircleImageView) findViewById(com.krushikendra.android.R.id.sellerImage);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // The display size is in pixels. Its width feeds the image sizes and the request body.
        display.getSize(size);
        screenWidth = size.x;
        imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The intent extras must include "id"; it identifies the seller in every request this
        // screen sends.
        sellerId = getIntent().getExtras().getString("id");

        // The content stays hidden until getSellerProfileResponse has filled it, and that method
        // reveals it at the end.
        findViewById(com.krushikendra.android.R.id.container_seller_profile).setVisibility(View.GONE);

        JSONObject sellerProfileJson = new JSONObject();
        try {
            // The screen width travels with the request alongside the seller id.
            sellerProfileJson.put("width", screenWidth);
            sellerProfileJson.put("id", sellerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(SellerProfile.this).sendRequest(Request.Method.POST, "getSellerProfile", sellerProfileJson.toString());
    }

    /**
     * @param menu menu
     * @return boolean value
     * @purpose Initiate the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the menu and applies the current actionItemsVisible flag. If the profile reply
        // came first and had no banner, the bell and search items are already visible when the
        // menu is built.
        super.onCreateOptionsMenu(menu);
        optionsMenu = menu;
        menu.findItem(com.krushikendra.android.R.id.action_bell).setVisible(actionItemsVisible);
        menu.findItem(com.krushikendra.android.R.id.search).setVisible(actionItemsVisible);
        return true;
    }

    /**
     * @param v view
     * @return void
     * @purpose To open seller various writereview on page
     */
    public void writeReview(View v) {
        // Guests get the "text_login" alert instead of the review dialog, as in contactSeller.
        if (customerPrefs.getBoolean("isLoggedIn", false)) {
            dialog = new Dialog(SellerProfile.this);
            // Ratings start at the untouched bars' 0 for each new review.
            ratings = new String[]{"0.0", "0.0", "0.0"};
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(com.krushikendra.android.R.layout.custom_review_dialog_mp);
            dialog.show();
            String requiredField = "<B>" + ((TextView) dialog.findViewById(com.krushikendra.android.R.id.nameHeading)).getText().toString() + "<B><font color=#FF2107>*</font>";
            ((TextView) dialog.findViewById(com.krushikendra.android.R.id.nameHeading)).setText
                    (Html.fromHtml(requiredField));

            requiredField = "<B>" + ((TextView) dialog.findViewById(com.krushikendra.android.R
                    .id.cmtHeading)).getText().toString() + "<B><font color=#FF2107>*</font>";
            ((TextView) dialog.findViewById(com.krushikendra.android.R.id.cmtHeading))
                    .setText(Html
                            .fromHtml(requiredField));
            RatingBar ratingPrice = (RatingBar) dialog.findViewById(com.krushikendra.android.R
                    .id.feedprice);
            // A step size of 1 limits each bar to whole stars. Each bar's listener writes into its
            // own slot of the ratings array.
            ratingPrice.setStepSize(1);
            ratingPrice.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean
                        fromUser) {
                    // The rating is stored in text form, so three stars becomes "3.0".
                    ratings[0] = rating + "";
                }
            });
            RatingBar ratingValue = (RatingBar) dialog.findViewById(com.krushikendra.android
                    .R.id.feedvalue);
            ratingValue.setStepSize(1);
            ratingValue.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean
                        fromUser) {
                    ratings[1] = rating + "";
                }
            });
            // The bar with id feedquantity fills slot 2, which postWriteReview sends as
            // quality_rating.
            RatingBar ratingQuality = (RatingBar) dialog.findViewById(com.krushikendra.android
                    .R.id.feedquantity);
            ratingQuality.setStepSize(1);
            ratingQuality.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean
                        fromUser) {
                    ratings[2] = rating + "";
                }
            });

            TextView cancelButton = (TextView) dialog.findViewById(com.krushikendra.android.R.id
                    .btn_cancel);
            dialog.setTitle(null);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            TextView applyButton = (TextView) dialog.findViewById(com.krushikendra.android.R.id
                    .btn_apply);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ratings array is read when Apply is pressed, after the listeners above
                    // have updated it.
                    submitReview(dialog);
                }
            });

        } else {
            AlertDialog.Builder alertLoginBox = new AlertDialog.Builder(SellerProfile.this);
            alertLoginBox.setNegativeButton(getResources().getString(android.R.string.ok), new
                    DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            try {
                alertLoginBox.setMessage(profileJson.getString("text_login")).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeReviewResponse(String response) {
        Log.d("", "" + response);
        try {
            JSONObject writeReviewResponse = new JSONObject(response);
            // Closes the shared progress dialog opened by submitReview.
            progressDialog.dismiss();
            // The server's data.text is shown whatever the outcome, so both success and failure
            // replies need that field.
            Toast.makeText(getApplicationContext(), "" + writeReviewResponse.getJSONObject("data")
                    .getString("text"), Toast.LENGTH_LONG).show();
            // The review dialog closes only on success. On failure the entered text stays for
            // another try.
            if (writeReviewResponse.getString("error").equalsIgnoreCase("0")) {
                dialog.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * @param response response of get seller profile
     * @return void
     * @purpose To show seller profile
     */
    @SuppressWarnings("deprecation")
    public void getSellerProfileResponse(String response) {
        try {
            // profileJson is assigned first because the helper methods called below, and the later
            // dialogs, read it.
            profileJson= new JSONObject(response);
            ImageView avatarView = (ImageView) findViewById(com.krushikendra.android.R.id.sellerImage);
            // An empty avatar URL hides the image. Otherwise it is loaded at 120 by 120.
            if (!profileJson.getString("avatar").equalsIgnoreCase("")) {
                ImageLoader.withContext(this).loadImage(avatarView, profileJson.getString("avatar"), 120, 120);
                sellerImage=avatarView;
            } else {
                sellerImage=avatarView;
                sellerImage.setVisibility(View.GONE);
            }
            ImageView bannerImage = (ImageView) findViewById(com.krushikendra
                    .android.R.id.banner);
            // The banner is loaded at the screen width by width divided by 1.2. For example, 1080
            // gives 1080 by 900.
            if (!profileJson.getString("companybanner").equalsIgnoreCase("")) {
                ImageLoader.withContext(this).loadImage(bannerImage, profileJson.getString
                        ("companybanner"), screenWidth, (int) (screenWidth / 1.2));
                // Scroll-driven fading is wired only when a banner is shown, and the title starts
                // transparent until the bar is nearly collapsed.
                if (appBarLayout != null) {
                    appBarLayout.addOnOffsetChangedListener(this);
                }
                fadeView(titleView, 0, View.INVISIBLE);
            } else {
                bannerImage.setVisibility(View.GONE);
                fadeView(titleView, 0, View.VISIBLE);
                // Without a banner, the title and toolbar items are shown at once. The flag is set
                // so onCreateOptionsMenu shows the items if the menu is created after this.
                actionItemsVisible = true;
                if (optionsMenu != null) {
                    optionsMenu.findItem(com.krushikendra.android.R.id.action_bell).setVisible(true);
                    optionsMenu.findItem(com.krushikendra.android.R.id.search).setVisible(true);
                }
                // Without a banner, the avatar is moved to a fixed pixel offset of 64 by 16.
                sellerImage.setX(64);
                sellerImage.setY(16);
            }
            ((TextView) findViewById(com.krushikendra.android.R.id.fromLocation)).setText
                    (profileJson.getString("text_from") + " " + profileJson.getString("country"));

            ((TextView) findViewById(com.krushikendra.android.R.id.name)).setText(profileJson
                    .getString("firstname") + " " + profileJson.getString("lastname"));
            titleView.setText(profileJson.getString("firstname") + " " + profileJson.getString
                    ("lastname"));
            averageRatingBar = (RatingBar) findViewById(com.krushikendra.android
                    .R.id.avgRateValue);
            // When "average_rating" is absent, the average label is hidden but the bar stays, with
            // its default rating.
            if (profileJson.has("average_rating")) {
                averageRatingBar.setRating(Float.parseFloat(profileJson.getString("average_rating")));
            } else {
                ((TextView) findViewById(com.krushikendra.android
                        .R.id.avgRating)).setVisibility(View.GONE);
            }
            // Layer 2 of the rating bar's drawable holds the filled stars, which are tinted with
            // the selected filter colour.
            LayerDrawable stars = (LayerDrawable) averageRatingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(getResources().getColor(com.krushikendra.android
                    .R.color.filter_color_selected), PorterDuff.Mode.SRC_ATOP);
            ((TextView) findViewById(com.krushikendra.android.R.id.contactNo)).setText("Call: " +
                    profileJson.getString("telephone"));
            ((TextView) findViewById(com.krushikendra.android.R.id.email)).setText("Email: " +
                    profileJson.getString("email"));
            // The ids are stored in static fields for getFacebookIntent and getTwitterIntent. An
            // icon is added only for an id that is not empty.
            facebookId = profileJson.getString("facebookid");
            twitterId = profileJson.getString("twitterid");
            if (!profileJson.getString("facebookid").equalsIgnoreCase("")) {
                addSocialIcon(socialIcons[0]);
            }
            if (!profileJson.getString("twitterid").equalsIgnoreCase("")) {
                addSocialIcon(socialIcons[1]);
            }
            if (!profileJson.getString("shortprofile").equalsIgnoreCase("")) {
                WebView sellerProfileWebView = new WebView(this);
                // Html.fromHtml decodes character entities and drops tags, and its plain text is
                // then loaded into the WebView as HTML. Escaped markup in the field is rendered as
                // markup.
                String shortProfileTag = Html.fromHtml(profileJson.getString("shortprofile"))
                        .toString();
                Log.d("html", "" + shortProfileTag);
                sellerProfileWebView.setFocusable(true);
                // A null base URL and the "utf-8" encoding are passed for the decoded string.
                sellerProfileWebView.loadDataWithBaseURL(null, shortProfileTag,
                        "text/html"
                        , "utf-8", null);
                ((LinearLayout) findViewById(com.krushikendra.android
                        .R.id.sellerProfile)).addView(sellerProfileWebView);
            } else {

                ((CardView) findViewById(com.krushikendra.android
                        .R.id.sellerprofile_cv)).setVisibility(View.GONE);
            }
            // Company description handling is the same as for the short profile; an empty value
            // hides its card.
            if (!profileJson.getString("companydescription").equalsIgnoreCase("")) {
                WebView aboutSellerWebView = new WebView(this);
                String aboutShortProfileTag = Html.fromHtml(profileJson
                        .getString("companydescription")).toString();
                Log.d("html", "" + aboutShortProfileTag);
                aboutSellerWebView.setFocusable(true);
                aboutSellerWebView.loadDataWithBaseURL(null, aboutShortProfileTag, "text/html",
                        "utf-8", null);
                ((LinearLayout) findViewById(com.krushikendra.android.R.id
                        .aboutSeller)).addView(aboutSellerWebView);
            } else {
                ((CardView) findViewById(com.krushikendra.android
                        .R.id.aboutSeller_cv)).setVisibility(View.GONE);
            }
            LinearLayout sellerProductCollection = (LinearLayout) findViewById(com.krushikendra
                    .android.R.id.sellerCollection);
            Log.d("responseObject", "==" + profileJson);

            productEntries = profileJson.getJSONArray("products");

            sellerProductCollection.setTag("featuredProducts");
            //to convert dp into px
            int scaleListPadding = (int) (12 * getResources().getDisplayMetrics().density);
            String message = "";
            // The server's "text_empty" message is optional, and an empty string is shown when it
            // is missing.
            if (profileJson.has("text_empty")) {
                message = profileJson.getString("text_empty");
            }
            productList = profileJson.getJSONArray("products");
            Log.d("products", "  " + productList);
            // With no products, only the empty-collection message is shown and no cards are built.
            if (productList.length() <= 0) {
                findViewById(com.krushikendra.android.R.id
                        .error_product_collection).setVisibility(View.VISIBLE);
                ((TextView) findViewById(com.krushikendra.android.R.id
                        .error_product_collection)).setText(message);
            } else {

                for (int j = 0; j < productList.length(); j++) {
                    // Each card is inflated without a parent and then appended to the collection
                    // in array order.
                    View l = getLayoutInflater().inflate(com.krushikendra.android.R.layout.item_product_list_view, null);
                    sellerProductCollection.addView(l);

                    try {
                        RelativeLayout rl = (RelativeLayout) l.findViewById(com.krushikendra.android.R.id
                                .productImageLayout);
                        RelativeLayout.LayoutParams paramsRL = (RelativeLayout.LayoutParams)
                                rl.getLayoutParams();
                        // The image box is a square whose side is the screen width divided by 2.5.
                        // For example, 1080 gives 432 px.
                        paramsRL.width = (int) (screenWidth / 2.5);
                        paramsRL.height = (int) (screenWidth / 2.5);
                        rl.setLayoutParams(paramsRL);
                        l.setTag(j);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ((RelativeLayout) l.findViewById(com.krushikendra.android.R.id.list)).setPadding(scaleListPadding, 0, scaleListPadding, scaleListPadding);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Button addToCart = (Button) l.findViewById(com.krushikendra
                            .android.R.id.addToCart);
                    ImageView wishlist = (ImageView) l.findViewById(com.krushikendra.android.R.id
                            .wishlist);
                    JSONObject jsonObject1 = productEntries.getJSONObject(j);
                    // The button tag is "position/flag". Products with options get flag 1 and a
                    // View button that opens the product screen; all others get flag 0 and a
                    // direct add-to-cart button.
                    if ("true".equalsIgnoreCase(jsonObject1.getString("hasOption"))) {
                        String tag = j + "/1";
                        addToCart.setText("View");
                        addToCart.setTag(tag);

                    } else {
                        addToCart.setTag(j + "/0");
                        addToCart.setText("Add to cart");
                    }
                    addToCart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag is split on "/" to get the position and the flag back.
                            String tag[] = ((String) v.getTag()).split("/");
                            int position = Integer.parseInt(tag[0]);
                            // Flag 0 posts addToCart with a quantity of 1 and shows
                            // cartProgressDialog, which addToCartResponse closes.
                            if (tag[1].equals("0")) {
                                cartProgressDialog = ProgressDialog.show(SellerProfile.this, getResources().getString(com.krushikendra.android.R.string.please_wait),
                                        getResources().getString(com.krushikendra.android.R.string.processing_request_response), true);
                                cartProgressDialog.setCanceledOnTouchOutside(false);
                                JSONObject addToCartJSON = new JSONObject();
                                try {
                                    addToCartJSON.put("product_id", productEntries.getJSONObject(position).getString("product_id"));
                                    addToCartJSON.put("quantity", "1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                new ApiRequest(SellerProfile.this).sendRequest(Request.Method.POST, "addToCart", addToCartJSON.toString());
                            } else {
                                // Flag 1 opens the product screen class taken from application,
                                // passing the product's id and name.
                                Intent intent = new Intent(SellerProfile.this, application.getProductActivityClass());
                                try {
                                    intent.putExtra("idOfProduct", productEntries.getJSONObject(position).getString("product_id"));
                                    intent.putExtra("nameOfProduct", productEntries.getJSONObject(position).getString("name"));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }
                        }
                    });
                    // The wishlist icon's tag holds the product id itself, not the position.
                    wishlist.setTag(jsonObject1.getString("product_id"));

                    wishlist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String gotProductId = (String) v.getTag();
                            // Reads the login flag from the "customerData" preferences directly
                            // rather than through customerPrefs.
                            boolean isLoggedIn = getSharedPreferences("customerData", MODE_PRIVATE).getBoolean("isLoggedIn", false);
                            if (isLoggedIn) {
                                // Shows the shared progressDialog, which addToWishlistResponse
                                // dismisses.
                                progressDialog = ProgressDialog.show(SellerProfile.this, getResources().getString(com.krushikendra.android.R.string.please_wait),
                                        getResources().getString(com.krushikendra.android.R.string.processing_request_response), true);
                                progressDialog.setCanceledOnTouchOutside(false);

                                JSONObject wishListJSON = new JSONObject();
                                try {
                                    wishListJSON.put("product_id", gotProductId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                new ApiRequest(SellerProfile.this).sendRequest(Request.Method.POST, "addToWishlist", wishListJSON.toString());
                            } else {
                                AlertDialog.Builder alertWishlistBox = new AlertDialog.Builder(SellerProfile.this);

                                alertWishlistBox.setNegativeButton(getResources().getString(android.R
                                                .string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertWishlistBox.setMessage(Html.fromHtml(getResources().getString(com.krushikendra.android.R.string.wishlist_msg)))
                                        .show();

                            }
                        }
                    });
                    // The field is overwritten for each card. The click listener reads the
                    // position from the clicked view's tag, so every image opens its own product.
                    productImage = (ImageView) l.findViewById(com.krushikendra.android.R
                            .id.productImage);
                    // The tag uses the same "position/flag" format, although only the position
                    // part is read.
                    String tag = j + "/" + 0;
                    productImage.setTag(tag);
                    productImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] tag = ((String) v.getTag()).split("/");
                            Intent intent = new Intent(SellerProfile.this, application.getProductActivityClass());
                            try {
                                intent.putExtra("idOfProduct", productEntries.getJSONObject(Integer.parseInt(tag[0])).getString("product_id"));
                                intent.putExtra("nameOfProduct", productEntries.getJSONObject(Integer.parseInt(tag[0])).getString("name"));
                            } catch (NumberFormatException | JSONException e) {
                                e.printStackTrace();
                            }

                            startActivity(intent);
                        }
                    });

                    TextView productName = (TextView) l.findViewById(com.krushikendra.android.R.id
                            .productName);
                    TextView price = (TextView) l.findViewById(com.krushikendra.android
                            .R.id.newPrice);
                    TextView regularPrice = (TextView) l.findViewById(com.krushikendra.android
                            .R.id.price);
                    TextView shortDescriptionTextView = (TextView) l.findViewById(com.krushikendra.android.R.id
                            .shortDescription);
                    // The description is rendered as HTML in the card.
                    shortDescriptionTextView.setText(Html.fromHtml(jsonObject1.getString("description")));
                    // The regular price is hidden by default. It appears only when a special price
                    // is shown.
                    regularPrice.setVisibility(View.GONE);
                    RatingBar ratingBar = (RatingBar) l.findViewById(com.krushikendra
                            .android.R.id.ratingBar);
                    LayerDrawable filledStars = (LayerDrawable) ratingBar.getProgressDrawable();
                    filledStars.getDrawable(2).setColorFilter(getResources().getColor(com.krushikendra.android
                            .R.color.filter_color_selected), PorterDuff.Mode.SRC_ATOP);

                    price.setSingleLine(false);
                    // The name goes through Html.fromHtml twice: the first pass decodes escaped
                    // entities, and the second renders the markup that results.
                    productName.setText(Html.fromHtml((Html.fromHtml(jsonObject1.getString("name")).toString())));

                    // The special price is used when it is neither the string "false" nor JSON
                    // null. For example, a special of "$8" and a price of "$10" show "$8" with
                    // "$10" struck through.
                    if (!jsonObject1.getString("special").equalsIgnoreCase("false") && !jsonObject1.get("special").equals(null)) {
                        price.setText(jsonObject1.getString("special"));
                        regularPrice.setText(jsonObject1.getString("price"));
                        // The strike-through flag is added on top of the main price's paint flags
                        // and applied to the regular price.
                        regularPrice.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        regularPrice.setTextSize(11.5f);
                        regularPrice.setVisibility(View.VISIBLE);
                    } else {
                        // Without a special price, the price is shown with a blank second line,
                        // because the trailing newline and setSingleLine(false) keep two lines.
                        price.setText(jsonObject1.getString("price") + "\n");
                    }

                    // When the rating is missing or "0", the bar is removed. The filler view is
                    // made invisible, so it still takes up its space.
                    if (!jsonObject1.has("rating") || jsonObject1.getString("rating").equals("0")) {
                        ratingBar.setVisibility(View.GONE);
                        l.findViewById(com.krushikendra.android.R.id.ratingBarFiller).setVisibility(View.INVISIBLE);
                    } else {
                        ratingBar.setRating(Float.parseFloat(jsonObject1.getString("rating")));
                    }
                    Log.d("--------->", "" + jsonObject1.getString("thumb"));
                    // The thumbnail is requested at the same square size as the image box.
                    ImageLoader.withContext(this).loadImage(productImage, jsonObject1.getString("thumb"), (int) (screenWidth / 2.5), (int) (screenWidth / 2.5));
                    // A "stock" value of "false" shows the out-of-stock marker; a missing key or
                    // any other value hides it.
                    if (jsonObject1.has("stock") && "false".equalsIgnoreCase(jsonObject1.getString("stock"))) {
                        l.findViewById(com.krushikendra.android.R.id.outOfStock).setVisibility(View.VISIBLE);
                    } else {
                        l.findViewById(com.krushikendra.android.R.id.outOfStock).setVisibility(View.GONE);
                    }

                }
            }
            // When there are no feedbacks, the write-review prompt text is shown instead.
            if (profileJson.has("feedbacks") && profileJson.getJSONArray("feedbacks").length() > 0)
                renderFeedbacks(profileJson.getJSONArray("feedbacks").length());
            else
                findViewById(com.krushikendra.android.R.id.error_tv_write_review).setVisibility(View.VISIBLE);

            // When there are no reviews, the error_tv text is shown instead.
            if (profileJson.has("reviews") && profileJson.getJSONArray("reviews").length() > 0) {
                renderReviews(profileJson.getJSONArray("reviews").length());
            } else
                findViewById(com.krushikendra.android.R.id.error_tv).setVisibility(View.VISIBLE);

            // The map path runs only when the profile has a non-empty locality.
            if (profileJson.has("companylocality") && !profileJson.getString("companylocality").equalsIgnoreCase("")) {
                try {
                    Log.d("company=", profileJson.getString("companylocality"));
                    // With no map yet, initMap asks for one and onMapReady places the marker. With
                    // a stored map, the marker is placed right away.
                    if (googleMap == null) {
                        initMap();
                    } else {
                        addSellerMarker();
                    }
                } catch (Exception e) {
                    Log.d("Exception in map", "" + e);
                }
            } else {
                // Without a locality the map view is hidden and the location error text is shown.
                findViewById(com.krushikendra.android.R.id.map).setVisibility(View.GONE);
                findViewById(com.krushikendra.android.R.id.error_tv_location).setVisibility(View.VISIBLE);
            }

            // The content is revealed only after every step above succeeded. An exception anywhere
            // above goes straight to the catch, leaving the content hidden and the progress view
            // showing.
            findViewById(com.krushikendra.android.R.id.container_seller_profile).setVisibility(View.VISIBLE);
            findViewById(com.krushikendra.android.R.id.main_linearlayout_title).setVisibility(View.VISIBLE);
            findViewById(com.krushikendra.android.R.id.progress).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
