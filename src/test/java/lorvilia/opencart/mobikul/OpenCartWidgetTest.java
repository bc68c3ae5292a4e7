package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lorvilia.opencart.mobikul.Widget.OpenCartWidget;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class OpenCartWidgetTest {

    private ShopServer server;
    private Application app;
    private AppWidgetManager manager;

    @Before
    public void startServer() {
        server = ShopServer.start();
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // The fetched orders are static: they outlive a test as they outlive a receiver.
        OpenCartWidget.orders = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Puts the widget on the home screen. Placing it sends it APPWIDGET_UPDATE (so does Robolectric's
     * createWidget): it draws itself for the current login state, loads the orders and draws again once
     * they arrive. That reload is waited for here, so that a later wait does not take it for its own.
     */
    private int placeWidget() throws Exception {
        final int widgetId = shadowOf(manager).createWidget(OpenCartWidget.class, R.layout.widget_login);
        final RemoteViews drawn = lastViews(widgetId);
        waitUntil(() -> lastViews(widgetId) != drawn);
        return widgetId;
    }

    /** The views the widget last sent for a placed widget. */
    private RemoteViews lastViews(int widgetId) {
        Map<Integer, ?> placed = ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
        return ReflectionHelpers.getField(placed.get(widgetId), "lastRemoteViews");
    }

    /** Logs the customer in on the login screen and waits until the widget has reloaded. */
    private void logIn(final int widgetId, String email, String password) throws Exception {
        final RemoteViews before = lastViews(widgetId);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitUntil(() -> lastViews(widgetId) != before);
    }

    /**
     * The widget's order list as a launcher shows it. Robolectric draws a placed widget without an
     * AppWidgetHostView, and RemoteViews bind a list to its RemoteViewsService only inside one; so the
     * widget's last views are applied in a host view here, which binds the list to WidgetService.
     */
    private ListView orderList(int widgetId) {
        return (ListView) lastViews(widgetId).apply(app, new AppWidgetHostView(app)).findViewById(R.id.orderList);
    }

    private String row(String orderId, String total) {
        return app.getString(R.string.order_id) + ":  " + orderId + " | " + total;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.productName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.productPrice)).getText());
        }
        return rows;
    }

    @Test
    public void loggedOutWidgetPromptsForLoginAndOpensTheLoginScreen() throws Exception {
        View widget = shadowOf(manager).getViewFor(placeWidget());

        assertEquals(View.GONE, widget.findViewById(R.id.update).getVisibility());
        TextView prompt = (TextView) widget.findViewById(R.id.text);
        assertEquals(app.getString(R.string.widget_login_prompt), prompt.getText().toString());
        prompt.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchShortcutOpensTheHomeScreenSearch() throws Exception {
        int widgetId = placeWidget();
        logIn(widgetId, "john@example.com", "secret1");

        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.search).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("search", next.getStringExtra("key"));
    }

    @Test
    public void loggingInTurnsTheWidgetIntoTheLatestOrders() throws Exception {
        int widgetId = placeWidget();
        logIn(widgetId, "john@example.com", "secret1");

        assertNotNull(shadowOf(manager).getViewFor(widgetId).findViewById(R.id.search));
        assertEquals(Arrays.asList(row("3", "$1006.00"), row("2", "$207.00")), rows(orderList(widgetId)));
    }

    @Test
    public void tappingAnOrderOpensItsDetails() throws Exception {
        int widgetId = placeWidget();
        logIn(widgetId, "john@example.com", "secret1");

        // A tapped row sends the list's template filled in with the row's order id under "ID".
        PendingIntent template = (PendingIntent) orderList(widgetId).getTag();
        template.send(app, 0, new Intent().putExtra("ID", "3"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewMyOrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("orderId"));
    }

    @Test
    public void periodicUpdateBringsANewOrderIntoTheList() throws Exception {
        int widgetId = placeWidget();
        logIn(widgetId, "john@example.com", "secret1");
        JSONArray orders = server.data.getJSONArray("orders");
        orders.put(new JSONObject(orders.getJSONObject(0).toString()).put("order_id", "4").put("total", 12.5));

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, OpenCartWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        waitUntil(() -> "4".equals(OpenCartWidget.orders.getJSONObject(0).getString("orderId")));

        assertEquals(Arrays.asList(row("4", "$12.50"), row("3", "$1006.00")), rows(orderList(widgetId)));
    }

    @Test
    public void loggingOutTurnsTheWidgetBackIntoTheLoginPrompt() throws Exception {
        final int widgetId = placeWidget();
        logIn(widgetId, "john@example.com", "secret1");
        final RemoteViews loggedIn = lastViews(widgetId);

        Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.logout_button).performClick();
        waitUntil(() -> lastViews(widgetId) != loggedIn);

        assertNotNull(shadowOf(manager).getViewFor(widgetId).findViewById(R.id.text));
        assertNull(OpenCartWidget.orders);
    }

    @Test
    public void nextCustomerWithoutOrdersGetsAnEmptyList() throws Exception {
        int widgetId = placeWidget();
        logIn(widgetId, "john@example.com", "secret1");

        logIn(widgetId, "seller@example.com", "seller1");

        assertNotNull(shadowOf(manager).getViewFor(widgetId).findViewById(R.id.search));
        assertEquals(0, orderList(widgetId).getAdapter().getCount());
    }
}
