/*
 * Tests the customer's order history screen against a stub shop server started for each test.
 * firstPage waits until the list's adapter exists and holds the expected number of rows, and order
 * reads the OrderData item behind a position. The main test checks that orders arrive newest
 * first, two on the first page. Scrolling to the end then loads a third, after which the loading
 * bar is hidden again. Other tests open one order's details or show the empty-state text for an
 * account without orders.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.AccountTestSupport.text;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MyorderActivityTest {

    private ShopServer server;

    @Before
    public void startServer() {
        server = ShopServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The order list once its first page is shown. */
    private ListView firstPage(final MyorderActivity orders, final int rows) throws Exception {
        final ListView list = (ListView) orders.findViewById(R.id.myorderLayout);
        // The adapter is set only after the first page arrives, so both the null check and the
        // count are needed.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static OrderData order(ListView list, int position) {
        // Items are read from the adapter's data rather than from drawn rows, so no layout is
        // required.
        return (OrderData) list.getAdapter().getItem(position);
    }

    @Test
    public void ordersAreListedNewestFirstAndTheNextPageLoadsAtTheEnd() throws Exception {
        logIn("john@example.com", "secret1");
        MyorderActivity orders = Robolectric.buildActivity(MyorderActivity.class).setup().get();
        final ListView list = firstPage(orders, 2);
        // Order 3 is listed first because the list is newest first. Its total and product count
        // come straight from the shop's answer.
        assertEquals("3", order(list, 0).orderId);
        assertEquals("Processing", order(list, 0).status);
        assertEquals("$1006.00", order(list, 0).total);
        assertEquals("2", order(list, 0).products);

        ShopTestSupport.scrollToEnd(list, 1);

        // Reaching the end triggers a request for the next page. The older order 1 is appended at
        // position 2.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("1", order(list, 2).orderId);
        // The request bar shown during page loading must be hidden again once the page is added.
        assertEquals(View.GONE, orders.findViewById(R.id.myOrderRequestBar).getVisibility());
    }

    @Test
    public void anOrderOpensItsDetails() throws Exception {
        logIn("john@example.com", "secret1");
        MyorderActivity orders = Robolectric.buildActivity(MyorderActivity.class).setup().get();
        ListView list = firstPage(orders, 2);

        // The adapter builds a fresh row view for position 1, so its views can be read and clicked
        // without the list laying it out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(orders.getString(R.string.order_id) + " #2", ((TextView) row.findViewById(R.id.myorderId)).getText().toString());
        row.findViewById(R.id.myorderId).performClick();

        Intent next = shadowOf(orders).getNextStartedActivity();
        assertEquals(ViewMyOrderActivity.class.getName(), next.getComponent().getClassName());
        // The order id is passed as a string extra to the details screen.
        assertEquals("2", next.getStringExtra("orderId"));
    }

    @Test
    public void aCustomerWithoutOrdersIsTold() throws Exception {
        // The seller account has no orders on the stub.
        logIn("seller@example.com", "seller1");
        final MyorderActivity orders = Robolectric.buildActivity(MyorderActivity.class).setup().get();

        waitUntil(() -> orders.findViewById(R.id.error_tv).getVisibility() == View.VISIBLE);
        assertEquals("You have not made any previous orders!", text(orders, R.id.error_tv));
    }
}
