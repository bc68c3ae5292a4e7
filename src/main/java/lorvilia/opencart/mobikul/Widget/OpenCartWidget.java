/*
 * Home-screen widget that fetches the logged-in customer's orders from the shop API and lists
 * them, or shows a login prompt when no one is logged in. A system update broadcast or an "update"
 * action calls loadOrders, which posts page 1 with the stored token through a shared Volley queue.
 * On success it replaces the static orders array and calls refreshWidgets, which re-runs onUpdate
 * for every placed widget. onUpdate reads the "isLoggedIn" flag from "customerData" and builds
 * either the order list served by WidgetService or the login view. Tapping a row broadcasts
 * widgetAction with that order's ID, and onReceive opens ViewMyOrderActivity for it.
 */
package lorvilia.opencart.mobikul.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.R;
import lorvilia.opencart.mobikul.LoginActivity;
import lorvilia.opencart.mobikul.MainActivity;
import lorvilia.opencart.mobikul.ViewMyOrderActivity;

public class OpenCartWidget extends AppWidgetProvider {

    /**
     * Action of the row-click broadcast: onUpdate sets it on the list's pending-intent template,
     * and onReceive matches it to open an order.
     */
    public static String widgetAction = "lorvilia.opencart.mobikul.Widget";
    /**
     * Last parsed "orderData" reply, kept static because each broadcast may get a new receiver
     * object; while it is null, onUpdate builds empty lists.
     */
    public static JSONArray orders;
    /** One request queue, on the application context, serves every reload of every receiver instance. */
    private static RequestQueue requestQueue;
    /**
     * Set by loadOrders and onUpdate before use; getParams reads it later, when Volley builds the
     * request body.
     */
    SharedPreferences prefs;

    /**
     * Returns at once without waiting; the widgets change only when the response arrives and the
     * listener calls refreshWidgets.
     */
    public void loadOrders(final Context context) {
        prefs = context.getSharedPreferences("customerData", Context.MODE_PRIVATE);
        final String url = "https://shop.example/mobikul/MP/index.php?route=api/wkrestapi/customer/getOrders";
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply that is not JSON throws here, so the stack trace is printed
                            // and both orders and the widgets stay as they were.
                            JSONObject jObj = new JSONObject(response);
                            // A reply without "orderData" (no orders, or nobody logged in) empties the list.
                            orders = jObj.optJSONArray("orderData");
                            // The receiver call that started the load has already returned, so the
                            // redraw must be started from the response.
                            refreshWidgets(context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A failed request leaves orders and every widget's views unchanged.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields on the POST. With no stored "wk_token" the fallback
                // "Session_Not_Loggin" is sent instead.
                Map<String, String> params = new HashMap<>();
                params.put("page", "1");
                params.put("wk_token", prefs.getString("wk_token","Session_Not_Loggin"));
                return params;
            }
        };
        requestQueue.add(postRequest);
    }

    public void refreshWidgets(Context context) {
        // Finds all placed instances of this provider and redraws them from the cached orders;
        // with none placed it does nothing.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, OpenCartWidget.class));
        if (widgetIds.length > 0) {
            // Any instance works here, since onUpdate reads the static orders and loads its own
            // preferences.
            new OpenCartWidget().onUpdate(context, appWidgetManager, widgetIds);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the system update action to onUpdate, so widgets first redraw with
        // the cached orders, and loadOrders redraws them again once the reply comes.
        super.onReceive(context, intent);
        if (intent.getAction() == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            loadOrders(context);
        }
        if (intent.getAction().equals("update")) {
            loadOrders(context);
        }
        // Row taps arrive here with the template's action plus the "ID" extra merged in by the
        // row's fill-in intent.
        if (intent.getAction().equals(widgetAction)) {
            Intent openOrder = new Intent(context, ViewMyOrderActivity.class);
            // A receiver context has no task of its own, so the activity must start in a new task.
            openOrder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The order id is forwarded under "orderId".
            openOrder.putExtra("orderId", intent.getStringExtra("ID"));
            context.startActivity(openOrder);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;
        prefs = context.getSharedPreferences("customerData", Context.MODE_PRIVATE);
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.d("WidgetCount", "onUpdate: ----------->" + N);
            // Read inside the loop but the same for every widget, so all widgets show the same
            // layout.
            boolean isLoggedIn = prefs.getBoolean("isLoggedIn", false);
            if (isLoggedIn) {
                RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.search_widget_layout);
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("key", "search");
                // Request code 0 and an identical intent mean every widget shares one
                // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.search, pendingIntent);
                // The last fetched orders go to WidgetService as parallel lists. The data Uri names the widget and
                // its orders, because the host keeps a list (and its factory) for an intent that differs only in extras.
                ArrayList<String> orderIds = new ArrayList<>(), prices = new ArrayList<>();
                // Example: [{"orderId":"12","total":"5.00"}] gives orderIds ["12"] and prices
                // ["5.00"]; a missing key gives "" from optString.
                for (int j = 0; orders != null && j < orders.length(); j++) {
                    orderIds.add(orders.optJSONObject(j).optString("orderId"));
                    prices.add(orders.optJSONObject(j).optString("total"));
                }
                // orderIds goes out twice: under "widgetData" as the row text, and under "id" as
                // the click extra.
                Intent listIntent = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        .putStringArrayListExtra("widgetData", orderIds).putStringArrayListExtra("price", prices).putStringArrayListExtra("id", orderIds);
                listIntent.setData(Uri.fromParts("orders", appWidgetId + ":" + orders, null));
                updateViews.setRemoteAdapter(R.id.orderList, listIntent);
                // A row's fill-in adds its "ID" to this broadcast, so the template must stay mutable.
                updateViews.setPendingIntentTemplate(R.id.orderList, PendingIntent.getBroadcast(context, 0,
                        new Intent(context, OpenCartWidget.class).setAction(widgetAction), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
                appWidgetManager.updateAppWidget(appWidgetId, updateViews);
            } else {
                // Logged-out view: hides R.id.update and makes R.id.text open LoginActivity.
                RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_login);
                Intent loginIntent = new Intent(context, LoginActivity.class);
                PendingIntent clickIntent = PendingIntent.getActivity(context, 0, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                widgetView.setViewVisibility(R.id.update, View.GONE);
                widgetView.setOnClickPendingIntent(R.id.text, clickIntent);
                appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            }
        }
    }

}
