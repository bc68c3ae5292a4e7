/*
 * Tests the marketplace seller's order history against a stub shop server started and stopped
 * around each test. openOrders logs the seller in, opens SellerOrderHistory and waits until its
 * list has an adapter. The list, row and rows helpers then read rows through that adapter. The
 * filter helper runs the filter screen the way the list starts it: it takes the intent the list
 * asked a result for, runs that screen, and hands its result code and intent back through
 * receiveResult. Other tests cover paging on scroll, opening an order, and the errors for no login
 * or a customer who sells nothing.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.MarketplaceTestSupport.SELLER_EMAIL;
import static lorvilia.opencart.mobikul.MarketplaceTestSupport.SELLER_PASSWORD;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.MarketplaceTestSupport.text;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;

import lorvilia.opencart.mobikul.marketplace.MPFilterDialogActivity;
import lorvilia.opencart.mobikul.marketplace.SellerOrderHistory;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SellerOrderHistoryTest {

    private ShopServer server;

    @Before
    public void startServer() {
        server = ShopServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SellerOrderHistory openOrders() throws Exception {
        logIn(SELLER_EMAIL, SELLER_PASSWORD);
        final SellerOrderHistory history = Robolectric.buildActivity(SellerOrderHistory.class).setup().get();
        // The adapter is set only when the first page arrives, so its presence marks the end of
        // the opening load.
        waitUntil(() -> list(history).getAdapter() != null);
        return history;
    }

    private static ListView list(SellerOrderHistory history) {
        return (ListView) history.findViewById(R.id.myorderLayout);
    }

    private static int rows(SellerOrderHistory history) {
        // Returning 0 while there is no adapter lets waits poll the count before the first reply
        // without a null dereference.
        return list(history).getAdapter() == null ? 0 : list(history).getAdapter().getCount();
    }

    private static View row(SellerOrderHistory history, int position) {
        return list(history).getAdapter().getView(position, null, list(history));
    }

    /** Opens the filter screen from the list, lets the user work in it and hands its result back to the list. */
    private interface FilterWork {
        void on(MPFilterDialogActivity filter) throws Exception;
    }

    /**
     * The filter screen is built from the very intent the list passed, so it opens with the
     * filters already in force. The work must end by finishing that screen, through add or reset,
     * or the finishing check fails. Only then is the result delivered back to the list.
     */
    private static void filter(SellerOrderHistory history, FilterWork work) throws Exception {
        history.findViewById(R.id.sellerOrderFilter).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(MPFilterDialogActivity.class.getName(), asked.intent.getComponent().getClassName());
        MPFilterDialogActivity filter = Robolectric.buildActivity(MPFilterDialogActivity.class, asked.intent).setup().get();
        work.on(filter);
        assertTrue(filter.isFinishing());
        shadowOf(history).receiveResult(asked.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    @Test
    public void listsTheSellersNewestOrdersFirst() throws Exception {
        SellerOrderHistory history = openOrders();

        assertEquals(View.VISIBLE, history.findViewById(R.id.myorderContainer).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.myorderprogress).getVisibility());
        assertEquals(4, rows(history));
        View newest = row(history, 0);
        assertEquals(history.getString(R.string.order_id) + " #8", text(newest, R.id.myorderId));
        assertEquals("28/06/2024", text(newest, R.id.myorderdate));
        assertEquals("Ravi Kumar", text(newest, R.id.myorderCustomerName));
        assertEquals("$101.00", text(newest, R.id.myorderordertotal));
        assertEquals("iPhone x 1", text(newest, R.id.no_of_products));
        assertEquals("Pending", text(newest, R.id.myorderstatus));
    }

    @Test
    public void theNextPageJoinsTheListAtItsEnd() throws Exception {
        final SellerOrderHistory history = openOrders();
        ListView list = list(history);
        // An 8000-pixel-high layout fits all four rows, so the last visible position is 3, the
        // final index. The scroll listener will then read the list as resting on its last row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        assertEquals(3, list.getLastVisiblePosition());

        // The list comes to rest on its last row.
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(list, "mOnScrollListener");
        scrolling.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        // Six rows means the second page added two. The newest order stays first and the oldest
        // joins at index 5.
        waitUntil(() -> rows(history) == 6);
        assertEquals(history.getString(R.string.order_id) + " #8", text(row(history, 0), R.id.myorderId));
        assertEquals(history.getString(R.string.order_id) + " #3", text(row(history, 5), R.id.myorderId));
        assertEquals("John Doe", text(row(history, 5), R.id.myorderCustomerName));
        assertEquals(View.GONE, history.findViewById(R.id.myOrderRequestBar).getVisibility());
    }

    @Test
    public void theFilterNarrowsByDateNameAndStatusAndResetShowsAllAgain() throws Exception {
        final SellerOrderHistory history = openOrders();

        filter(history, filter -> {
            ((TextView) filter.findViewById(R.id.customer)).setText("emma");
            filter.findViewById(R.id.fromDate).performClick();
            // The tap on the from-date field shows a DatePickerDialog, picked up as the latest
            // dialog.
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2024, Calendar.JUNE, 3);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Draining the main looper lets the date callback run, which writes the date back as
            // year-month-day.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("2024-06-03", text(filter, R.id.fromDate));
            ((Spinner) filter.findViewById(R.id.orderStatusSpinner))
                    .setSelection(Arrays.asList(MPFilterDialogActivity.statusOptions).indexOf("Processing"));
            filter.findViewById(R.id.addFilters).performClick();
        });
        // Only one order meets the name, the date and the status together. The name was typed in
        // lower case, so the match does not depend on case.
        waitUntil(() -> rows(history) == 1);
        assertEquals(history.getString(R.string.order_id) + " #7", text(row(history, 0), R.id.myorderId));
        assertEquals("Emma Clark", text(row(history, 0), R.id.myorderCustomerName));
        assertEquals("Sony VAIO x 1", text(row(history, 0), R.id.no_of_products));

        filter(history, filter -> {
            // The screen opens with the filters in force.
            assertEquals("emma", text(filter, R.id.customer));
            assertEquals("2024-06-03", text(filter, R.id.fromDate));
            filter.findViewById(R.id.resetFilters).performClick();
        });
        // Reset removes every filter, and the list goes back to the four rows of the first page.
        waitUntil(() -> rows(history) == 4);
    }

    @Test
    public void anOrderOpensAsTheSellersOrder() throws Exception {
        SellerOrderHistory history = openOrders();

        // Row 1 is the second-newest order; the tap goes to its id text, which opens the order.
        row(history, 1).findViewById(R.id.myorderId).performClick();

        Intent order = nextStarted(history);
        assertEquals(ViewMyOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("7", order.getStringExtra("orderId"));
        assertTrue(order.hasExtra("isSeller"));
    }

    @Test
    public void withoutLoginTheListAsksForIt() throws Exception {
        // No login before the screen is built.
        final SellerOrderHistory history = Robolectric.buildActivity(SellerOrderHistory.class).setup().get();

        // The screen sends the user to login and also shows an error in place of the list.
        Intent login = nextStarted(history);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        waitUntil(() -> history.findViewById(R.id.error_tv).getVisibility() == View.VISIBLE);
        assertEquals("Please log in to your account first.", text(history, R.id.error_tv));
        assertEquals(View.GONE, list(history).getVisibility());
    }

    @Test
    public void aCustomerWhoSellsNothingIsRefused() throws Exception {
        // A customer account that is not a seller; the shop's refusal text is shown in the error
        // view.
        logIn("john@example.com", "secret1");
        final SellerOrderHistory history = Robolectric.buildActivity(SellerOrderHistory.class).setup().get();

        waitUntil(() -> history.findViewById(R.id.error_tv).getVisibility() == View.VISIBLE);
        assertEquals("Warning: You are not a seller!", text(history, R.id.error_tv));
    }
}
