/*
 * Loads and shows one order. onCreate posts the order id as getOrderInfo, with an isSeller flag
 * when that extra is present, and getOrderInfoResponse parses the JSON reply into header texts,
 * one inflated row per product, and plain text lines for totals and history. The details block
 * stays hidden until every field is filled, so a reply missing any key leaves it hidden and calls
 * showError instead. A logged-out user is sent off before any layout is set.
 */
package lorvilia.opencart.mobikul;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * One order's details (extra orderId): date, status, methods, addresses, products, totals and
 * history. Opened from a seller's order list (extra isSeller), it asks for the seller's view of
 * the order.
 */
public class ViewMyOrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base check sends the user to login, the page returns before setting its layout,
        // so nothing below may touch views.
        if (sendToLoginIfLoggedOut()) {
            return;
        }
        setContentView(R.layout.activity_view_my_order);
        setUpToolbar();
        String orderId = getIntent().getStringExtra("orderId");
        getSupportActionBar().setTitle(getResources().getString(R.string.order_id) + " #" + orderId);
        JSONObject params = new JSONObject();
        try {
            params.put("order_id", orderId);
            // Only the presence of the extra counts; its value is never read.
            if (getIntent().hasExtra("isSeller")) {
                params.put("isSeller", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).sendRequest(Request.Method.POST, "getOrderInfo", params.toString());
    }

    public void getOrderInfoResponse(String response) {
        // Hidden first so that both the error path and the filled page end the loading state.
        findViewById(R.id.order_progress).setVisibility(View.GONE);
        try {
            JSONObject json = new JSONObject(response);
            // Only an error of exactly "1" stops here; a reply without the error key throws and
            // goes to showError.
            if (json.getString("error").equals("1")) {
                TextView error = (TextView) findViewById(R.id.order_error);
                error.setText(json.getString("message"));
                error.setVisibility(View.VISIBLE);
                return;
            }
            ((TextView) findViewById(R.id.order_date)).setText(getResources().getString(R.string.date) + ": " + json.getString("date_added"));
            ((TextView) findViewById(R.id.order_status)).setText(getResources().getString(R.string.status) + ": " + json.getString("status"));
            ((TextView) findViewById(R.id.order_payment_method)).setText(json.getString("payment_method"));
            ((TextView) findViewById(R.id.order_shipping_method)).setText(json.getString("shipping_method"));
            ((TextView) findViewById(R.id.order_payment_address)).setText(Html.fromHtml(json.getString("payment_address")));
            ((TextView) findViewById(R.id.order_shipping_address)).setText(Html.fromHtml(json.getString("shipping_address")));
            LinearLayout productList = (LinearLayout) findViewById(R.id.order_products);
            JSONArray products = json.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                // Inflated against productList without attaching, so it gets that parent's layout
                // params before being added below; quantity "2" and price "$10.00" read "2 x
                // $10.00".
                View row = getLayoutInflater().inflate(R.layout.item_order_product, productList, false);
                ((TextView) row.findViewById(R.id.product_name)).setText(product.getString("name"));
                ((TextView) row.findViewById(R.id.product_qty)).setText(product.getString("quantity") + " x " + product.getString("price"));
                ((TextView) row.findViewById(R.id.product_total)).setText(product.getString("total"));
                productList.addView(row);
            }
            JSONArray totals = json.getJSONArray("totals");
            for (int i = 0; i < totals.length(); i++) {
                // Each total becomes one line such as "Sub-Total: $20.00".
                addLine(R.id.order_totals, totals.getJSONObject(i).getString("title") + ": " + totals.getJSONObject(i).getString("text"));
            }
            JSONArray histories = json.getJSONArray("histories");
            for (int i = 0; i < histories.length(); i++) {
                JSONObject history = histories.getJSONObject(i);
                // An empty comment drops the colon, so the line reads "date status" rather than
                // ending in ": ".
                addLine(R.id.order_history, history.getString("date_added") + " " + history.getString("status")
                        + (history.getString("comment").isEmpty() ? "" : ": " + history.getString("comment")));
            }
            findViewById(R.id.order_details).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    /**
     * Appends a fresh TextView to the LinearLayout with the given id; lines are never cleared, so
     * each call adds to what earlier calls left.
     */
    private void addLine(int listId, String text) {
        TextView line = new TextView(this);
        line.setText(text);
        ((LinearLayout) findViewById(listId)).addView(line);
    }
}
