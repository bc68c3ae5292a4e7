/*
 * Checks the account area against a stub shop server that is started fresh for each test. Account
 * screens must send a logged-out user to login, and the account page must show the logged-in
 * customer and launch one screen per link. Sellers get two extra links, and logging out must clear
 * the stored customer data. Activities are built through Robolectric, and each test reads the
 * launch intent they record instead of running the next screen. The support helper logs in before
 * the dashboard is built, so the page has a customer to show.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.customerData;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.AccountTestSupport.text;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Stub shop the app talks to; each test gets its own instance, so no server state carries over
     * between tests.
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

    private static MobikulApplication application() {
        // The cast holds only when the test application is a MobikulApplication; the seller and
        // home screen classes checked below are read from it.
        return (MobikulApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void everyAccountScreenSendsALoggedOutUserToLogin() {
        // No logIn call comes first, so every listed screen is built with no customer stored.
        Class<?>[] screens = {DashboardActivity.class, AccountinfoActivity.class, AddrBookActivity.class, NewAddressForm.class,
                MyorderActivity.class, ViewMyOrderActivity.class, ReturnData.class, ViewMyReturnActivity.class,
                MyDownloadsActivity.class, NewsLetterSubsActivity.class, MyWishlistActivity.class, Wallet.class};
        for (Class<?> screen : screens) {
            // The unchecked cast is needed because buildActivity takes an Activity subclass; every
            // array entry must be one, or setup fails.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
            // setup runs onCreate through onResume, so a redirect made during start-up is already
            // recorded here.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The simple name is used as the assertion message, so a failure names the screen at
            // fault.
            assertNotNull(screen.getSimpleName(), next);
            assertEquals(screen.getSimpleName(), LoginActivity.class.getName(), next.getComponent().getClassName());
            // Starting login is not enough: the screen must also finish itself.
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void theAccountPageOpensEachAccountScreen() throws Exception {
        logIn("john@example.com", "secret1");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        assertEquals("John Doe", text(dashboard, R.id.dashboard_name));
        assertEquals("john@example.com", text(dashboard, R.id.dashboard_email));
        // A customer who is not a seller must have both seller links hidden; the seller test below
        // checks the other case.
        assertEquals(View.GONE, dashboard.findViewById(R.id.seller_dashboard).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.seller_orders).getVisibility());
        // LinkedHashMap keeps insertion order, so links are clicked in the order they are listed.
        Map<Integer, Class<?>> links = new LinkedHashMap<>();
        links.put(R.id.account_info, AccountinfoActivity.class);
        links.put(R.id.address_book, AddrBookActivity.class);
        links.put(R.id.my_orders, MyorderActivity.class);
        links.put(R.id.my_returns, ReturnData.class);
        links.put(R.id.my_wishlist, MyWishlistActivity.class);
        links.put(R.id.my_downloads, MyDownloadsActivity.class);
        links.put(R.id.newsletter, NewsLetterSubsActivity.class);
        links.put(R.id.my_wallet, Wallet.class);
        links.put(R.id.marketplace, lorvilia.opencart.mobikul.marketplace.MarketPlaceHome.class);
        for (Map.Entry<Integer, Class<?>> link : links.entrySet()) {
            dashboard.findViewById(link.getKey()).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // launch caused by its own click.
            assertEquals(link.getValue().getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aSellerAlsoReachesTheSellerDashboardAndOrders() throws Exception {
        logIn("seller@example.com", "seller1");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        // Asserting non-null first makes a missing seller class fail here instead of with a
        // NullPointerException on the next lines.
        assertNotNull(application().getSellerDashboardClass());
        dashboard.findViewById(R.id.seller_dashboard).performClick();
        assertEquals(application().getSellerDashboardClass().getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.seller_orders).performClick();
        assertEquals(application().getSellerOrderHistoryClass().getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggingOutForgetsTheCustomerAndGoesHome() throws Exception {
        logIn("john@example.com", "secret1");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        dashboard.findViewById(R.id.logout_button).performClick();
        Intent home = nextStarted(dashboard);
        // Logout must land on the application's home screen class, not on login.
        assertEquals(application().getHomeActivityClass().getName(), home.getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        // With a default of true, this passes only if isLoggedIn is stored as false; a removed key
        // would read true and fail.
        assertFalse(customerData().getBoolean("isLoggedIn", true));
        // The cart count must be reset to the string "0"; a removed key would read the null
        // default and fail.
        assertEquals("0", customerData().getString("cartItems", null));
        // A dashboard built after logout must redirect to login again, which shows it reads the
        // cleared state.
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
