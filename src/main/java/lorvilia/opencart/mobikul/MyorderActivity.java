/*
 * Shows the logged-in customer's orders as a list and loads them from the "getOrders" endpoint one
 * page at a time. onCreate checks connectivity and the login flag, then requestOrders posts the
 * current pageNumber. getOrdersResponse parses the first page and hands it to showOrders, which
 * builds the list, the scroll listener and the adapter. getOrdersResponseLazyLoad appends each
 * later page to that adapter. The fields response, loadedCount, pageNumber and loadingMore hold
 * the paging state that the scroll listener and both response handlers share.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * This is used for showing the order of the customer
 */

public class MyorderActivity extends BaseActivity {

    Object objectTemp1 = null, objectTemp2 = null;
    /**
     * One Toast kept across scroll events, so each onScroll call updates and re-shows the same
     * toast instead of creating a new one.
     */
    private Toast currenttoast;
    // 1 while a lazy-load request for the next page is running
    private int loadingMore;
    /**
     * Running count of orders received across all pages. It is compared with the last visible
     * position to detect the list's end, and with orderTotals to tell whether more pages exist.
     */
    private int loadedCount = 0;
    /**
     * Page number sent as "page" with the next request. It starts at 1, goes up before each lazy
     * load and goes back down when a lazy reply cannot be parsed.
     */
    protected int pageNumber = 1;
    private ActionBar actionBar;
    private ProgressBar progressBar;
    List<OrderData> orders;
    JSONObject orderJson;
    /**
     * Latest parsed server reply. Each page's reply replaces it, and the scroll listeners read
     * "orderTotals" from whichever reply arrived last.
     */
    JSONObject response;
    ListView orderListView;
    MyorderActivity.OrderAdapter adapter;

