/*
 * Tests the seller dashboard of the marketplace against a stub shop server started and stopped
 * around each test. A seller logs in and the dashboard is opened; openDashboard then waits for its
 * three income cards. The tests read the cards, the bar chart under each range picked in the
 * spinner, the map tab's country markers and the latest-orders tab. They also cover replies that
 * arrive after the user has moved on, and a dashboard rebuilt by recreate(). Waits poll the views,
 * since every reply lands after setup has returned.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.MarketplaceTestSupport.SELLER_EMAIL;
import static lorvilia.opencart.mobikul.MarketplaceTestSupport.SELLER_PASSWORD;
import static lorvilia.opencart.mobikul.MarketplaceTestSupport.childTexts;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.MarketplaceTestSupport.text;
import static lorvilia.opencart.mobikul.ShopTestSupport.holdAnswers;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.startThenSlowNetwork;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import lorvilia.opencart.mobikul.marketplace.OrderFragment;
import lorvilia.opencart.mobikul.marketplace.SellerDashboard;
import lorvilia.opencart.mobikul.marketplace.SellerMapFragment;
import lorvilia.opencart.mobikul.marketplace.SellerOrderHistory;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SellerDashboardTest {

    private ShopServer server;

    @Before
    public void startServer() {
        server = ShopServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The income layout may not exist yet when the activity is first built, so the wait checks for
     * null before counting its children.
     */
    private static SellerDashboard openDashboard(String email, String password) throws Exception {
        logIn(email, password);
        final SellerDashboard dashboard = Robolectric.buildActivity(SellerDashboard.class).setup().get();
        // Waiting for exactly three cards makes every later card(dashboard, n) call find its view.
        waitUntil(() -> dashboard.findViewById(R.id.yourIncomeLayout) != null
                && ((ViewGroup) dashboard.findViewById(R.id.yourIncomeLayout)).getChildCount() == 3);
        return dashboard;
    }

    /**
     * Cards are picked by position: 0 holds the order count, 1 the amount, and 2 the card whose
     * view-more link opens SellerOrderHistory.
     */
    private static View card(SellerDashboard dashboard, int position) {
        return ((ViewGroup) dashboard.findViewById(R.id.yourIncomeLayout)).getChildAt(position);
    }

    private static BarData chartData(SellerDashboard dashboard) {
        return ((HorizontalBarChart) dashboard.findViewById(R.id.chart)).getData();
    }

    /**
     * Scans the first data set, the one labelled Orders, for the entry at xIndex and returns its
     * value. If no entry has that index it throws AssertionError, so the test fails and names the
     * missing bar.
     */
    private static float ordersAt(BarData data, int xIndex) {
        for (BarEntry entry : data.getDataSetByIndex(0).getYVals()) {
            if (entry.getXIndex() == xIndex) {
                return entry.getVal();
            }
        }
        throw new AssertionError("no bar at " + xIndex);
    }

    @Test
    public void cardsShowTheSellersTotalsAndLeadToTheOrders() throws Exception {
        SellerDashboard dashboard = openDashboard(SELLER_EMAIL, SELLER_PASSWORD);

        assertEquals(View.GONE, dashboard.findViewById(R.id.main_progress_bar).getVisibility());
        assertEquals("Total\nOrders", text(card(dashboard, 0), R.id.totalHeading));
        assertEquals("6", text(card(dashboard, 0), R.id.totalValue));
        assertEquals("0%", text(card(dashboard, 0), R.id.totalHeadingValue));
        // Sara's lines only: 3 x Sony VAIO and 4 x iPhone.
        assertEquals("$3104.00", text(card(dashboard, 1), R.id.totalValue));
        assertEquals("3", text(card(dashboard, 2), R.id.totalValue));

        card(dashboard, 2).findViewById(R.id.viewMore).performClick();
        Intent orders = nextStarted(dashboard);
        assertEquals(SellerOrderHistory.class.getName(), orders.getComponent().getClassName());
    }

    @Test
    public void theChartShowsThisMonthThenTheChosenRange() throws Exception {
        // An order of today: it counts in this month's and today's bars.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        // The added product carries seller_id "2", the same as the other lines that count toward
        // this seller. The order's date is formatted the way the stub's other orders are written.
        server.data.getJSONArray("orders").put(new JSONObject().put("order_id", "9").put("customer_id", "5")
                .put("firstname", "Emma").put("lastname", "Clark").put("date_added", today).put("status", "Pending")
                .put("payment_address", new JSONObject().put("country", "United Kingdom"))
                .put("products", new JSONArray().put(new JSONObject().put("product_id", "40").put("name", "iPhone")
                        .put("quantity", 1).put("price", 101.0).put("seller_id", "2"))));
        final SellerDashboard dashboard = openDashboard(SELLER_EMAIL, SELLER_PASSWORD);
        Calendar now = Calendar.getInstance();

        Spinner range = (Spinner) dashboard.findViewById(R.id.chartSpinner);
        assertEquals("Month", range.getSelectedItem());
        BarData month = chartData(dashboard);
        // The month chart has one x value per day of the current month, for example 30 in a 30-day
        // month. Labels start at "1", so day d sits at index d - 1: on the 15th, today's bar is at
        // index 14.
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), month.getXValCount());
        assertEquals("1", month.getXVals().get(0));
        assertEquals(1f, ordersAt(month, now.get(Calendar.DAY_OF_MONTH) - 1), 0f);
        assertEquals("Orders", month.getDataSetByIndex(0).getLabel());
        assertEquals("Customer", month.getDataSetByIndex(1).getLabel());
        // Many points: the groups of bars stand close together.
        assertEquals(0.03f, month.getGroupSpace(), 0.0001f);

        // The user picks "Today" in the range list.
        range.setSelection(0);

        // The new range is fetched and drawn after the selection, so the test waits for the chart
        // to switch to 24 hourly points.
        waitUntil(() -> chartData(dashboard).getXValCount() == 24);
        BarData hours = chartData(dashboard);
        assertEquals("Today", ((Spinner) dashboard.findViewById(R.id.chartSpinner)).getSelectedItem());
        assertEquals("0", hours.getXVals().get(0));
        assertEquals("23", hours.getXVals().get(23));
        // The added order's date carries no time of day, and the test expects it in the first hour
        // bar.
        assertEquals(1f, ordersAt(hours, 0), 0f);
    }

    @Test
    public void theMapHasAMarkerPerCountry() throws Exception {
        // The map tab shows one child view per country. Its text is the country, a line break,
        // then that country's order total and amount.
        SellerDashboard dashboard = openDashboard(SELLER_EMAIL, SELLER_PASSWORD);

        ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabAt(1).select();

        final ViewGroup map = (ViewGroup) dashboard.findViewById(R.id.mapView);
        waitUntil(() -> childTexts(map).size() == 3);
        assertTrue(childTexts(map).containsAll(Arrays.asList(
                "India\ntotal: 3, amount: $1203.00",
                "United Kingdom\ntotal: 2, amount: $1001.00",
                "United States\ntotal: 1, amount: $900.00")));
    }

    @Test
    public void latestOrdersListTheNewestAndOpenOne() throws Exception {
        final SellerDashboard dashboard = openDashboard(SELLER_EMAIL, SELLER_PASSWORD);

        ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabAt(2).select();

        // The latest-orders layout is inflated only when its tab is shown, so the wait first
        // checks it for null. Five rows is what the stub's data gives for this seller.
        waitUntil(() -> dashboard.findViewById(R.id.orderLayout) != null
                && ((ViewGroup) dashboard.findViewById(R.id.orderLayout)).getChildCount() == 5);
        View newest = ((ViewGroup) dashboard.findViewById(R.id.orderLayout)).getChildAt(0);
        assertEquals(dashboard.getString(R.string.order_id) + " #8", text(newest, R.id.myorderId));
        assertEquals("Ravi Kumar", text(newest, R.id.myorderCustomerName));
        assertEquals("$101.00", text(newest, R.id.myorderordertotal));
        assertEquals("Pending", text(newest, R.id.myorderstatus));

        newest.findViewById(R.id.floatingvieworder).performClick();
        Intent order = nextStarted(dashboard);
        assertEquals(ViewMyOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("8", order.getStringExtra("orderId"));
        // The isSeller extra is only checked for presence, not for a value.
        assertTrue(order.hasExtra("isSeller"));
    }

    @Test
    public void aRangeReplyWhileTheOrdersTabIsShownRefreshesTheChart() throws Exception {
        final SellerDashboard dashboard = openDashboard(SELLER_EMAIL, SELLER_PASSWORD);
        TabLayout tabs = (TabLayout) dashboard.findViewById(R.id.tabs);

        // The user picks "Week" and goes to the orders tab before the reply is in.
        ((Spinner) dashboard.findViewById(R.id.chartSpinner)).setSelection(1);
        tabs.getTabAt(2).select();
        // progressDialog is static, so the test can reach it. The dialog closing means the Week
        // reply has been handled while the orders tab is shown, and the next check shows that the
        // reply did not move the tabs.
        waitUntil(() -> !SellerDashboard.progressDialog.isShowing());
        assertEquals(2, tabs.getSelectedTabPosition());

        tabs.getTabAt(0).select();
        // Back on the first tab, the chart drawn from that late reply has seven points, one per
        // day of the week.
        waitUntil(() -> chartData(dashboard).getXValCount() == 7);
        assertEquals("Week", ((Spinner) dashboard.findViewById(R.id.chartSpinner)).getSelectedItem());
    }

    @Test
    public void theOrdersTabKeepsItsOwnOrdersWhenAnotherIsMade() throws Exception {
        final SellerDashboard dashboard = openDashboard(SELLER_EMAIL, SELLER_PASSWORD);
        // Another dashboard's orders tab, for a seller without orders.
        OrderFragment.newInstance(new JSONObject().put("orders", new JSONArray()), dashboard);

        ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabAt(2).select();
        // Five rows here show that this dashboard's orders tab still uses its own orders. The
        // empty list passed to newInstance above did not take their place.
        waitUntil(() -> dashboard.findViewById(R.id.orderLayout) != null
                && ((ViewGroup) dashboard.findViewById(R.id.orderLayout)).getChildCount() == 5);
    }

    @Test
    public void aRangeChosenAfterTheScreenTurnsRedrawsTheChart() throws Exception {
        logIn(SELLER_EMAIL, SELLER_PASSWORD);
        // Three tabs mark the first build as done. recreate() then rebuilds the activity as a
        // screen turn would, and the same wait runs again on the new instance.
        ActivityController<SellerDashboard> controller = Robolectric.buildActivity(SellerDashboard.class).setup();
        waitUntil(() -> ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabCount() == 3);
        final SellerDashboard dashboard = controller.recreate().get();
        waitUntil(() -> ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabCount() == 3);

        ((Spinner) dashboard.findViewById(R.id.chartSpinner)).setSelection(1);
        // The range is picked on the rebuilt activity, and seven points show that its spinner
        // still reaches the chart.
        waitUntil(() -> chartData(dashboard).getXValCount() == 7);
    }

    @Test
    public void aSellerWithoutOrdersSeesNoneYet() throws Exception {
        // A seller with no orders: both cards show zero, and the orders tab shows an error text
        // instead of its list.
        final SellerDashboard dashboard = openDashboard("tom.berg@example.com", "seller3");

        assertEquals("0", text(card(dashboard, 0), R.id.totalValue));
        assertEquals("$0.00", text(card(dashboard, 1), R.id.totalValue));
        ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabAt(2).select();
        waitUntil(() -> dashboard.findViewById(R.id.error_tv1) != null
                && dashboard.findViewById(R.id.error_tv1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.orderLayout).getVisibility());
    }

    // ---- the map tab ----

    @Test
    public void theMapLocatesItsCountriesWithoutHoldingUpTheScreenAndSkipsOnesNotFound() throws Exception {
        // The newest order comes from a country the geocoder does not find.
        server.data.getJSONArray("orders").put(new JSONObject().put("order_id", "9").put("customer_id", "5")
                .put("firstname", "Emma").put("lastname", "Clark").put("date_added", "30/06/2024").put("status", "Pending")
                .put("payment_address", new JSONObject().put("country", "Iceland"))
                .put("products", new JSONArray().put(new JSONObject().put("product_id", "40").put("name", "iPhone")
                        .put("quantity", 1).put("price", 101.0).put("seller_id", "2"))));
        logIn(SELLER_EMAIL, SELLER_PASSWORD);
        final SellerDashboard dashboard = startThenSlowNetwork(server, SellerDashboard.class, null, 4000);

        // The clock starts once the dashboard is running.
        long start = System.currentTimeMillis();
        waitUntil(() -> dashboard.findViewById(R.id.mapView) != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Finding the map view and draining the main looper must take under 2000 ms, so the
        // country lookups cannot be holding the main thread.
        assertTrue(System.currentTimeMillis() - start < 2000);

        final ViewGroup map = (ViewGroup) dashboard.findViewById(R.id.mapView);
        waitUntil(() -> childTexts(map).containsAll(Arrays.asList("India\ntotal: 3, amount: $1203.00",
                "United Kingdom\ntotal: 2, amount: $1001.00", "United States\ntotal: 1, amount: $900.00")));
        // Exactly three markers: the country the geocoder does not find gets none, and the others
        // still appear.
        assertEquals(3, childTexts(map).size());
    }

    @Test
    public void aMapTheSystemRecreatesStillShowsItsCountries() throws Exception {
        logIn(SELLER_EMAIL, SELLER_PASSWORD);
        final ActivityController<SellerDashboard> controller = Robolectric.buildActivity(SellerDashboard.class).setup();
        waitUntil(() -> controller.get().findViewById(R.id.mapView) != null);
        // The process dies: the map fragment's class comes back with its static fields unset.
        for (Field field : SellerMapFragment.class.getDeclaredFields()) {
            // Only non-primitive statics are reset, because Field.set with null on a primitive
            // field throws IllegalArgumentException.
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }

        // The restored map comes up before the shop answers again.
        CountDownLatch answers = holdAnswers(server, 15000);
        // recreate() runs while the latch holds the shop's answers, so the restored map is built
        // before any new reply. Counting down releases the answers afterward.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        answers.countDown();

        final ViewGroup map = (ViewGroup) controller.get().findViewById(R.id.mapView);
        // Three markers after the rebuild show that the map restores its countries even with its
        // static fields cleared.
        waitUntil(() -> childTexts(map).size() == 3);
    }
}
