/*
 * Shows the launch screen, picks where the home page data comes from and then hands it to
 * MainActivity. onCreate first checks connectivity with updateNetworkStatus. Online, it stores the
 * AppConfig connection settings in the configureView preferences, measures the screen width and
 * posts a getHomepage request. Offline, it reads the last cached getHomepage row from
 * DatabaseHelper and passes it straight to getHomepageResponse, or offers a retry when the lookup
 * yields no cursor. getHomepageResponse applies the response's language and theme and compares
 * versions before starting MainActivity, while homepageResponse and updateDialog are shared with
 * onResume.
 */
package lorvilia.opencart.mobikul;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Window;

import java.util.Locale;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.config.AppConfig;
import lorvilia.opencart.mobikul.data.local.DatabaseHelper;
import lorvilia.opencart.mobikul.network.ApiRequest;

public class SplashScreen extends Activity {

    /**
     * Static, so it outlives this activity; each onCreate replaces it with a new AppSession.
     */
    public static AppSession appSession;
    SharedPreferences configPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set only by updateNetworkStatus; it picks the onCreate branch and decides whether
     * getHomepageResponse writes the reply to the database.
     */
    Boolean isOnline = false;
    private int screenWidth;
    /**
     * Indexed by theme_type from the home page response; the order of the entries fixes which
     * style each number selects.
     */
    int[] themeIds = {R.style.AppTheme1,R.style.GrayTheme,R.style.CyanAppTheme,R.style.BrownTheme,R.style.BlueTheme,R.style.PurpleTheme};
    private DatabaseHelper dbHelper;