    /**
     * Builds the body {"page": pageNumber} and posts it. pageNumber is read at call time, so
     * callers must change it before calling.
     */
    public void requestOrders() {
        JSONObject postDataParams = new JSONObject();
        try {
            postDataParams.put("page", this.pageNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).sendRequest(Request.Method.POST, "getOrders", postDataParams.toString());
    }

    /***
     * show all the orders.
     */
    protected void showOrders()
    {
        try
        {
            // Only an "error" value of "1" (case ignored) counts as failure, and any other value
            // takes the success branch. A reply with no "error" key throws and ends in the catch
            // below.
            if (!response.getString("error").equalsIgnoreCase("1"))
            {
                JSONArray orderData = response.getJSONArray("orderData");
                // Added rather than assigned because loadedCount starts at 0. A first page of 10
                // orders leaves it at 10.
                loadedCount += orderData.length();
                // Each order's six fields are read as strings. A missing key throws JSONException,
                // and the whole page is then reported through showError.
                orders = new ArrayList<>();
                orderListView = (ListView) findViewById(R.id.myorderLayout);
                for (int i = 0; i < orderData.length(); i++)
                {
                    orderJson = orderData.getJSONObject(i);
                    orders.add(new OrderData(orderJson.getString("orderId"), orderJson.getString("dateAdded"), orderJson.getString("name"), orderJson.getString("status"), orderJson.getString("total"), orderJson.getString("products")));
                }
                // The listener reads response and loadedCount when each event fires, not when it
                // is attached, so it sees the values left by later lazy loads.
                orderListView.setOnScrollListener(new AbsListView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState)
                    {
                        try
                        {
                            if (scrollState == SCROLL_STATE_IDLE)
                            {
                                // Loads the next page only when scrolling has stopped (idle),
                                // the last visible row is the last loaded order, and the server's
                                // orderTotals exceeds what is loaded. For example, with 25 orders
                                // in total and 10 loaded, stopping on position 9 requests page 2.
                                if (absListView.getLastVisiblePosition() == loadedCount - 1 && loadedCount < Integer.parseInt(response.getString("orderTotals")))
                                {
                                    // Keeps a second idle event from requesting the same page
                                    // again. The flag is cleared in getOrdersResponseLazyLoad,
                                    // so a page that never answers blocks further loading.
                                    if (MyorderActivity.this.loadingMore == 0)
                                    {
                                        findViewById(R.id.myOrderRequestBar).setVisibility(View.VISIBLE);
                                        loadingMore = 1;
                                        pageNumber++;
                                        requestOrders();
                                    }
                                }
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                    {
                        try
                        {
                            if(currenttoast!=null)
                            {
                                // Positions are zero-based, so adding 1 turns a last visible index
                                // of 9 into the count 10 shown before the total.
                                currenttoast.setText(absListView.getLastVisiblePosition() + 1 + getResources().getString(R.string.of_toast_for_no_of_item) + response.getString("orderTotals"));
                            }
                            else
                            {
                                currenttoast = Toast.makeText(getApplicationContext(), absListView.getLastVisiblePosition() + 1 + getResources().getString(R.string.of_toast_for_no_of_item) + response.getString("orderTotals"), Toast.LENGTH_LONG);
                            }
                            currenttoast.show();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // The adapter wraps the list built above. getOrdersResponseLazyLoad appends later
                // pages through this same adapter, so it must be set before any lazy reply is
                // handled.
                adapter = new MyorderActivity.OrderAdapter(this, orders);
                orderListView.setAdapter(adapter);
            }
            else
            {
                // Failure branch: shows the server's "message" text in place of the list.
                TextView error = (TextView) findViewById(R.id.error_tv);
                error.setText(this.response.getString("message"));
                error.setVisibility(View.VISIBLE);
            }
            // Runs for both the success and the error branch. After a JSON exception thrown
            // earlier, the catch below takes the progress bar down and tells the user.
            progressBar = (ProgressBar) findViewById(R.id.myorderprogress);
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.myorderContainer).setVisibility(View.VISIBLE);
        }
        catch (Exception exp)
        {
            findViewById(R.id.myorderprogress).setVisibility(View.GONE);
            showError(exp, this);
        }
    }

    /**
     * used for getting JSONObject and sending response to showOrders()
     *  @param result
     */
    public void getOrdersResponse(String result)
    {
        try
        {
            // Stored in the field before showOrders runs, because showOrders and the scroll
            // listeners it attaches read this field.
            this.response = new JSONObject(result);
            showOrders();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            findViewById(R.id.myorderprogress).setVisibility(View.GONE);
            showError(e, this);
        }
    }

    /**
     * this function is used for lazy loading.
     * @param result
     */
    public void getOrdersResponseLazyLoad(String result)
    {
        try
        {
            // Replacing response means the next idle check compares against the orderTotals sent
            // with this page.
            response = new JSONObject(result);
            findViewById(R.id.myOrderRequestBar).setVisibility(View.GONE);
            orders = new ArrayList<>();
            // The array is looked up again from response on every pass and after the loop. All
            // these lookups return the same data.
            for (int i = 0; i < response.getJSONArray("orderData").length(); i++)
            {
                orderJson = response.getJSONArray("orderData").getJSONObject(i);
                orders.add(new OrderData(orderJson.getString("orderId"), orderJson.getString("dateAdded"), orderJson.getString("name"), orderJson.getString("status"), orderJson.getString("total"), orderJson.getString("products")));
            }
            // For example, 10 loaded plus a page of 10 gives 20, so the next lazy load waits for
            // the list to stop on position 19.
            loadedCount += response.getJSONArray("orderData").length();
            // Appends the page to the adapter's data and refreshes the list without rebuilding it.
            adapter.addAll(orders);
            // Cleared only after the page has been appended, so the next idle event at the new end
            // may request the following page.
            loadingMore = 0;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // The same page is asked for again at the next stop on the last row.
            findViewById(R.id.myOrderRequestBar).setVisibility(View.GONE);
            pageNumber--;
            loadingMore = 0;
        }
    }

    /**
     * Shows the order list, or a dialog when no connection is available.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkConnection();
        // Offline, no layout is set and no request is sent. The activity shows only this dialog.
        if (!networkAvailable)
        {
            // Both buttons do nothing beyond closing the dialog. No retry is attempted.
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                 switch (which)
                 {
                     case DialogInterface.BUTTON_POSITIVE:
                         break;

                     case DialogInterface.BUTTON_NEGATIVE:
                         break;
                 }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable)).setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener).setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();
        }
        else
        {
            setContentView(R.layout.activity_myorder);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Hidden until showOrders reveals it after the first reply is handled.
            findViewById(R.id.myorderContainer).setVisibility(View.GONE);
            customerPrefs = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            boolean isLoggedIn = customerPrefs.getBoolean("isLoggedIn", false);
            // The login flag defaults to false when missing. The user is then sent to
            // LoginActivity and this activity finishes, and the return keeps requestOrders from
            // running.
            if (!isLoggedIn)
            {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            // Requests page 1 for the logged-in customer.
            requestOrders();
            // The seller order filter in the shared layout is hidden on this customer order
            // screen.
            findViewById(R.id.sellerOrderFilter).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume()
    {
        // cartMenuItem stays null until the menu exists. When present, its badge is refreshed from
        // the stored "cartItems" string, which defaults to "0".
        if (cartMenuItem != null)
        {
            SharedPreferences sharedPref = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            CartBadgeHelper.setBadgeCount(MyorderActivity.this, (LayerDrawable) cartMenuItem.getIcon(), sharedPref.getString("cartItems", "0"));
        }
        super.onResume();
    }

    /**
     * Builds one row per OrderData from item_my_order. Two views in each row open the order's
     * detail screen.
     */
    class OrderAdapter extends ArrayAdapter<OrderData>
    {
        /**
         * Background colour applied to every text field in a row.
         */
        int bgColor = Color.WHITE;

        public OrderAdapter(Context context, List<OrderData> orderData)
        {
            super(context, R.layout.item_my_order, orderData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            try
            {
                OrderData orderItem = getItem(position);
                // result is replaced by a new LinearLayout, which is never null, so the check
                // below always passes. A fresh row is inflated on every call and convertView is
                // not reused.
                result = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                if (result != null)
                {
                    result = inflater.inflate(R.layout.item_my_order, parent, false);
                }
                TextView orderId = (TextView) result.findViewById(R.id.myorderId);
                orderId.setText(getResources().getString(R.string.order_id) + " #" + orderItem.orderId);
                orderId.setTypeface(null, Typeface.BOLD);
                orderId.setTextSize(18);
                orderId.setBackgroundColor(bgColor);
                // The order id is kept in the view's tag, and the click handler reads it from the
                // clicked view.
                orderId.setTag(orderItem.orderId);
                // Opens ViewMyOrderActivity with the tag's value in the "orderId" extra.
                orderId.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String selectedOrderId = (String) view.getTag();
                        Intent viewMyOrder = new Intent(MyorderActivity.this, ViewMyOrderActivity.class);
                        viewMyOrder.putExtra("orderId", selectedOrderId);
                        startActivity(viewMyOrder);
                    }
                });
                TextView dateOfOrder = (TextView) result.findViewById(R.id.myorderdate);
                dateOfOrder.setText(orderItem.dateAdded);
                dateOfOrder.setTypeface(null, Typeface.BOLD);
                dateOfOrder.setBackgroundColor(bgColor);
                TextView customerName = (TextView) result.findViewById(R.id.myorderCustomerName);
                customerName.setText(orderItem.customerName);
                customerName.setTypeface(null, Typeface.BOLD);
                customerName.setBackgroundColor(bgColor);
                TextView orderTotal = (TextView) result.findViewById(R.id.myorderordertotal);
                orderTotal.setText(orderItem.total);
                orderTotal.setTypeface(null, Typeface.BOLD);
                orderTotal.setBackgroundColor(bgColor);
                TextView productCount = (TextView) result.findViewById(R.id.no_of_products);
                // The "products" value from the server is shown as it is, with no formatting.
                productCount.setText(orderItem.products);
                productCount.setTypeface(null, Typeface.BOLD);
                productCount.setBackgroundColor(bgColor);
                TextView status = (TextView) result.findViewById(R.id.myorderstatus);
                status.setText(orderItem.status);
                status.setTypeface(null, Typeface.BOLD);
                status.setBackgroundColor(bgColor);
                // A second tap target in the row. It opens the same detail screen for the same
                // order id.
                ImageView forFloatingView = (ImageView) result.findViewById(R.id.floatingvieworder);
                forFloatingView.setTag(orderItem.orderId);
                forFloatingView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String selectedOrderId = (String) view.getTag();
                        Intent viewMyOrder = new Intent(MyorderActivity.this, ViewMyOrderActivity.class);
                        viewMyOrder.putExtra("orderId", selectedOrderId);
                        startActivity(viewMyOrder);
                    }
                });
                return result;
            }
            catch (Exception exp)
            {
                // Failures are logged and shown to the user, and the row is still returned. That
                // row may be the bare LinearLayout or a partly filled inflated view, depending on
                // where the failure happened.
                Log.d("Exception in getView", "" + exp);
                exp.printStackTrace();
                showError(exp, MyorderActivity.this);
            }
            return result;
        }
    }
}
