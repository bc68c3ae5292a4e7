package lorvilia.opencart.mobikul;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * The customer's account page: who is signed in, a link to each account screen, the seller's
 * dashboard and orders for a seller (where the application has them), and logging out.
 */
public class DashboardActivity extends BaseActivity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sendToLoginIfLoggedOut()) {
            return;
        }
        setContentView(R.layout.activity_dashboard);
        setUpToolbar();
        ((TextView) findViewById(R.id.dashboard_name)).setText(customerPrefs.getString("customerName", ""));
        ((TextView) findViewById(R.id.dashboard_email)).setText(customerPrefs.getString("customerEmail", ""));
        boolean seller = customerPrefs.getBoolean("isSeller", false);
        findViewById(R.id.seller_dashboard).setVisibility(seller && application.getSellerDashboardClass() != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.seller_orders).setVisibility(seller && application.getSellerOrderHistoryClass() != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.marketplace).setVisibility(application.getHomeActivityClass() != MainActivity.class ? View.VISIBLE : View.GONE);
    }

    public void openAccountScreen(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.account_info:
                intent = new Intent(this, AccountinfoActivity.class);
                break;
            case R.id.address_book:
                intent = new Intent(this, AddrBookActivity.class);
                break;
            case R.id.my_orders:
                intent = new Intent(this, MyorderActivity.class);
                break;
            case R.id.my_returns:
                intent = new Intent(this, ReturnData.class);
                break;
            case R.id.my_wishlist:
                intent = new Intent(this, MyWishlistActivity.class);
                break;
            case R.id.my_downloads:
                intent = new Intent(this, MyDownloadsActivity.class);
                break;
            case R.id.newsletter:
                intent = new Intent(this, NewsLetterSubsActivity.class);
                break;
            case R.id.my_wallet:
                intent = new Intent(this, Wallet.class);
                break;
            case R.id.seller_dashboard:
                intent = new Intent(this, application.getSellerDashboardClass());
                break;
            case R.id.seller_orders:
                intent = new Intent(this, application.getSellerOrderHistoryClass());
                break;
            case R.id.marketplace:
                intent = new Intent(this, application.getHomeActivityClass());
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    public void logout(View view) {
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                getResources().getString(R.string.processing_request_response), true);
        progressDialog.setCanceledOnTouchOutside(false);
        new ApiRequest(this).sendRequest(Request.Method.POST, "logout", new JSONObject().toString());
    }

    /** Forgets the customer (the shop has emptied the cart too) and goes back to the home screen. */
    public void logoutResponse(String response) {
        progressDialog.dismiss();
        try {
            Toast.makeText(this, new JSONObject(response).getString("message"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        customerPrefs.edit().putBoolean("isLoggedIn", false).remove("customerId").remove("customerName")
                .remove("customerEmail").remove("wallet_balance").remove("isSeller").putString("cartItems", "0").apply();
        LoginActivity.updateWidget(this);
        Intent home = new Intent(this, application.getHomeActivityClass());
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(home);
        finish();
    }
}
