package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.alertMessage;
import static lorvilia.opencart.mobikul.AccountTestSupport.customer;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.AccountTestSupport.type;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AddrBookActivityTest {

    private ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
        logIn("john@example.com", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The address book once it shows this many addresses. */
    private AddrBookActivity book(final int rows) throws Exception {
        final AddrBookActivity book = Robolectric.buildActivity(AddrBookActivity.class).setup().get();
        // Polls the row count, since the rows appear only once the asynchronous reply has been
        // handled.
        waitUntil(() -> rows(book).getChildCount() == rows);
        return book;
    }

    private static LinearLayout rows(Activity book) {
        return (LinearLayout) book.findViewById(R.id.addrbookitemslayout);
    }

    private static String row(Activity book, int index) {
        // Each row shows the whole address in one view, so the checks use contains.
        return ((TextView) rows(book).getChildAt(index).findViewById(R.id.addrbookdefaultValue)).getText().toString();
    }

    @Test
    public void theAddressBookListsTheCustomersAddresses() throws Exception {
        AddrBookActivity book = book(2);

        assertTrue(row(book, 0).contains("12 Market Street"));
        // Row 0 shows the street together with the zone's name, here California.
        assertTrue(row(book, 0).contains("California"));
        assertTrue(row(book, 1).contains("5 Baker Street"));
    }

    @Test
    public void anAddedAddressShowsInTheBook() throws Exception {
        AddrBookActivity book = book(2);
        book.findViewById(R.id.add_new_address).performClick();
        // The started intent is kept, both to build the form and later to hand its result back to
        // the book.
        Intent toForm = shadowOf(book).getNextStartedActivity();
        assertEquals(NewAddressForm.class.getName(), toForm.getComponent().getClassName());

        final NewAddressForm form = Robolectric.buildActivity(NewAddressForm.class, toForm).setup().get();
        waitUntil(() -> form.findViewById(R.id.address_form).getVisibility() == View.VISIBLE);
        type(form, R.id.address_firstname, "John");
        type(form, R.id.address_lastname, "Doe");
        type(form, R.id.address_1, "8 Canal Street");
        type(form, R.id.address_city, "Birmingham");
        type(form, R.id.address_postcode, "B1 2JB");
        ((Spinner) form.findViewById(R.id.address_country)).setSelection(1);
        final Spinner zones = (Spinner) form.findViewById(R.id.address_zone);
        waitUntil(() -> "Greater London".equals(zones.getAdapter().getItem(0)));
        zones.setSelection(1);
        form.findViewById(R.id.save_address).performClick();

        waitUntil(form::isFinishing);
        // The form reports RESULT_OK, but Robolectric does not pass results between separately
        // built activities. The test therefore delivers the result to the book, which then reloads
        // to three rows.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(book).receiveResult(toForm, Activity.RESULT_OK, null);
        waitUntil(() -> rows(book).getChildCount() == 3);
        assertTrue(row(book, 2).contains("8 Canal Street"));
        assertTrue(row(book, 2).contains("West Midlands"));
    }

    @Test
    public void deletingAnAddressAsksFirstAndReloadsTheBook() throws Exception {
        AddrBookActivity book = book(2);

        // Row 1 is not the default, so deleting it asks for confirmation first.
        rows(book).getChildAt(1).findViewById(R.id.deleteBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(book.getString(R.string.del_your_address_alert), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the click run before the test waits for
        // the reply.
        shadowOf(Looper.getMainLooper()).idle();

        waitUntil(() -> alertMessage() != null);
        assertEquals("Your address has been successfully deleted.", alertMessage());
        // The server now keeps one address.
        assertEquals(1, customer(server, "john@example.com").getJSONArray("addresses").length());
        // Dismissing the success alert makes the book start itself anew and finish, which is how
        // it reloads.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(AddrBookActivity.class.getName(), nextStarted(book).getComponent().getClassName());
        assertTrue(book.isFinishing());
    }

    @Test
    public void aDeleteReplyThatIsNotJsonTakesTheProgressDownAndTellsTheUser() throws Exception {
        AddrBookActivity book = book(2);
        rows(book).getChildAt(1).findViewById(R.id.deleteBtn).performClick();
        server.stop(); // the reply below stands in for the server's
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirmation, the latest dialog is the delete's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();

        // The handler is public, so the test calls it directly with an HTML error page as the
        // reply.
        book.deleteAddressResponse("<html><body>502 Bad Gateway</body></html>");

        // A reply that is not JSON must still dismiss the progress dialog and show the
        // something_went_wrong toast.
        assertFalse(progress.isShowing());
        assertEquals(book.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDefaultAddressIsNotDeleted() throws Exception {
        AddrBookActivity book = book(2);

        // Row 0 is the default: the click shows the warning at once with no confirmation, and the
        // server keeps both addresses.
        rows(book).getChildAt(0).findViewById(R.id.deleteBtn).performClick();

        assertEquals(book.getString(R.string.warning_you_can_not_delete_your_default_address_), alertMessage());
        assertEquals(2, customer(server, "john@example.com").getJSONArray("addresses").length());
    }
}
