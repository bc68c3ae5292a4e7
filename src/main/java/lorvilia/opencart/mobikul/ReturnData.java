/*
 * Shows the logged-in customer's returns as a list that loads more rows as the user scrolls.
 * onCreate checks the network and the login flag, then posts page 1 to the "getReturns" call
 * through ApiRequest. getReturnsResponse parses a first page of JSON, builds the list, the adapter
 * and a scroll listener. That listener posts the next page when scrolling stops on the last loaded
 * row and fewer rows are loaded than "returnTotals"; getReturnsResponseLazyLoad appends such a
 * page. loadedCount, page, loadingFlag and responseObject are shared by these steps and must move
 * together.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

public class ReturnData extends BaseActivity {
    Toast toast;
    private ActionBar actionBar;
    /**
     * Row being parsed; each loop pass overwrites it, so after parsing it holds the last row of
     * the page.
     */
    public JSONObject currentReturn;
    /**
     * JSON of the most recent page; the scroll listener reads "returnTotals" from it, so each new
     * page replaces the total it compares against.
     */
    JSONObject responseObject;
    /**
     * Rows fetched so far across all pages. The last loaded row sits at position loadedCount - 1,
     * so with 10 rows loaded the listener reacts when position 9 is the last visible.
     */
    int loadedCount;
    public List<ReturnItem> returns;
    public ReturnAdapter returnAdapter;
    public ProgressBar progressBar;
    public ListView returnList;
    /**
     * 1 while a next-page request is outstanding, 0 otherwise.
     */
    int loadingFlag = 0;
    /**
     * Number of the last page asked for; onCreate sends it as 1.
     */
    int page = 1;

    /**
     * Handles the first page. It builds a new list and adapter, so calling it again replaces every
     * row instead of appending. On any exception the spinner goes and the user is told.
     */
    public void getReturnsResponse(String s) {
        try {
            responseObject = new JSONObject(s);
            // A missing "error" key makes getString throw. The catch below then takes the spinner
            // down and tells the user, and the list is never shown.
            if (!responseObject.getString("error").equalsIgnoreCase("1")) {
                JSONArray jsonArray = responseObject.getJSONArray("returnData");
                loadedCount += jsonArray.length();
                returns = new ArrayList<>();
                returnList = (ListView) findViewById(R.id.myReturnList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    currentReturn = jsonArray.getJSONObject(i);
                    returns.add(new ReturnItem(
                            currentReturn.getString("return_id"),
                            currentReturn.getString("order_id"),
                            currentReturn.getString("name"),
                            currentReturn.getString("status"),
                            currentReturn.getString("date_added")
                    ));
                }
                // The listener is set on each first-page parse and reads the fields above each
                // time it fires, not copies of them.
                returnList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        try {
                            // One Toast is kept and its text updated, so a burst of scroll events
                            // does not create a toast per event.
                            if (toast != null) {
                                // The int addition runs before the string concatenation, so last
                                // visible position 9 with returnTotals "25" gives "10", then the
                                // resource text, then "25".
                                toast.setText(view.getLastVisiblePosition() + 1 + getResources().getString(R.string.of_toast_for_no_of_item) + responseObject.getString("returnTotals"));
                            } else {
                                toast = Toast.makeText(getApplicationContext(), view.getLastVisiblePosition() + 1 + getResources().getString(R.string.of_toast_for_no_of_item) + responseObject.getString("returnTotals"), Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        try {
                            // Requests the next page once the list has come to rest on its last loaded item
                            if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == loadedCount - 1) {
                                // With 20 rows loaded and returnTotals "20" nothing more is
                                // requested; a non-numeric total throws NumberFormatException,
                                // which is caught below.
                                if (loadedCount < Integer.parseInt(responseObject.getString("returnTotals"))) {
                                    // This flag keeps overlapping requests from being sent.
                                    // getReturnsResponseLazyLoad resets it when the page answers.
                                    if (loadingFlag == 0) {
                                        findViewById(R.id.myReturnRequestBar).setVisibility(View.VISIBLE);
                                        loadingFlag = 1;
                                        // The page is advanced before the request;
                                        // getReturnsResponseLazyLoad steps it back if that page
                                        // cannot be parsed.
                                        page++;
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("page", page);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        new ApiRequest(ReturnData.this).sendRequest(Request.Method.POST, "getReturns", object.toString());

                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Later pages reach the screen only through returnAdapter.addAll, so this adapter
                // must exist before any lazy load.
                returnAdapter = new ReturnAdapter(this, returns);
                returnList.setAdapter(returnAdapter);
            } else {
                // When "error" is "1", the server's "message" is added as a text line to the
                // container instead of a list.
                View view = findViewById(R.id.myReturnContainerList);
                TextView tv = new TextView(this);
                tv.setPadding(6, 6, 0, 0);
                tv.setText(responseObject.getString("message"));
                tv.setLayoutParams(new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout) view).addView(tv);
            }
            // Runs after either branch, so the container appears with the list or the message.
            progressBar = (ProgressBar) findViewById(R.id.myprogress);
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.myReturnContainer).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Only the spinner is hidden here; myReturnContainer stays hidden, so the user sees
            // just the error.
            findViewById(R.id.myprogress).setVisibility(View.GONE);
            showError(e, this);
        }
    }

    /**
     * Adds one later page to the existing adapter and releases loadingFlag so the next stop on the
     * last row can ask for another page.
     */
    public void getReturnsResponseLazyLoad(String s) {
        try {
            responseObject = new JSONObject(s);
            findViewById(R.id.myReturnRequestBar).setVisibility(View.GONE);
            // A new list holding only this page's rows, which are handed to the adapter below.
            returns = new ArrayList<>();
            for (int i = 0; i < responseObject.getJSONArray("returnData").length(); i++) {
                currentReturn = responseObject.getJSONArray("returnData").getJSONObject(i);
                returns.add(new ReturnItem(
                        currentReturn.getString("return_id"),
                        currentReturn.getString("order_id"),
                        currentReturn.getString("name"),
                        currentReturn.getString("status"),
                        currentReturn.getString("date_added")
                ));
            }
            // Counted after the rows are built, so a parse failure above leaves loadedCount and
            // the idle check unchanged.
            loadedCount += responseObject.getJSONArray("returnData").length();
            returnAdapter.addAll(returns);
            loadingFlag = 0;
        } catch (JSONException e) {
            Log.d("onPostConnectionLazyLoad", "" + e);
            e.printStackTrace();
            // If parsing fails, the same page is asked for again at the next stop on the last row.
            findViewById(R.id.myReturnRequestBar).setVisibility(View.GONE);
            page--;
            loadingFlag = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkConnection();
        // Offline, only a dialog is shown: no layout is set and no request is sent.
        if (!networkAvailable) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener)
                    .show();
        } else {
            setContentView(R.layout.activity_return_data);
            // Hidden until getReturnsResponse shows it with the list or the server message.
            findViewById(R.id.myReturnContainer).setVisibility(View.GONE);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            customerPrefs = getSharedPreferences("customerData", MODE_PRIVATE);
            // A logged-out user is sent to LoginActivity and this screen closes.
            if (!customerPrefs.getBoolean("isLoggedIn", false)) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
            JSONObject object = new JSONObject();
            try {
                object.put("page", page);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ApiRequest(ReturnData.this).sendRequest(Request.Method.POST, "getReturns", object.toString());
        }

    }

    /**
     * Builds one row per ReturnItem from my_return_items, with bold texts on a white background
     * and a view button.
     */
    class ReturnAdapter extends ArrayAdapter<ReturnItem> {
        int backgroundColor = Color.WHITE;

        public ReturnAdapter(Context context, List<ReturnItem> data) {
            super(context, R.layout.item_my_order, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ReturnItem returnItem = getItem(position);
                // Each call inflates a new my_return_items row, replacing any recycled view passed
                // in.
                convertView = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView != null) {
                    convertView = inflater.inflate(R.layout.my_return_items, parent, false);
                }
                // 10 dp in pixels; at density 2.0 this is 20 px, and each side gets half, 10 px.
                int margin = (int) (10 * getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(margin / 2, margin / 2, margin / 2, margin / 2);
                convertView.findViewById(R.id.containerOrder).setLayoutParams(layoutParams);

                TextView orderIdView = (TextView) convertView.findViewById(R.id.myorderId);
                orderIdView.setText(returnItem.orderId);
                orderIdView.setTypeface(null, Typeface.BOLD);
                orderIdView.setBackgroundColor(backgroundColor);

                TextView returnIdView = (TextView) convertView.findViewById(R.id.returnId);
                returnIdView.setText(returnItem.returnId);
                returnIdView.setTypeface(null, Typeface.BOLD);
                returnIdView.setTextSize(18);
                returnIdView.setBackgroundColor(backgroundColor);


                TextView dateView = (TextView) convertView.findViewById(R.id.mydate);
                dateView.setText(returnItem.dateAdded);
                dateView.setTypeface(null, Typeface.BOLD);
                dateView.setBackgroundColor(backgroundColor);

                TextView customerView = (TextView) convertView.findViewById(R.id.customer);
                customerView.setText(returnItem.customerName);
                customerView.setTypeface(null, Typeface.BOLD);
                customerView.setBackgroundColor(backgroundColor);

                TextView statusView = (TextView) convertView.findViewById(R.id.myReturnstatus);
                statusView.setText(returnItem.status);
                statusView.setTypeface(null, Typeface.BOLD);
                statusView.setBackgroundColor(backgroundColor);

                ImageView view = (ImageView) convertView.findViewById(R.id.view);
                // The return id rides on the button's tag, so the click handler reads it from the
                // clicked view rather than from the position.
                view.setTag(returnItem.returnId);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String returnId = (String) v.getTag();
                        Intent intent = new Intent(ReturnData.this, ViewMyReturnActivity.class);
                        intent.putExtra("returnId", returnId);
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                // The row is still returned, possibly with only some of its fields filled.
                Log.d("Exception in getView", e.getMessage());
            }
            return convertView;
        }
    }
}
