/*
 * Robolectric tests of the order detail screen, run against a ShopServer that is started before
 * and stopped after each test. Each test logs in, builds ViewMyOrderActivity through open with an
 * order id, and waits until either the details panel or the error text is visible. It then reads
 * the filled views. The line helper reads a row's text whether the row is a bare TextView or a
 * product row layout.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.AccountTestSupport.text;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class ViewMyOrderActivityTest {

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
     * setup() runs the activity through create, start and resume, so its views exist when this
     * returns; the order data still comes later, which is why each test waits.
     */
    private ViewMyOrderActivity open(String orderId, boolean asSeller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewMyOrderActivity.class).putExtra("orderId", orderId);
        // The seller variant adds an isSeller extra whose value is the order id string; a
        // customer's intent carries no such extra.
        if (asSeller) {
            intent.putExtra("isSeller", orderId);
        }
        return Robolectric.buildActivity(ViewMyOrderActivity.class, intent).setup().get();
    }

    private static String line(LinearLayout list, int index) {
        View line = list.getChildAt(index);
        // A child that is a TextView gives its own text. Any other child must hold an
        // R.id.product_name view, or findViewById returns null and the cast call throws.
        return line instanceof TextView ? ((TextView) line).getText().toString() : ((TextView) line.findViewById(R.id.product_name)).getText().toString();
    }

    @Test
    public void theOrdersDetailsAreShown() throws Exception {
        logIn("john@example.com", "secret1");
        final ViewMyOrderActivity order = open("3", false);

        // The details panel is only read after it turns visible; the error test below waits on
        // order_error instead.
        waitUntil(() -> order.findViewById(R.id.order_details).getVisibility() == View.VISIBLE);
        assertEquals(order.getString(R.string.status) + ": Processing", text(order, R.id.order_status));
        assertEquals("Cash On Delivery", text(order, R.id.order_payment_method));
        assertTrue(text(order, R.id.order_shipping_address).contains("12 Market Street"));
        LinearLayout products = (LinearLayout) order.findViewById(R.id.order_products);
        // Order 3 holds two products for this customer, while the seller test below sees only one
        // of them.
        assertEquals(2, products.getChildCount());
        assertEquals("Sony VAIO", line(products, 0));
        assertEquals("1 x $900.00", ((TextView) products.getChildAt(0).findViewById(R.id.product_qty)).getText().toString());
        LinearLayout totals = (LinearLayout) order.findViewById(R.id.order_totals);
        // The grand total is taken from the last totals row, so the number of subtotal rows above
        // it does not change the check.
        assertEquals("Total: $1006.00", line(totals, totals.getChildCount() - 1));
        LinearLayout history = (LinearLayout) order.findViewById(R.id.order_history);
        // Index 1 is the second history entry, not the first.
        assertEquals("16/03/2024 Processing: Packed and waiting for the carrier.", line(history, 1));
    }

    @Test
    public void anotherCustomersOrderIsNotShown() throws Exception {
        logIn("seller@example.com", "seller1");
        final ViewMyOrderActivity order = open("1", false);

        // Order 1 belongs to another customer, so the screen has to end on the error view while
        // the details stay GONE.
        waitUntil(() -> order.findViewById(R.id.order_error).getVisibility() == View.VISIBLE);
        assertEquals("Warning: This order could not be found!", text(order, R.id.order_error));
        assertEquals(View.GONE, order.findViewById(R.id.order_details).getVisibility());
    }

    @Test
    public void aSellerSeesTheirOwnProductsOfAnOrder() throws Exception {
        logIn("seller@example.com", "seller1");
        final ViewMyOrderActivity order = open("3", true);

        waitUntil(() -> order.findViewById(R.id.order_details).getVisibility() == View.VISIBLE);
        LinearLayout products = (LinearLayout) order.findViewById(R.id.order_products);
        // Opened with the isSeller extra, the same order 3 lists only the seller's own product,
        // Sony VAIO, instead of both.
        assertEquals(1, products.getChildCount());
        assertEquals("Sony VAIO", line(products, 0));
    }
}
