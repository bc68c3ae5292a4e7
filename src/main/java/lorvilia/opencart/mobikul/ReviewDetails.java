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

import org.a.a.g;
import org.a.c;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a single review fetched over SOAP. The review id comes from the intent extra "id".
 */
public class ReviewDetails extends BaseActivity {

    int screenWidth;

    String reviewId;
    SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    private boolean isOnline;
    private ProgressBar progressBar;
    private static String namespace = null;
    private static String serviceUrl = null;
    String userName, password;
    Object placeholderResult = null;
    Object soapResponse = null;
    Integer pageNumber = 1;

    MenuItem cartMenuItem;
    JSONObject reviewJson;

    /**
     * This override sets isOnline, not the base class flag. It needs an active network that is
     * both connected and available.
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
        // When offline, only the dialog is shown. No content view is set and no load is started.
        if (!isOnline) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(AppResources.StringIds.intenet_unavailable))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();

        } else {
            setContentView(AppResources.LayoutIds.activity_review_details);
            prefs = getSharedPreferences("configureView", 0);
            namespace = prefs.getString("NAMESPACE", "login");
            serviceUrl = prefs.getString("URL", "");
            userName = prefs.getString("soapUserName", "");
            password = prefs.getString("soapPassword", "");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // This expects an "id" extra. If the intent has no extras, getExtras() returns null
            // and this line throws.
            reviewId = getIntent().getExtras().getString("id");
            ((LinearLayout) findViewById(AppResources.ViewIds.layoutContainer)).setVisibility(View.GONE);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The screen width in pixels is sent as "width" in the request.
            screenWidth = size.x;

            new ReviewLoadTask().execute();

        }
    }

    @Override
    protected void onResume() {
        // The badge update is skipped while cartMenuItem is null. The count comes from
        // "cartItems", which defaults to "0".
        if (cartMenuItem != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("customerData", 0);
            LayerDrawable icon = (LayerDrawable) cartMenuItem.getIcon();
            CartBadgeHelper.setBadgeCount(ReviewDetails.this, icon, sharedPreferences.getString("cartItems", "0"));
        }
        super.onResume();
    }

    private class ReviewLoadTask extends AsyncTask<String, String, Object> {

        private final org.a.a.j buildEnvelope(org.a.a.h request) {
            final org.a.a.j envelope = new org.a.a.j(110);
            envelope.p = false;
            envelope.j = "http://www.w3.org/2001/XMLSchema";
            envelope.h = "http://schemas.xmlsoap.org/soap/encoding/";
            envelope.a(request);
            return envelope;
        }

        private final org.a.b.a_2 createTransport() {
            org.a.b.a_2 transport = new org.a.b.a_2(serviceUrl, 60000);
            transport.d = true;
            transport.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
            return transport;
        }

        /**
         * Returns "yes" only after reviewJson has been parsed, and "no" otherwise. onPostExecute
         * ignores this value and reads reviewJson directly.
         */
        protected String fetchReview(String... urls) {
            String data = "no";

            try {
                final org.a.b.a_2 transport = createTransport();
                // A new session is created only when SESSION_ID is "Session_Not_Loggin". The value
                // is then set to "noSessionId" so the next run does not create another one.
                if (prefs.getString("SESSION_ID", "5").equalsIgnoreCase("Session_Not_Loggin")) {
                    String sessionId = SplashScreen.appSession.createSession(transport);
                    SessionManager manager = SessionManager.getInstance();
                    manager.setSessionId(sessionId);
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("SESSION_ID", "noSessionId");
                    prefsEditor.apply();
                }
                final org.a.a.h request = new org.a.a.h(namespace, "mobikulCustomerGetreviewDetail");
                final org.a.a.j envelope = buildEnvelope(request);
                request.b("sessionId", SessionManager.sessionId);
                final JSONObject jsonObject = new JSONObject();
                // storeId and websiteId default to "1" when they are not stored.
                jsonObject.put("storeId", prefs.getString("storeId", "1"));
                jsonObject.put("websiteId", prefs.getString("websiteId", "1"));
                jsonObject.put("reviewId", reviewId);
                jsonObject.put("width", screenWidth);
                final String jsonArray = jsonObject.toString();
                final g property = new g();
                property.setName("attributes");
                property.b(jsonArray);
                property.a(jsonArray.getClass());
                request.a(property);
                // Retries the call until it completes without an I/O error
                while (true) {
                    try {
                        transport.a(namespace, envelope);
                        break;
                    } catch (final IOException e) {
                        Log.d("create account ", "Io exception bufferedIOStream closed" + e);
                    }
                }
                try {
                    soapResponse = envelope.a();
                } catch (c se) {
                    Log.d("Exception " + "sessionId", se.getMessage());
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("SESSION_ID", "Session_Not_Loggin");
                    prefsEditor.apply();
                    new ReviewLoadTask().execute();
                    cancel(true);
                    return "no";
                }
                final String response = soapResponse.toString();
                Log.d("custom method", response);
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
        protected void onPostExecute(Object result1) {
            super.onPostExecute(result1);
            try {
                // The margin is 8 dp in pixels. For example, at density 3.0 it is 24 px, applied
                // as both margin and padding.
                int margin = (int) (0x8 * getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(margin, margin, margin, margin);
                View container = findViewById(AppResources.ViewIds.ContainerReviewDetails);
                container.setPadding(margin, margin, margin, margin);
                container.setLayoutParams(params);

                ImageView reviewImage = (ImageView) findViewById(AppResources.ViewIds.productReviewImage);
                com.c.a.t.a(ReviewDetails.this).a(reviewJson.getString("image")).a(reviewImage);
                ((TextView) findViewById(AppResources.ViewIds.reviewProductHeading)).setText(reviewJson.getString("name"));
                TableLayout tableLayout = (TableLayout) findViewById(AppResources.ViewIds.tableLayout);
                JSONArray ratings = reviewJson.getJSONArray("ratingData");
                for (int i=0; i< ratings.length() ;i++){
                    JSONObject singleRating = ratings.getJSONObject(i);
                    TableRow tableRow = new TableRow(ReviewDetails.this);
                    tableLayout.addView(tableRow);
                    TextView code = new TextView(ReviewDetails.this);
                    code.setText(singleRating.getString("ratingCode"));
                    RatingBar ratingBar = new RatingBar(ReviewDetails.this,null, android.R.attr.ratingBarStyleSmall);
                    // ratingValue is divided by 20. For example, a value of 80 gives a rating of
                    // 4.0.
                    ratingBar.setRating(Float.parseFloat(singleRating.getString("ratingValue"))/20);
                    tableRow.addView(code);
                    tableRow.addView(ratingBar);
                }
                ((TextView) findViewById(AppResources.ViewIds.reviewDate)).setText(reviewJson.getString("reviewDate"));
                ((TextView) findViewById(AppResources.ViewIds.reviewDetail)).setText(reviewJson.getString("reviewDetail"));
                ((RatingBar) findViewById(AppResources.ViewIds.averageRating)).setRating(Float.parseFloat(reviewJson.getString("rating")));
                // The progress bar is hidden and the content shown only if every step above
                // succeeded. If fetchReview failed, reviewJson is null, so the first read throws,
                // and the exception is only logged.
                progressBar = (ProgressBar) findViewById(AppResources.ViewIds.signupprogress);
                progressBar.setVisibility(View.GONE);
                ((LinearLayout) findViewById(AppResources.ViewIds.layoutContainer)).setVisibility(View.VISIBLE);

            } catch (final Exception e) {
                Log.d("Exception Post", e.toString());
            }

        }
    }


}
