/*
 * Checks the newsletter screen for a subscribed customer, logged in before each test, against a
 * stub shop server started for each test. open waits until the options container is visible. A
 * test then picks yes or no, saves, waits for the shop's success alert and checks the stored
 * newsletter flag, 1 for subscribed and 0 for not. Dismissing the alert must close the screen.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.alertMessage;
import static lorvilia.opencart.mobikul.AccountTestSupport.customer;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class NewsLetterSubsActivityTest {

    private static final String SAVED = "Success: Your newsletter subscription has been successfully updated!";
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

    private NewsLetterSubsActivity open() throws Exception {
        final NewsLetterSubsActivity newsletter = Robolectric.buildActivity(NewsLetterSubsActivity.class).setup().get();
        // The container turns visible only after the current subscription has been loaded and the
        // matching radio button checked.
        waitUntil(() -> newsletter.findViewById(R.id.newsletterContainer).getVisibility() == View.VISIBLE);
        return newsletter;
    }

    @Test
    public void aSubscriberSeesYesAndSavingKeepsTheSubscription() throws Exception {
        NewsLetterSubsActivity newsletter = open();
        // The customer is subscribed on the stub, so yes starts checked.
        assertTrue(((RadioButton) newsletter.findViewById(R.id.yes)).isChecked());

        newsletter.findViewById(R.id.saveSubscription).performClick();

        waitUntil(() -> SAVED.equals(alertMessage()));
        // Saving without changing anything keeps the stored flag at 1.
        assertEquals(1, customer(server, "john@example.com").getInt("newsletter"));
        // The negative button is the alert's dismiss action here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running the main looper's pending work lets the button's handler finish the activity
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(newsletter.isFinishing());
    }

    @Test
    public void choosingNoUnsubscribes() throws Exception {
        NewsLetterSubsActivity newsletter = open();

        // Tapping no before saving sends an unsubscribe.
        newsletter.findViewById(R.id.no).performClick();
        newsletter.findViewById(R.id.saveSubscription).performClick();

        waitUntil(() -> SAVED.equals(alertMessage()));
        // The stored flag drops to 0 after unsubscribing.
        assertEquals(0, customer(server, "john@example.com").getInt("newsletter"));
    }
}
