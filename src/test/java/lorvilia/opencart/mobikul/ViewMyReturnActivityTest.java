/*
 * Robolectric tests of the return detail screen. Each test starts a ShopServer, logs in as the
 * same customer and builds ViewMyReturnActivity with a returnId extra. It then waits for either
 * the details or the error view to turn visible before reading any text.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.AccountTestSupport.text;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ViewMyReturnActivityTest {

    private ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
        // Logging in here, before open is called, gives every test the same customer's returns.
        logIn("john@example.com", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ViewMyReturnActivity open(String returnId) {
        // setup() leaves the activity resumed, but the return itself arrives afterwards, so
        // callers wait on a view's visibility.
        return Robolectric.buildActivity(ViewMyReturnActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewMyReturnActivity.class).putExtra("returnId", returnId)).setup().get();
    }

    @Test
    public void theReturnsDetailsAreShown() throws Exception {
        final ViewMyReturnActivity item = open("1");

        waitUntil(() -> item.findViewById(R.id.return_details).getVisibility() == View.VISIBLE);
        // The order line joins the order_id string, the order number and the order date in
        // parentheses.
        assertEquals(item.getString(R.string.order_id) + " #1 (05/01/2024)", text(item, R.id.return_order));
        assertEquals(item.getString(R.string.status) + ": Complete", text(item, R.id.return_status));
        assertEquals("1 x MacBook (Product 16)", text(item, R.id.return_product));
        assertEquals("Faulty, please supply details", text(item, R.id.return_reason));
        assertEquals("Refunded", text(item, R.id.return_action));
        LinearLayout history = (LinearLayout) item.findViewById(R.id.return_history);
        // Two history entries; child 1 is the second one, carrying the refund note.
        assertEquals(2, history.getChildCount());
        assertEquals("25/01/2024 Complete: Refund sent.", ((TextView) history.getChildAt(1)).getText().toString());
    }

    @Test
    public void anUnknownReturnIsExplained() throws Exception {
        // Id 99 names no return of this customer, so the error view is the one that turns visible.
        final ViewMyReturnActivity item = open("99");

        waitUntil(() -> item.findViewById(R.id.return_error).getVisibility() == View.VISIBLE);
        assertEquals("Warning: This return could not be found!", text(item, R.id.return_error));
    }
}
