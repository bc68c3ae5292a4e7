/*
 * Checks the login screen against a stub shop server. Email and password login stores the customer
 * in shared preferences and finishes with RESULT_OK. A wrong password shows the server's warning
 * in an alert, and a malformed email is refused on the device. LinkedIn sign-in goes through
 * LinkedinLoginActivity's WebView and hands its result back to login. Replies from the server may
 * arrive later, so tests poll with waitUntil instead of asserting at once.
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
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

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
     * Builds a new login screen, types both fields and taps login; it returns without waiting, so
     * each test decides what to wait for.
     */
    private LoginActivity fillLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void loggingInKeepsTheCustomerAndReturns() throws Exception {
        LoginActivity login = fillLogin("john@example.com", "secret1");

        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        SharedPreferences prefs = customerData();
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        // Values are stored as strings: the id "1", a cart count of "0" and a formatted wallet
        // balance of "$25.00".
        assertEquals("1", prefs.getString("customerId", null));
        assertEquals("John Doe", prefs.getString("customerName", null));
        assertEquals("john@example.com", prefs.getString("customerEmail", null));
        assertEquals("0", prefs.getString("cartItems", null));
        assertEquals("$25.00", prefs.getString("wallet_balance", null));
        // With a default of true, only a stored false passes, so the seller flag must be written
        // even for non-sellers.
        assertFalse(prefs.getBoolean("isSeller", true));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        LoginActivity login = fillLogin("john@example.com", "wrong-password");

        waitUntil(() -> alertMessage() != null);
        assertEquals("Warning: No match for E-Mail Address and/or Password.", alertMessage());
        assertFalse(login.isFinishing());
        // A default of false means this passes whether isLoggedIn is absent or false.
        assertFalse(customerData().getBoolean("isLoggedIn", false));
    }

    @Test
    public void aMalformedEmailIsNotSent() {
        LoginActivity login = fillLogin("john@", "secret1");

        // The email field carries an error and no alert ever appears, so no server reply was
        // shown.
        assertNotNull(((EditText) login.findViewById(R.id.login_email)).getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signingInWithLinkedinLogsTheMemberIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.linkedin_button).performClick();
        // The intent is kept to build the LinkedIn activity and, later, to match its result back
        // to this request.
        Intent toLinkedin = shadowOf(login).getNextStartedActivity();
        assertEquals(LinkedinLoginActivity.class.getName(), toLinkedin.getComponent().getClassName());

        LinkedinLoginActivity linkedin = Robolectric.buildActivity(LinkedinLoginActivity.class, toLinkedin).setup().get();
        WebView webView = (WebView) linkedin.findViewById(R.id.webView);
        // The member signs in on LinkedIn's page and allows the app; its link leads back to the app.
        String page;
        // The page is fetched directly from the URL the WebView was told to load, because
        // Robolectric's WebView does not fetch or render pages.
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // page as one token.
            page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        // The first href on the page is taken as the allow link that leads back to the app.
        Matcher allow = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(allow.find());
        // Passing the link to the WebView client stands in for the browser following it, which is
        // how the activity sees the redirect.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, allow.group(1));

        waitUntil(linkedin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(linkedin).getResultCode());
        // Robolectric does not deliver results between separately built activities, so the
        // LinkedIn result is handed to login with the original request intent.
        shadowOf(login).receiveResult(toLinkedin, Activity.RESULT_OK, shadowOf(linkedin).getResultIntent());
        waitUntil(login::isFinishing);
        assertEquals("Lena Linked", customerData().getString("customerName", null));
        assertEquals("lena@example.com", customerData().getString("customerEmail", null));
        assertTrue(customerData().getBoolean("isLoggedIn", false));
        // Besides local state, the server must now hold a customer record for the LinkedIn email.
        assertNotNull(customer(server, "lena@example.com"));
    }

    @Test
    public void aLinkedinRedirectWithAnotherStateIsIgnored() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.linkedin_button).performClick();
        LinkedinLoginActivity linkedin = Robolectric.buildActivity(LinkedinLoginActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) linkedin.findViewById(R.id.webView);

        // The state in this redirect differs from the one the activity sent, so it must neither
        // finish the activity nor log anyone in.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://shop.example/app/auth/linkedin/?code=li-code-4711&state=forged");

        assertFalse(linkedin.isFinishing());
        assertFalse(customerData().getBoolean("isLoggedIn", false));
    }
}
