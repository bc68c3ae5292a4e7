/*
 * Tests the customer's returns screen against a stub shop server, started fresh before each test
 * and stopped after it. Each test logs in first and only then builds ReturnData, because the
 * screen's requests use that login. The firstPage helper waits until the first two returns are
 * bound. The tests then check one item's fields, the next page joining at the end, a row opening
 * its return, and the message for a customer with no returns.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ReturnDataTest {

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
     * The adapter is set only once the shop replies, so the wait first checks it for null. Waiting
     * for a count of exactly 2 stops at the filled first page, not an empty list.
     */
    private ListView firstPage(ReturnData returns) throws Exception {
        final ListView list = (ListView) returns.findViewById(R.id.myReturnList);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    /**
     * Rows are backed by ReturnItem objects, so an item's parsed fields can be checked without
     * drawing its row.
     */
    private static ReturnItem item(ListView list, int position) {
        return (ReturnItem) list.getAdapter().getItem(position);
    }

    @Test
    public void returnsAreListedNewestFirstAndTheNextPageLoadsAtTheEnd() throws Exception {
        logIn("john@example.com", "secret1");
        ReturnData returns = Robolectric.buildActivity(ReturnData.class).setup().get();
        final ListView list = firstPage(returns);
        assertEquals("3", item(list, 0).returnId);
        assertEquals("3", item(list, 0).orderId);
        assertEquals("John Doe", item(list, 0).customerName);
        assertEquals("Pending", item(list, 0).status);

        // Reaching the last row asks for another page. The third row and the hidden request bar
        // below show that the page was appended and loading ended.
        ShopTestSupport.scrollToEnd(list, 1);

        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("1", item(list, 2).returnId);
        assertEquals(View.GONE, returns.findViewById(R.id.myReturnRequestBar).getVisibility());
    }

    @Test
    public void aReturnOpensItsDetails() throws Exception {
        logIn("john@example.com", "secret1");
        ReturnData returns = Robolectric.buildActivity(ReturnData.class).setup().get();
        ListView list = firstPage(returns);

        // Passing null as the convertView makes the adapter inflate a fresh view for position 1,
        // the second-newest return.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2", ((TextView) row.findViewById(R.id.returnId)).getText().toString());
        // The tap goes to the row's view button, not the row itself; that button carries the
        // return id in the started intent.
        row.findViewById(R.id.view).performClick();

        Intent next = shadowOf(returns).getNextStartedActivity();
        assertEquals(ViewMyReturnActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("returnId"));
    }

    @Test
    public void aCustomerWithoutReturnsIsTold() throws Exception {
        logIn("seller@example.com", "seller1");
        ReturnData returns = Robolectric.buildActivity(ReturnData.class).setup().get();
        final RelativeLayout container = (RelativeLayout) returns.findViewById(R.id.myReturnContainerList);

        // The empty-state text is added as a second child of the container once the reply is in,
        // so the wait is on the child count.
        waitUntil(() -> container.getChildCount() == 2);
        assertEquals("You have not made any previous returns!", ((TextView) container.getChildAt(1)).getText().toString());
    }
}
