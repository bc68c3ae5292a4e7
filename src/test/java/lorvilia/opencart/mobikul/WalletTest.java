/*
 * Robolectric tests of the Wallet screen for a customer who is logged in before each test, with a
 * ShopServer running. A test builds Wallet with setup() and reads the balance at once. It then
 * waits for the credit and debit history layouts, which appear later, before checking their rows,
 * the terms dialog, their return after recreation, and adding money to the cart.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.customerData;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.AccountTestSupport.text;
import static lorvilia.opencart.mobikul.AccountTestSupport.type;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
        // The wallet shown belongs to the logged-in customer, so the login must come before any
        // test builds the activity.
        logIn("john@example.com", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theWalletShowsBalanceTermsAndHistory() throws Exception {
        final Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();
        // The balance is read without waiting, so it has to be set by the time setup() returns,
        // unlike the history rows.
        assertEquals("$25.00", text(wallet, R.id.wallet_balance));

        // All three conditions must hold: both history layouts present and the terms link given a
        // click listener. Only then does the click below open the dialog rather than do nothing.
        waitUntil(() -> wallet.findViewById(R.id.credit_history_layout) != null && wallet.findViewById(R.id.debit_history_layout) != null
                && wallet.findViewById(R.id.terms_conditons).hasOnClickListeners());
        LinearLayout credits = (LinearLayout) wallet.findViewById(R.id.credit_history_layout);
        // One credit row of $30.00 with a Complete status.
        assertEquals(1, credits.getChildCount());
        assertEquals("$30.00", ((TextView) credits.getChildAt(0).findViewById(R.id.order_amt)).getText().toString());
        assertEquals(wallet.getString(R.string.status) + ": Complete",
                ((TextView) credits.getChildAt(0).findViewById(R.id.order_transactions)).getText().toString());
        LinearLayout debits = (LinearLayout) wallet.findViewById(R.id.debit_history_layout);
        // The debit row describes the order that wallet money paid towards.
        assertEquals("Paid towards order #3", ((TextView) debits.getChildAt(0).findViewById(R.id.order_description)).getText().toString());

        wallet.findViewById(R.id.terms_conditons).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title comes from label_terms, and its message is the loaded terms text.
        assertEquals(wallet.getString(R.string.label_terms), shadowOf(terms).getTitle().toString());
        assertTrue(shadowOf(terms).getMessage().toString().contains("It cannot be paid out."));
    }

    @Test
    public void theHistoryPagesComeBackWhenTheScreenIsRecreated() throws Exception {
        // The controller is kept because recreate swaps in a new Wallet, so every later lookup
        // goes through controller.get().
        ActivityController<Wallet> controller = Robolectric.buildActivity(Wallet.class).setup();
        waitUntil(() -> controller.get().findViewById(R.id.credit_history_layout) != null);

        // Recreation destroys the activity; both history pages must then be filled again in the
        // new one.
        controller.recreate();

        waitUntil(() -> controller.get().findViewById(R.id.credit_history_layout) != null);
        LinearLayout credits = (LinearLayout) controller.get().findViewById(R.id.credit_history_layout);
        assertEquals("$30.00", ((TextView) credits.getChildAt(0).findViewById(R.id.order_amt)).getText().toString());
        LinearLayout debits = (LinearLayout) controller.get().findViewById(R.id.debit_history_layout);
        assertEquals("Paid towards order #3", ((TextView) debits.getChildAt(0).findViewById(R.id.order_description)).getText().toString());
    }

    @Test
    public void addedMoneyGoesToTheCartAsTheWalletItem() throws Exception {
        final Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();
        // The test waits for cartMenuItem as well, so the menu exists before the cart count
        // changes.
        waitUntil(() -> wallet.cartMenuItem != null && wallet.findViewById(R.id.credit_history_layout) != null);

        type(wallet, R.id.editxt_amt, "10");
        // Adding 10 sends the top-up amount to be placed in the cart.
        wallet.findViewById(R.id.add_balance).performClick();

        // cartItems becomes "1", so the top-up counts as one cart item, and the toast names the
        // formatted amount $10.00.
        waitUntil(() -> "1".equals(customerData().getString("cartItems", null)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Success: $10.00"));
    }
}
