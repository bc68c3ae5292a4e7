package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.alertMessage;
import static lorvilia.opencart.mobikul.AccountTestSupport.customer;
import static lorvilia.opencart.mobikul.AccountTestSupport.customerData;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.AccountTestSupport.text;
import static lorvilia.opencart.mobikul.AccountTestSupport.type;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AccountinfoActivityTest {

    private ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
        // Logging in through the login screen first gives the account screen a customer whose data
        // it can load.
        logIn("john@example.com", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The account info screen once the shop's reply is shown; "1" opens it for changes, as the drawer does. */
    private AccountinfoActivity open(String changeAccountInfo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountinfoActivity.class);
        if (changeAccountInfo != null) {
            intent.putExtra("changeAccountInfo", changeAccountInfo);
        }
        final AccountinfoActivity info = Robolectric.buildActivity(AccountinfoActivity.class, intent).setup().get();
        // Volley delivers the reply asynchronously, so the test polls until the container turns
        // visible instead of reading the fields at once.
        waitUntil(() -> info.findViewById(R.id.accountinfo_container).getVisibility() == View.VISIBLE);
        return info;
    }

    @Test
    public void theAccountIsShownAndEditButtonUnlocksIt() throws Exception {
        AccountinfoActivity info = open(null);

        assertEquals("John", text(info, R.id.account_firstname));
        assertEquals("Doe", text(info, R.id.account_lastname));
        assertEquals("john@example.com", text(info, R.id.account_email));
        assertEquals("555-0100", text(info, R.id.account_telephone));
        // Opened without the extra, the fields stay locked and the save button hidden until edit
        // is pressed.
        assertFalse(info.findViewById(R.id.account_firstname).isEnabled());
        assertEquals(View.GONE, info.findViewById(R.id.save_account_info).getVisibility());
        info.findViewById(R.id.edit_account_info).performClick();
        assertTrue(info.findViewById(R.id.account_firstname).isEnabled());
        assertEquals(View.VISIBLE, info.findViewById(R.id.save_account_info).getVisibility());
    }

    @Test
    public void changingTheAccountKeepsTheNewNameAndEmail() throws Exception {
        AccountinfoActivity info = open("1");
        // With "1" the fields start unlocked, so no edit press is needed.
        assertTrue(info.findViewById(R.id.account_lastname).isEnabled());

        type(info, R.id.account_lastname, "Smith");
        type(info, R.id.account_email, "john.smith@example.com");
        info.findViewById(R.id.save_account_info).performClick();

        // A successful save closes the screen.
        waitUntil(info::isFinishing);
        // The stored name joins first and last name with a space: "John" and "Smith" give "John
        // Smith".
        assertEquals("John Smith", customerData().getString("customerName", null));
        assertEquals("john.smith@example.com", customerData().getString("customerEmail", null));
        // Finding the record under the new email shows that the shop's own data changed, not only
        // the app's copy.
        assertEquals("Smith", customer(server, "john.smith@example.com").getString("lastname"));
    }

    @Test
    public void anotherCustomersEmailIsRefused() throws Exception {
        AccountinfoActivity info = open("1");

        // This email belongs to another account in the shop's data.
        type(info, R.id.account_email, "seller@example.com");
        info.findViewById(R.id.save_account_info).performClick();

        waitUntil(() -> alertMessage() != null);
        // The shop's warning text is shown in the alert, while the screen stays open and the
        // stored email is left as it was.
        assertEquals("Warning: E-Mail Address is already registered!", alertMessage());
        assertFalse(info.isFinishing());
        assertEquals("john@example.com", customerData().getString("customerEmail", null));
    }

    @Test
    public void anEmptyFieldIsNotSent() throws Exception {
        AccountinfoActivity info = open("1");

        type(info, R.id.account_telephone, "");
        info.findViewById(R.id.save_account_info).performClick();

        // Checked straight after the click, with no wait: the empty field carries an error and no
        // alert from a reply appears.
        assertNotNull(((EditText) info.findViewById(R.id.account_telephone)).getError());
        assertNull(alertMessage());
        assertFalse(info.isFinishing());
    }
}
