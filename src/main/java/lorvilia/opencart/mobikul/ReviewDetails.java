/*
 * Shows one product review fetched over SOAP. onCreate reads the service namespace, URL and
 * credentials from the "configureView" preferences and the review id from the intent extra "id",
 * records the screen width, and starts ReviewLoadTask. The task's background step calls
 * "mobikulCustomerGetreviewDetail" with a JSON "attributes" string and stores the parsed answer in
 * reviewJson. onPostExecute then fills the image, the name, a row per rating, the date, the text
 * and the average. A session marked as not logged in gets a new session before the call, and a
 * SOAP fault on an older session marks it so and starts the task again.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.SoapFault;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewDetails extends BaseActivity {

    /**
     * Display width in pixels, sent to the service as "width".
     */
    int screenWidth;

    String reviewId;
    SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    private boolean isOnline;
    private ProgressBar progressBar;
    /**
     * Static, so it is shared by every instance, and each online onCreate overwrites it; it is
     * passed both as the request namespace and as the SOAP action.
     */
    private static String namespace = null;
    private static String serviceUrl = null;
    String userName, password;
    Object placeholderResult = null;
    /**
     * Raw result of envelope.getResponse(); its toString() is parsed as the review JSON.
     */
    Object soapResponse = null;
    Integer pageNumber = 1;

    /**
     * Written on the background thread and read in onPostExecute; it stays null until a call
     * succeeds.
     */
    JSONObject reviewJson;

    /**
     * isOnline is true only when an active network exists and is both connected and available; no
     * active network counts as offline.
     */
    @Override
    public void checkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        isOnline = (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkConnection();
        // Offline, only a dialog is shown; no layout is set and no load starts.
        if (!isOnline) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();

        } else {
            setContentView(R.layout.activity_review_details);
            prefs = getSharedPreferences("configureView", MODE_PRIVATE);
            namespace = prefs.getString("NAMESPACE", "login");
            serviceUrl = prefs.getString("URL", "");
            userName = prefs.getString("soapUserName", "");
            password = prefs.getString("soapPassword", "");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The starting intent must carry extras with "id"; getExtras() returns null otherwise
            // and this line throws.
            reviewId = getIntent().getExtras().getString("id");
            findViewById(R.id.layoutContainer).setVisibility(View.GONE);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // getSize reports the display size in pixels; only the width is used.
            screenWidth = size.x;

            new ReviewLoadTask().execute();

        }
    }

    /**
     * The cart badge is refreshed from "cartItems" (default "0") only once cartMenuItem has been
     * set.
     */
    @Override
    protected void onResume() {
        if (cartMenuItem != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("customerData", MODE_PRIVATE);
            LayerDrawable icon = (LayerDrawable) cartMenuItem.getIcon();
            CartBadgeHelper.setBadgeCount(ReviewDetails.this, icon, sharedPreferences.getString("cartItems", "0"));
        }
        super.onResume();
    }

    private class ReviewLoadTask extends AsyncTask<String, String, Object> {

        /**
         * Builds a SOAP 1.1, non-.NET envelope with explicit XSD and encoding namespaces that
         * carries the given request.
         */
        private final org.ksoap2.serialization.SoapSerializationEnvelope buildEnvelope(org.ksoap2.serialization.SoapObject request) {
            final org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(org.ksoap2.SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.xsd = "http://www.w3.org/2001/XMLSchema";
            envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
            envelope.setOutputSoapObject(request);
            return envelope;
        }

        private final org.ksoap2.transport.HttpTransportSE createTransport() {
            // The 60000 is a timeout of 60 seconds, in milliseconds.
            org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(serviceUrl, 60000);
            transport.debug = true;
            transport.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
            return transport;
        }

        /**
         * Returns "yes" only after the answer has been parsed into reviewJson; every failure path
         * returns "no" and leaves reviewJson as it was.
         */
        protected String fetchReview(String... urls) {
            String data = "no";

            try {
                final org.ksoap2.transport.HttpTransportSE transport = createTransport();
                boolean freshSession = false;
                // A missing key reads as "5", so only the stored marker value starts a new
                // session; writing "noSessionId" afterwards stops the next run from making
                // another.
                if (prefs.getString("SESSION_ID", "5").equalsIgnoreCase("Session_Not_Loggin")) {
                    String sessionId = SplashScreen.appSession.createSession(transport);
                    SessionManager manager = SessionManager.getInstance();
                    manager.setSessionId(sessionId);
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("SESSION_ID", "noSessionId");
                    prefsEditor.apply();
                    freshSession = true;
                }
                final org.ksoap2.serialization.SoapObject request = new org.ksoap2.serialization.SoapObject(namespace, "mobikulCustomerGetreviewDetail");
                final org.ksoap2.serialization.SoapSerializationEnvelope envelope = buildEnvelope(request);
                // On the fresh-session path this is the id just set above; otherwise it is
                // whatever SessionManager already holds.
                request.addProperty("sessionId", SessionManager.sessionId);
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("storeId", prefs.getString("storeId", "1"));
                jsonObject.put("websiteId", prefs.getString("websiteId", "1"));
                jsonObject.put("reviewId", reviewId);
                jsonObject.put("width", screenWidth);
                final String attributes = jsonObject.toString();
                final PropertyInfo property = new PropertyInfo();
                property.setName("attributes");
                property.setValue(attributes);
                property.setType(attributes.getClass());
                request.addProperty(property);
                // Retries the call after an I/O error; the third one ends the load
                for (int attempt = 1; ; attempt++) {
                    try {
                        transport.call(namespace, envelope);
                        break;
                    } catch (final IOException e) {
                        Log.d("create account ", "Io exception bufferedIOStream closed" + e);
                        // Attempts 1 and 2 log and loop; the third IOException goes to the outer
                        // catch, which logs it and returns "no".
                        if (attempt == 3) throw e;
                    }
                }
                try {
                    soapResponse = envelope.getResponse();
                } catch (SoapFault se) {
                    Log.d("Exception " + "sessionId", se.getMessage());
                    // A fault on a session made just now is not an expired session: no new run
                    if (freshSession) {
                        return "no";
                    }
                    // The marker makes the new task create a session first; cancel(true) keeps
                    // this task's onPostExecute from running, so only the new task fills the
                    // screen.
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("SESSION_ID", "Session_Not_Loggin");
                    prefsEditor.apply();
                    new ReviewLoadTask().execute();
                    cancel(true);
                    return "no";
                }
                final String response = soapResponse.toString();
                Log.d("custom method", response);
                // A JSONException here reaches the outer catch, so data stays "no".
                reviewJson = new JSONObject(response);
                data = "yes";
            } catch (final Exception e) {
                Log.d("Exception", e.toString());

            }
            return data;
        }

        @Override
        protected Object doInBackground(final String... urls) {
            return fetchReview(urls);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // 8 dp converted to pixels, used for the container's margins and padding.
                int margin = (int) (8 * getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(margin, margin, margin, margin);
                View container = findViewById(R.id.ContainerReviewDetails);
                container.setPadding(margin, margin, margin, margin);
                container.setLayoutParams(params);

                ImageView reviewImage = (ImageView) findViewById(R.id.productReviewImage);
                // Picasso loads the image URL in the background and sets it on the view when it
                // arrives.
                com.squareup.picasso.Picasso.with(ReviewDetails.this).load(reviewJson.getString("image")).into(reviewImage);
                ((TextView) findViewById(R.id.reviewProductHeading)).setText(reviewJson.getString("name"));
                TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
                JSONArray ratings = reviewJson.getJSONArray("ratingData");
                // Each entry of "ratingData" adds a table row with its "ratingCode" label and a
                // small RatingBar.
                for (int i=0; i< ratings.length() ;i++){
                    JSONObject singleRating = ratings.getJSONObject(i);
                    TableRow tableRow = new TableRow(ReviewDetails.this);
                    tableLayout.addView(tableRow);
                    TextView code = new TextView(ReviewDetails.this);
                    code.setText(singleRating.getString("ratingCode"));
                    RatingBar ratingBar = new RatingBar(ReviewDetails.this,null, android.R.attr.ratingBarStyleSmall);
                    // The value is divided by 20, so "80" shows as 4.0 stars; a non-numeric value
                    // throws and ends the fill in the catch.
                    ratingBar.setRating(Float.parseFloat(singleRating.getString("ratingValue"))/20);
                    tableRow.addView(code);
                    tableRow.addView(ratingBar);
                }
                ((TextView) findViewById(R.id.reviewDate)).setText(reviewJson.getString("reviewDate"));
                ((TextView) findViewById(R.id.reviewDetail)).setText(reviewJson.getString("reviewDetail"));
                ((RatingBar) findViewById(R.id.averageRating)).setRating(Float.parseFloat(reviewJson.getString("rating")));
                // The progress bar is hidden and the content shown only if every step above
                // succeeded. If fetchReview failed, reviewJson is null, so the first read throws,
                // and the catch stops the progress bar and tells the user.
                progressBar = (ProgressBar) findViewById(R.id.signupprogress);
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.layoutContainer).setVisibility(View.VISIBLE);

            } catch (final Exception e) {
                Log.d("Exception Post", e.toString());
                findViewById(R.id.signupprogress).setVisibility(View.GONE);
                showError(e, ReviewDetails.this);
            }

        }
    }


}
