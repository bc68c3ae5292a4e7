/*
 * Shows a list of orders handed over as JSON. newInstance stores the JSON as text in the
 * fragment's arguments. onCreateView inflates the page and calls populateOrders, which parses that
 * text again. populateOrders then shows either an empty message or one item_my_order row per
 * element of "orders", added to orderLayout in array order. Tapping a row's order id or its view
 * icon opens ViewMyOrderActivity for that order, with the id read back from the tapped view's tag.
 */
package lorvilia.opencart.mobikul.marketplace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.krushikendra.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.ViewMyOrderActivity;

public class OrderFragment extends Fragment {

    /**
     * Read from this instance's arguments, where newInstance puts the data as text, each time the
     * view is built; the rows are inflated with the activity the fragment is attached to.
     */
    private JSONObject orderData;


    /**
     * Fragment arguments are kept by the framework when it re-creates the fragment, so the data is
     * rebuilt from them rather than held only in a field. data must not be null, since toString is
     * called on it.
     */
    public static OrderFragment newInstance(JSONObject data, Context context) {
        OrderFragment fragment = new OrderFragment();
        Bundle arguments = new Bundle();
        arguments.putString("orderData", data.toString());
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only JSONException is caught here; it is logged.
     */
    private void populateOrders(View view) {
        // Every row in this list gets the same white background, set on each of its text fields
        // below.
        int backgroundColor = Color.WHITE;
        try {
            // This parse runs on every view creation, so a re-created view is rebuilt from the
            // same stored text.
            orderData = new JSONObject(getArguments().getString("orderData"));
            // getString returns an array's JSON text, so "[]" matches exactly an empty array, and
            // JSON null or a missing key reads as "null". Each case shows the empty message and
            // adds no rows.
            if (orderData.optString("orders", "null").equalsIgnoreCase("null") || orderData.getString("orders").equalsIgnoreCase("[]")) {
                view.findViewById(R.id.error_tv1).setVisibility(View.VISIBLE);
                view.findViewById(R.id.orderLayout).setVisibility(View.GONE);
                return;
            }
            // A JSONException stops the loop at the failing order. Rows already added stay, and
            // the exception is logged.
            for (int index = 0; index < orderData.getJSONArray("orders").length(); index++) {
                JSONObject order = orderData.getJSONArray("orders").getJSONObject(index);

                // The row is inflated with a null parent, so its XML root layout params are
                // dropped; that is why lp is built and set on it below.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View convertView = inflater.inflate(R.layout.item_my_order, null);
                // Each row is appended after the ones added in earlier passes, so the on-screen
                // order matches the array.
                LinearLayout orderLayout = (LinearLayout) view.findViewById(R.id.orderLayout);
                orderLayout.addView(convertView);

                // 10dp is converted to pixels and half of it goes on each side. At density 2.0
                // margin is 20 px, and every edge gets 10 px.
                float density = getResources().getDisplayMetrics().density;
                int margin = (int) (10 * density);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );

                lp.setMargins(margin / 2, margin / 2, margin / 2, margin / 2);
                convertView.setLayoutParams(lp);

                final TextView myorderId = (TextView) convertView.findViewById(R.id.myorderId);
                myorderId.setText(getResources().getString(R.string.order_id) + " #" + order.getString("order_id"));
                myorderId.setTypeface(null, Typeface.BOLD);
                myorderId.setTextSize(18);
                myorderId.setBackgroundColor(backgroundColor);
                // The order id is kept in the tag so the click handler can read it from the tapped
                // view without capturing the loop's order.
                myorderId.setTag(order.getString("order_id"));
                myorderId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String orderId = (String) v.getTag();
                        Intent intent = new Intent(getActivity(), ViewMyOrderActivity.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("isSeller", orderId);
                        startActivity(intent);
                    }
                });

                final TextView myorderdate = (TextView) convertView.findViewById(R.id.myorderdate);
                myorderdate.setText(order.getString("date_added"));
                myorderdate.setTypeface(null, Typeface.BOLD);
                myorderdate.setBackgroundColor(backgroundColor);

                final TextView myorderCustomerName = (TextView) convertView.findViewById(R.id.myorderCustomerName);
                myorderCustomerName.setText(order.getString("customer"));
                myorderCustomerName.setTypeface(null, Typeface.BOLD);
                myorderCustomerName.setBackgroundColor(backgroundColor);

                final TextView myorderordertotal = (TextView) convertView.findViewById(R.id.myorderordertotal);

                myorderordertotal.setText(order.getString("total"));
                myorderordertotal.setTypeface(null, Typeface.BOLD);
                myorderordertotal.setBackgroundColor(backgroundColor);

                // The product-count row is hidden because this list fills no count.
                TableRow noOfProRow = (TableRow) convertView.findViewById(R.id.noOfProRow);
                noOfProRow.setVisibility(View.GONE);


                final TextView myorderstatus = (TextView) convertView.findViewById(R.id.myorderstatus);
                myorderstatus.setText(order.getString("status"));
                myorderstatus.setTypeface(null, Typeface.BOLD);
                myorderstatus.setBackgroundColor(backgroundColor);

                // The icon leads to the same order screen as the order id text, by the same tag
                // mechanism.
                final ImageView floatingvieworder = (ImageView) convertView.findViewById(R.id.floatingvieworder);
                floatingvieworder.setTag(order.getString("order_id"));
                floatingvieworder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String orderId = (String) v.getTag();
                        Intent intent = new Intent(getActivity(), ViewMyOrderActivity.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("isSeller", orderId);
                        startActivity(intent);
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This adds nothing to the base behaviour; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view. The rows are
        // added before it is returned.
        View view = inflater.inflate(R.layout.fragment_four, container, false);
        populateOrders(view);

        return view;
    }

}
