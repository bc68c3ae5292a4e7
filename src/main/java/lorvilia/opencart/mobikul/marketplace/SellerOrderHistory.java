/*
 * Lists a seller's orders page by page, with optional filters. onCreate checks the network, sets
 * up the screen and calls loadOrders, which posts "getSellerOrders" with the current page and any
 * non-empty filters. getSellerOrdersResponse parses a reply and calls showOrders. showOrders
 * builds the list and its adapter, refills MPFilterDialogActivity.statusOptions and installs a
 * scroll listener. When the last loaded row is reached, the listener bumps pageNumber and requests
 * again. getSellerOrdersResponseLazyLoad appends such a page to the existing adapter. pageNumber,
 * loadedOrderCount, isLoadingMore and responseJson are shared by these steps. openFilterDialogBox
 * and onActivityResult replace the filters and restart from page 1.
 */
package lorvilia.opencart.mobikul.marketplace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.krushikendra.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.BaseActivity;
import lorvilia.opencart.mobikul.CartBadgeHelper;
import lorvilia.opencart.mobikul.LoginActivity;
import lorvilia.opencart.mobikul.ViewMyOrderActivity;
import lorvilia.opencart.mobikul.model.OrderItem;
import lorvilia.opencart.mobikul.network.ApiRequest;

public class SellerOrderHistory extends BaseActivity {

    Object orItem = null ;
    List<OrderItem> orders;
    ListView orderList;
    OrderAdapter orderAdapter;
    JSONObject currentOrder;
    /**
     * Number of rows held by the list. The scroll listener compares it with the last visible
     * position and with the server's orderTotals.
     */
    private int loadedOrderCount = 0;
    /**
     * Filter slots in the order loadOrders sends them: order, date, name, status. An empty string
     * means that filter is left out of the request.
     */
    public String[] filterValues = {"", "", "", ""};

    /**
     * Page sent with the next request. It starts at 1, rises by one per lazy load, and goes back
     * to 1 when filters change.
     */
    protected int pageNumber = 1;

    Object orData = null;
    private ProgressBar progressBar;
    /**
     * 1 while a further page is being requested, 0 otherwise. It stops the scroll listener from
     * asking for the same page twice.
     */
    private int isLoadingMore;
    /**
     * One toast is reused, so scrolling updates its text instead of queueing a new toast per
     * event.
     */
    private Toast scrollToast;
    /**
     * Only created when filters are applied. showOrders dismisses it once the reply arrives.
     */
    private Dialog progressDialog;
    /**
     * Holds the most recent reply, including lazy-loaded pages. The scroll handlers therefore read
     * orderTotals from the newest page.
     */
    private JSONObject responseJson;

