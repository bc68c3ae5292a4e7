package lorvilia.opencart.mobikul;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * What the app's screens share: the shop's stored theme, the toolbar, the options menu with the cart
 * badge, the connection check, the customer's prefs and the application.
 */
public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected MenuItem cartMenuItem;
    protected boolean networkAvailable;
    protected SharedPreferences customerPrefs;
    protected MobikulApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            if (getPackageManager().getActivityInfo(getComponentName(), 0).theme == 0) {
                setTheme(getSharedPreferences("theme1", MODE_PRIVATE).getInt("theme", R.style.AppTheme1));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("theme", "" + e);
        }
        super.onCreate(savedInstanceState);
        customerPrefs = getSharedPreferences("customerData", Context.MODE_PRIVATE);
        application = (MobikulApplication) getApplication();
        checkConnection();
    }

    /** Makes the layout's toolbar the action bar, with the Up arrow. */
    protected void setUpToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** Sends a logged-out customer to the login screen and closes this one; true when it did. */
    protected boolean sendToLoginIfLoggedOut() {
        if (customerPrefs.getBoolean("isLoggedIn", false)) {
            return false;
        }
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        return true;
    }

    public void checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        networkAvailable = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    /** Shows the shop's message, such as why it refused a form, with an OK button. */
    protected void showShopMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(getResources().getString(android.R.string.ok), null).show();
    }

    /** Tells the user that something went wrong; the activity passed in shows it. */
    public void showError(Exception e, Activity activity) {
        Log.d("showError", "" + e);
        Toast.makeText(activity, activity.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
    }

    /** Keeps the cart's count from a reply's "total" ("3 item(s) - $10.00") and shows it on the badge. */
    protected void updateCartCount(String total) {
        String count = total.substring(0, total.indexOf(" "));
        customerPrefs.edit().putString("cartItems", count).apply();
        if (cartMenuItem != null) {
            CartBadgeHelper.setBadgeCount(this, (LayerDrawable) cartMenuItem.getIcon(), count);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        cartMenuItem = menu.findItem(R.id.action_cart);
        CartBadgeHelper.setBadgeCount(this, (LayerDrawable) cartMenuItem.getIcon(), customerPrefs.getString("cartItems", "0"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_cart) {
            startActivity(new Intent(this, Cart.class));
            return true;
        } else if (id == R.id.search) {
            startActivity(new Intent(this, MainActivity.class).putExtra("key", "search"));
            return true;
        } else if (id == R.id.myorders) {
            startActivity(new Intent(this, MyorderActivity.class));
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