    /**
     * Counts the device as online only when an active network exists and reports itself both
     * connected and available; a null active network counts as offline.
     */
    public void updateNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            isOnline = true;
        } else {
            isOnline = false;
        }
    }
    /*
    * Callback for the home page response: caches it when online, applies the language and theme,
    * then opens MainActivity or offers an update.
    *
    * @param str
    */
    public void getHomepageResponse(String str) {
        Log.d("Home PAge ---->",""+str);
        try {
            // Stored before parsing, so even when the JSON is malformed onResume and the update
            // dialog still have a reply to forward.
            homepageResponse = str;
            if (isOnline) {
                Log.i("SplashScreen", "Inserting In Database");
                // Only live replies are cached; a reply replayed from the database while offline
                // is not written back.
                dbHelper.insertData("getHomepage", str, null);
            }


            JSONObject jsonObject = new JSONObject(str);

            // A missing languages.code throws JSONException; the handler at the end then opens
            // MainActivity with the response as it is.
            String appLanguage = jsonObject.getJSONObject("languages").getString("code");
            Locale locale = new Locale(appLanguage);
            Locale.setDefault(locale);
            // A fresh Configuration carries nothing but the locale into updateConfiguration below.
            final Configuration config = new Configuration();
            config.locale = locale;

            //Store theme Id
            Log.d("theme", "getHomepageResponse:----------->"+jsonObject.opt("theme_type")  );
            if (jsonObject.has("theme_type")){
                SharedPreferences themepref =  getSharedPreferences("theme1", MODE_PRIVATE);
                SharedPreferences.Editor editor = themepref.edit();
                // theme_type 0 is treated like 1, so both store AppTheme1, while for example 3
                // stores themeIds[2], CyanAppTheme.
                if ( jsonObject.getInt("theme_type") == 0)
                    editor.putInt("theme",themeIds[jsonObject.getInt("theme_type")]);
                else
                    editor.putInt("theme",themeIds[jsonObject.getInt("theme_type")-1]);
                editor.apply();

            }

            // Applied before the update dialog is built, so its message and button texts resolve
            // in the language the server sent.
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());


            if (jsonObject.has("versionCode")) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {

                    e.printStackTrace();

                }
                String currentVersionCode;
                if (packageInfo != null) {
                    currentVersionCode = packageInfo.versionName;
                    Log.d("currentVersionCode", "" + currentVersionCode);
                } else {
                    // Used when the package info cannot be read, so any offered version above 1.0
                    // brings up the update offer.
                    currentVersionCode = "1.0";

                }

                // Versions compare part by part as whole numbers, a missing part counting as 0, so
                // "1.10" ranks above "1.9" and "1.0.1" above "1.0".
                String[] installedParts = currentVersionCode.split("\\.");
                String[] offeredParts = jsonObject.getString("versionCode").split("\\.");
                int versionOrder = 0;
                for (int i = 0; versionOrder == 0 && i < Math.max(installedParts.length, offeredParts.length); i++) {
                    versionOrder = Integer.compare(i < installedParts.length ? Integer.parseInt(installedParts[i]) : 0,
                            i < offeredParts.length ? Integer.parseInt(offeredParts[i]) : 0);
                }
                // Negative means the installed version is older: installed 1.2 against offered 1.3
                // stops at the second part with -1 and shows the offer, while equal or newer
                // installs go straight on.
                if (versionOrder < 0) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes clicked;
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                    // Opens the store page for this package; unlike the other
                                    // button it does not finish this screen.
                                    marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                    startActivity(marketIntent);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // no clicked;
                                    Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                                    intent.putExtra("mainResponseAsString", homepageResponse);
                                    startActivity(intent);
                                    finish();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    updateDialog = builder.setMessage(getResources().getString(R.string.new_version_available))
                            .setNegativeButton(getResources().getString(R.string.remind_later), dialogClickListener)
                            .setPositiveButton(R.string.update, dialogClickListener).show();

                } else {
                    Log.d("backresult", "" + str);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("mainResponseAsString", str);
                    startActivity(intent);
                    finish();
                }

            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("mainResponseAsString",str);
                startActivity(intent);
                finish();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse failure, such as a theme_type that is not a number, still opens
            // MainActivity with the raw reply.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("mainResponseAsString", str);
            startActivity(intent);
            finish();
        }
    }

    /*
 * Callback function,, get the response from the server wallet balance..
 */
    public void getWalletBalanceResponse(String result) {

        Log.d("WalletBalance", "getWalletBalanceResponse:-----------> " + result);
        try {
            JSONObject object = new JSONObject(result);
            SharedPreferences pref = getApplicationContext().getSharedPreferences("customerData", MODE_PRIVATE); // 0 - for private mode

            // An absent balance leaves the stored value untouched; a present one replaces the old
            // entry in customerData as a string, and malformed JSON is only logged.
            if (object.has("wallet_balance")) {
                pref.edit().remove("wallet_balance").apply();
                pref.edit().putString("wallet_balance", object.getString("wallet_balance")).apply();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    public void languageResponse(String result) {

    }

    /**
     * Null until getHomepageResponse runs; onResume forwards only once it is set.
     */
    public String homepageResponse;
    /**
     * The update offer; while it shows, onResume leaves the user to answer it.
     */
    AlertDialog updateDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       appSession = new AppSession(this);
        configPrefs = getSharedPreferences("configureView", Context.MODE_PRIVATE);
        prefsEditor = configPrefs.edit();
        // Reset in configureView on every launch of this screen.
        prefsEditor.putBoolean("isMainCreated", false);
        prefsEditor.apply();
        dbHelper = new DatabaseHelper(this);

        // Must run before any setContentView call, which is why it precedes both branches below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Checking the Network Connectivity
        updateNetworkStatus();

        if (!isOnline) {
            dbHelper = new DatabaseHelper(this);
            // Column 0 of the row holds the stored reply and column 1 the method name, as the log
            // line below shows.
            Cursor c = dbHelper.fetchData("getHomepage", null);

            if (c != null) {
                Log.d("SplashScreen", "Number of Records found: " + c.getCount());
                if (c.getCount() != 0) {
                    c.moveToFirst();
                    String result = c.getString(0);
                    Log.d("SplashScreen", "Data from Database Query: Method Name : " + c.getString(1) + ", Data : " + c.getString(0));
                    // Closed before the reply is processed, since only the copied string is needed
                    // from here on.
                    c.close();

                    setContentView(R.layout.activity_splashscreen);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                        // permitAll lifts every StrictMode thread check for the main thread.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                    }
                    // Copies the AppConfig endpoint and credentials into configureView, the same
                    // as in the online branch.
                    prefsEditor.putString("websiteId", AppConfig.WEBSITE_ID);
                    prefsEditor.putString("NAMESPACE", AppConfig.NAMESPACE);
                    prefsEditor.putString("URL", AppConfig.URL);
                    prefsEditor.putString("soapUserName", AppConfig.SOAP_USER_NAME);
                    prefsEditor.putString("soapPassword", AppConfig.SOAP_PASSWORD);
                    prefsEditor.apply();

                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();


                    display.getSize(size);
                    screenWidth = size.x;

                        // The cached reply takes the same path as a live one, minus the database
                        // write.
                        getHomepageResponse(result);

                }
            } else {
                // Only a positive button exists, and with setCancelable(false) retrying is the
                // only way to close the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes clicked;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    // recreate reruns onCreate and with it the connectivity check;
                                    // before Honeycomb the same is done by restarting the activity
                                    // from its own intent.
                                    recreate();
                                } else {
                                    finish();
                                    startActivity(getIntent());
                                }
                                break;

                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.intenet_unavailable))
                        .setPositiveButton(getResources().getString(R.string.retry), dialogClickListener)
                        .setCancelable(false)
                        .show();

            }

        } else {
            // Requests the home page data from the server

            setContentView(R.layout.activity_splashscreen);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            prefsEditor.putString("websiteId", AppConfig.WEBSITE_ID);
            prefsEditor.putString("NAMESPACE", AppConfig.NAMESPACE);
            prefsEditor.putString("URL", AppConfig.URL);
            prefsEditor.putString("soapUserName", AppConfig.SOAP_USER_NAME);
            prefsEditor.putString("soapPassword", AppConfig.SOAP_PASSWORD);
            prefsEditor.apply();

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;

            JSONObject params = new JSONObject();
            try {
                // The POST body carries the measured screen width in pixels and a count of 5.
                params.put("width", screenWidth);
                params.put("count", 5);
                new ApiRequest(this).sendRequest(Request.Method.POST, "getHomepage", params.toString());
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

    }

    @Override
    protected void onResume() {

        // Once a home page response is held and no update offer is waiting for an answer, coming
        // back to this screen, for example from the store intent, goes straight to MainActivity.
        if(homepageResponse != null && (updateDialog == null || !updateDialog.isShowing())){
            Intent intent = new Intent(SplashScreen.this, MainActivity.class);
            intent.putExtra("mainResponseAsString", homepageResponse);
            startActivity(intent);
            finish();
        }
        super.onResume();

    }
}
