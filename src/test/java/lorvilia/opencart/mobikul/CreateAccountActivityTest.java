/*
 * Robolectric tests of the account registration screen, run against a stub shop server that is
 * started before each test and stopped after it. The shared fill helper opens the registration
 * activity, either directly or with an intent taken from the login screen, and types a fixed name
 * and telephone plus the given email and passwords. Each test then clicks register and checks the
 * activity result, the saved customer data, alert dialogs, field errors and the accounts the stub
 * server holds.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.alertMessage;
import static lorvilia.opencart.mobikul.AccountTestSupport.customer;
import static lorvilia.opencart.mobikul.AccountTestSupport.customerData;
import static lorvilia.opencart.mobikul.AccountTestSupport.type;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    /**
     * Replaced before every test and stopped after it, so each test queries the server that was
     * started for it.
     */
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
     * A null intent opens the screen directly with an explicit intent. setup() runs the activity
     * through create, start and resume, so its views exist before typing.
     */
    private CreateAccountActivity fill(Intent intent, String email, String password, String confirm) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity.class);
        }
        CreateAccountActivity register = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
        type(register, R.id.register_firstname, "Mia");
        type(register, R.id.register_lastname, "Novak");
        type(register, R.id.register_email, email);
        type(register, R.id.register_telephone, "555-0600");
        type(register, R.id.register_password, password);
        type(register, R.id.register_confirm, confirm);
        return register;
    }

    @Test
    public void registeringFromTheLoginScreenCreatesTheAccountAndLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.create_account_button).performClick();
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), toRegister.getComponent().getClassName());

        // The login screen's own intent is reused, so the activity starts as login would start it
        // and its result can later be fed back to login.
        CreateAccountActivity register = fill(toRegister, "mia@example.com", "pass1234", "pass1234");
        ((CheckBox) register.findViewById(R.id.register_newsletter)).setChecked(true);
        register.findViewById(R.id.register_button).performClick();

        // Registration completes asynchronously, so the result code and stored data are only read
        // once the activity is finishing.
        waitUntil(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(customerData().getBoolean("isLoggedIn", false));
        assertEquals("Mia Novak", customerData().getString("customerName", null));
        JSONObject mia = customer(server, "mia@example.com");
        assertEquals(1, mia.getInt("newsletter"));
        assertEquals("pass1234", mia.getString("password"));
        // Passing RESULT_OK back to login checks that login also closes with RESULT_OK after a
        // successful registration.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void anEmailAlreadyRegisteredIsRefused() throws Exception {
        // The test expects the stub server to already hold this address, so the server's duplicate
        // warning should appear in an alert.
        CreateAccountActivity register = fill(null, "john@example.com", "pass1234", "pass1234");
        register.findViewById(R.id.register_button).performClick();

        waitUntil(() -> alertMessage() != null);
        assertEquals("Warning: E-Mail Address is already registered!", alertMessage());
        assertFalse(register.isFinishing());
        assertFalse(customerData().getBoolean("isLoggedIn", false));
    }

    @Test
    public void passwordsThatDifferAreNotSent() throws Exception {
        CreateAccountActivity register = fill(null, "mia@example.com", "pass1234", "pass9999");
        register.findViewById(R.id.register_button).performClick();

        // A mismatch is caught on the device. The confirm field shows an error, no alert is shown,
        // and the server has no account for the address.
        assertNotNull(((EditText) register.findViewById(R.id.register_confirm)).getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(customer(server, "mia@example.com"));
    }
}