    /**
     * Builds the request body from pageNumber and the filters, then sends it. For page 1 and
     * filters {"12","","",""}, the body is {"page":1,"filter_order":"12"}.
     */
    public void loadOrders() {
        JSONObject requestParameterJson = new JSONObject();
        try {
            requestParameterJson.put("page", pageNumber);
            if (!filterValues[0].equalsIgnoreCase(""))
                requestParameterJson.put("filter_order", filterValues[0]);
            if (!filterValues[1].equalsIgnoreCase(""))
                requestParameterJson.put("filter_date", filterValues[1]);
            if (!filterValues[2].equalsIgnoreCase(""))
                requestParameterJson.put("filter_name", filterValues[2]);
            if (!filterValues[3].equalsIgnoreCase(""))
                requestParameterJson.put("filter_status", filterValues[3]);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        new ApiRequest(this).sendRequest(
                Request.Method.POST,
                "getSellerOrders",
                requestParameterJson.toString()
        );
    }

    protected void showOrders() {
        try {
            // The dialog exists only after a filter change. On the first load it is null, and this
            // step is skipped.
            if (progressDialog != null)
                progressDialog.dismiss();

            // No orders arrive either as error "1" or as "orders" holding JSON null. getString
            // reads that null as the text "null". Both cases show the server's message (or "no
            // order found") instead of the list.
            if (responseJson.getString("error").equalsIgnoreCase("1") || responseJson.getJSONObject("data").getString("orders").equalsIgnoreCase("null")) {
                ((TextView) findViewById(R.id.error_tv)).setText(responseJson.has("message") ? responseJson.getString("message") : getString(R.string.no_order_found));
                findViewById(R.id.error_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.myorderLayout).setVisibility(View.GONE);
            } else {
                // Any earlier empty message is hidden again, so a later non-empty reply replaces
                // it.
                findViewById(R.id.error_tv).setVisibility(View.GONE);
                findViewById(R.id.myorderLayout).setVisibility(View.VISIBLE);

                final JSONArray responseOrders = responseJson.getJSONObject("data").getJSONArray("orders");
                // An empty array still takes the list branch: the list stays visible with no rows,
                // and only a toast reports it.
                if (responseJson.getJSONObject("data").getJSONArray("orders").length() == 0)
                    Toast.makeText(this, getString(R.string.no_order_found), Toast.LENGTH_SHORT).show();

                // Counting restarts from this reply's size, so a filtered reload does not add to
                // counts from an earlier list.
                loadedOrderCount = responseOrders.length();
                // A fresh list and a fresh adapter (set below) replace any rows from a previous
                // query.
                orders = new ArrayList<>();
                orderList = (ListView) findViewById(R.id.myorderLayout);

                final JSONArray statusArray = responseJson.getJSONObject("data").getJSONArray("order_statuses");
                // Slot 0 is left empty, standing for no status filter; server statuses fill the
                // rest. For 3 statuses, the array has 4 entries: "" and the three names.
                MPFilterDialogActivity.statusOptions = new String[statusArray.length() + 1];
                MPFilterDialogActivity.statusOptions[0] = "";
                for (int index = 0; index < statusArray.length(); index++) {
                    JSONObject orderstatus = statusArray.getJSONObject(index);
                    MPFilterDialogActivity.statusOptions[index + 1] = orderstatus.getString("name");
                }


                // A missing key in any order throws here. The outer catch then skips setting the
                // adapter, and the spinner stays on screen.
                for (int index = 0; index < responseOrders.length(); index++) {
                    currentOrder = responseOrders.getJSONObject(index);
                    orders.add(
                            new OrderItem(
                                    currentOrder.getString("order_id"),
                                    currentOrder.getString("date_added"),
                                    currentOrder.getString("name"),
                                    currentOrder.getString("orderstatus"),
                                    currentOrder.getString("total"),
                                    currentOrder.getString("productname")
                            )
                    );
                }

                orderList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        try {
                            // The text is the last visible position plus one, then the string
                            // resource, then orderTotals. If rows 0 to 9 are visible, it starts
                            // with "10".
                            if (scrollToast != null)
                                scrollToast.setText((view.getLastVisiblePosition() + 1) + (getResources().getString(R.string.of_toast_for_no_of_item)) + (responseJson.getJSONObject("data")).getString("orderTotals"));
                            else
                                scrollToast = Toast.makeText(getApplicationContext(), (view.getLastVisiblePosition() + 1) + getResources().getString(R.string.of_toast_for_no_of_item) + (responseJson.getJSONObject("data")).getString("orderTotals"), Toast.LENGTH_LONG);
                            scrollToast.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        try {
                            // Loads the next page only when scrolling has stopped (idle), the
                            // last loaded row is visible, fewer than orderTotals are loaded, and
                            // no page is in flight. With 20 loaded, a total of 45 and index 19
                            // visible, the next page is requested. A non-numeric orderTotals is
                            // logged and loads nothing.
                            if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == loadedOrderCount - 1 && loadedOrderCount < Integer.parseInt((responseJson.getJSONObject("data")).getString("orderTotals")) && isLoadingMore == 0) {
                                // The flag is set and the page bumped before the request, so idle
                                // events arriving while it is in flight cannot pass the
                                // isLoadingMore check.
                                findViewById(R.id.myOrderRequestBar).setVisibility(View.VISIBLE);
                                isLoadingMore = 1;
                                pageNumber++;
                                loadOrders();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The adapter wraps this same orders list; later lazy-load pages are appended
                // through it.
                orderAdapter = new OrderAdapter(this, orders);
                orderList.setAdapter(orderAdapter);
            }
            // Reached after either branch: the spinner is hidden and the container shown, whether
            // a list or a message was prepared.
            progressBar = (ProgressBar) findViewById(R.id.myorderprogress);
            progressBar.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.myorderContainer)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reply handler for a full reload. Text that is not JSON is logged, and nothing on screen
     * changes.
     */
    public void getSellerOrdersResponse(String response) {
        try {
            responseJson = new JSONObject(response);
            Log.d("responseObject", responseJson + "");
            showOrders();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getSellerOrdersResponseLazyLoad(String responseData) {
        try {
            responseJson = new JSONObject(responseData);
            // The bar shown by the scroll listener is hidden as soon as the page's reply parses.
            findViewById(R.id.myOrderRequestBar).setVisibility(View.GONE);
            // This list holds only the new page's orders, which are appended below. It is not the
            // list backing the adapter.
            orders = new ArrayList<>();
            // The count grows by this page's size. Loading 20 and then 20 more gives 40, which the
            // scroll check compares with orderTotals.
            loadedOrderCount += responseJson.getJSONObject("data").getJSONArray("orders").length();
            for (int index = 0; index < responseJson.getJSONObject("data").getJSONArray("orders").length(); index++) {
                currentOrder = responseJson.getJSONObject("data").getJSONArray("orders").getJSONObject(index);

                orders.add(
                        new OrderItem(
                                currentOrder.getString("order_id"),
                                currentOrder.getString("date_added"),
                                currentOrder.getString("name"),
                                currentOrder.getString("orderstatus"),
                                currentOrder.getString("total"),
                                currentOrder.getString("productname")
                        )
                );
            }
            // addAll appends to the adapter's own list and refreshes the view, so rows loaded
            // earlier stay in place.
            orderAdapter.addAll(orders);
            // The flag is cleared only on success. A JSONException above leaves it at 1 and the
            // bar visible, so no further pages load.
            isLoadingMore = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one openFilterDialogBox uses. A cancelled dialog leaves both the
        // filters and the list as they were.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Log.d("data", "" + data);
            // A result without the filter array clears all four filters.
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("orderFilterArray"))
                filterValues = data.getExtras().getStringArray("orderFilterArray");
            else
                filterValues = new String[]{"", "", "", ""};
            // A filtered list starts again at its first page.
            pageNumber = 1;
            // A modal progress dialog covers the screen until showOrders dismisses it.
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
            progressDialog.setCanceledOnTouchOutside(false);
            loadOrders();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkConnection sets networkAvailable, which this method reads next.
        checkConnection();
        if (!networkAvailable) {
            // Both buttons leave the dialog with nothing further done. No layout is set and no
            // request is made in this case.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable)).setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener).setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();
        } else {
            setContentView(R.layout.activity_myorder);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ((RelativeLayout) findViewById(R.id.myorderContainer)).setVisibility(View.GONE);
            customerPrefs = getSharedPreferences("customerData", MODE_PRIVATE);
            Boolean isLoggedIn = customerPrefs.getBoolean("isLoggedIn", false);
            findViewById(R.id.myorderheading).setVisibility(View.GONE);
            // Without a login, the login screen is started, but loadOrders still runs below.
            if (!isLoggedIn) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
            loadOrders();
        }
    }


    @Override
    protected void onResume() {
        // cartMenuItem can be null before the menu exists. When it exists, the badge is redrawn
        // from the stored "cartItems" count, which defaults to "0".
        if (cartMenuItem != null) {
            SharedPreferences preferences = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            CartBadgeHelper.setBadgeCount(
                    this,
                    (LayerDrawable) cartMenuItem.getIcon(),
                    preferences.getString("cartItems", "0")
            );
        }
        super.onResume();
    }


    /**
     * Builds one order row per OrderItem with the item_my_order layout. Tapping a row's id or icon
     * opens ViewMyOrderActivity for that order.
     */
    class OrderAdapter extends ArrayAdapter<OrderItem> {

        int backgroundColor = Color.WHITE;

        public OrderAdapter(Context context, List<OrderItem> orders) {
            super(context, R.layout.item_my_order, orders);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                final OrderItem eachOrder = getItem(position);
                // Every call inflates a fresh row; the recycled view passed in is not reused.
                convertView = new LinearLayout(this.getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView != null)
                    convertView = inflater.inflate(R.layout.item_my_order, parent, false);

                float density = getResources().getDisplayMetrics().density;
                int margin = (int) (10 * density);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );

                lp.setMargins(margin / 2, margin / 2, margin / 2, margin / 2);
                final TextView myorderId = (TextView) convertView.findViewById(R.id.myorderId);
                myorderId.setText(getResources().getString(R.string.order_id) + " #" + eachOrder.orderId);
                myorderId.setTypeface(null, Typeface.BOLD);
                myorderId.setTextSize(18);
                myorderId.setBackgroundColor(backgroundColor);
                // The tag carries the order id to the click handler, as in the fragment's rows.
                myorderId.setTag(eachOrder.orderId);
                myorderId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String orderId = (String) v.getTag();
                        Intent intent = new Intent(SellerOrderHistory.this, ViewMyOrderActivity.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("isSeller", orderId);
                        startActivity(intent);
                    }
                });

                final TextView myorderdate = (TextView) convertView.findViewById(R.id.myorderdate);
                myorderdate.setText(eachOrder.dateAdded);
                myorderdate.setTypeface(null, Typeface.BOLD);
                myorderdate.setBackgroundColor(backgroundColor);

                final TextView myorderCustomerName = (TextView) convertView.findViewById(R.id.myorderCustomerName);
                myorderCustomerName.setText(eachOrder.customerName);
                myorderCustomerName.setTypeface(null, Typeface.BOLD);
                myorderCustomerName.setBackgroundColor(backgroundColor);

                final TextView myorderordertotal = (TextView) convertView.findViewById(R.id.myorderordertotal);

                myorderordertotal.setText(eachOrder.total);
                myorderordertotal.setTypeface(null, Typeface.BOLD);
                myorderordertotal.setBackgroundColor(backgroundColor);

                final TextView no_of_products = (TextView) convertView.findViewById(R.id.no_of_products);


                // This row field shows the order's product name.
                no_of_products.setText(eachOrder.productName);
                no_of_products.setTypeface(null, Typeface.BOLD);
                no_of_products.setBackgroundColor(backgroundColor);

                final TextView myorderstatus = (TextView) convertView.findViewById(R.id.myorderstatus);
                myorderstatus.setText(eachOrder.status);
                myorderstatus.setTypeface(null, Typeface.BOLD);
                myorderstatus.setBackgroundColor(backgroundColor);

                final ImageView floatingvieworder = (ImageView) convertView.findViewById(R.id.floatingvieworder);
                floatingvieworder.setTag(eachOrder.orderId);
                floatingvieworder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String orderId = (String) v.getTag();
                        Intent intent = new Intent(SellerOrderHistory.this, ViewMyOrderActivity.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("isSeller", orderId);
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Exception in getView", e + "");
            }
            // If a step above throws, the row is returned as far as it was filled.
            return convertView;
        }
    }

    /**
     * Passes the current filters so the dialog can start from them. Its result comes back to
     * onActivityResult under request code 1.
     */
    public void openFilterDialogBox(View view) {
        Intent intent = new Intent(SellerOrderHistory.this, MPFilterDialogActivity.class);
        intent.putExtra("orderFilterArray", filterValues);
        startActivityForResult(intent, 1);
    }
}
