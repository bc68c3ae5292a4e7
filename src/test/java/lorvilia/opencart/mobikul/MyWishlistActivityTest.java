/*
 * Exercises the wish list screen of a customer who is logged in before every test, against a stub
 * shop server started for each test. open waits until both wish list rows are drawn. row finds a
 * row by its "my_wishlist_item" tag plus index, and stored reads the wish list the server keeps
 * for the customer. Tests tap or edit a row, then check the effect in two places: the screen's
 * response (a relaunch, toast or started activity) and the server's stored entries with their
 * product ids and quantities. The stored array follows row order: entry 0 is the iPhone and entry
 * 1 the VAIO.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.customer;
import static lorvilia.opencart.mobikul.AccountTestSupport.customerData;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MyWishlistActivityTest {

    /**
     * The same shop message confirms both a removal and a quantity update.
     */
    private static final String MODIFIED = "Success: You have modified your wish list!";
    private ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
        // Logging in here means every test opens the list as this customer.
        logIn("john@example.com", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MyWishlistActivity open() throws Exception {
        final MyWishlistActivity wishlist = Robolectric.buildActivity(MyWishlistActivity.class).setup().get();
        // The customer has two wish-listed products, so two children mean the shop's answer is
        // fully drawn.
        waitUntil(() -> ((LinearLayout) wishlist.findViewById(R.id.mywishlistLayout)).getChildCount() == 2);
        return wishlist;
    }

    private static View row(MyWishlistActivity wishlist, int index) {
        // Rows are looked up by tag rather than by child position.
        return wishlist.findViewById(R.id.mywishlistLayout).findViewWithTag("my_wishlist_item" + index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private JSONArray stored() throws Exception {
        // The server-side record is read, not the screen, so the assertions prove the change
        // actually reached the shop.
        return customer(server, "john@example.com").getJSONArray("wishlist");
    }

    @Test
    public void theWishlistShowsEachProduct() throws Exception {
        MyWishlistActivity wishlist = open();

        View iphone = row(wishlist, 0);
        assertEquals("iPhone", text(iphone, R.id.name));
        assertEquals("1", text(iphone, R.id.qty));
        assertEquals(wishlist.getString(R.string.stock) + ": In Stock", text(iphone, R.id.stock));
        assertEquals("$101.00", text(iphone, R.id.price));
        // The iPhone has options, so its button reads view details instead of add to cart. The
        // VAIO row below shows the add-to-cart label.
        assertEquals(wishlist.getString(R.string.view_details), text(iphone, R.id.addToCart));
        View vaio = row(wishlist, 1);
        assertEquals("2", text(vaio, R.id.qty));
        assertEquals("$900.00", text(vaio, R.id.newPrice));
        assertEquals("$1000.00", text(vaio, R.id.price));
        assertEquals(wishlist.getString(R.string.add_to_cart), text(vaio, R.id.addToCart));
    }

    @Test
    public void removingAProductAsksFirstAndReloads() throws Exception {
        MyWishlistActivity wishlist = open();

        row(wishlist, 0).findViewById(R.id.removeFromWishlist).performClick();
        // Removal only happens after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After removing, the screen relaunches itself, which is how the list gets redrawn.
        Intent reload = nextStarted(wishlist);
        assertEquals(MyWishlistActivity.class.getName(), reload.getComponent().getClassName());
        assertEquals(MODIFIED, ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().length());
        // Removing row 0 (the iPhone) leaves only the VAIO, product 46, in the stored list.
        assertEquals("46", stored().getJSONObject(0).getString("product_id"));
    }

    @Test
    public void aProductWithoutOptionsGoesToTheCart() throws Exception {
        MyWishlistActivity wishlist = open();
        // The test waits until the activity has set its cartMenuItem field before tapping add to
        // cart.
        waitUntil(() -> wishlist.cartMenuItem != null);

        row(wishlist, 1).findViewById(R.id.addToCart).performClick();

        // The cart count is written to the customerData preferences once the shop accepts the add.
        waitUntil(() -> "1".equals(customerData().getString("cartItems", null)));
        // Adding to the cart leaves the product on the wish list: both entries are still stored.
        assertEquals(2, stored().length());
    }

    @Test
    public void aProductOpensItsPage() throws Exception {
        MyWishlistActivity wishlist = open();
        // The product page class comes from the application rather than being fixed, so the
        // expected class name is read from there.
        Class<?> productPage = ((MobikulApplication) RuntimeEnvironment.getApplication()).getProductActivityClass();

        row(wishlist, 0).findViewById(R.id.name).performClick();
        Intent open = shadowOf(wishlist).getNextStartedActivity();
        assertEquals(productPage.getName(), open.getComponent().getClassName());
        assertEquals("40", open.getStringExtra("idOfProduct"));
        // A product with options is added from its page, where the options are chosen.
        ((Button) row(wishlist, 0).findViewById(R.id.addToCart)).performClick();
        // Row 0 is the iPhone, product 40, which has options, so its button opens the same page.
        assertEquals("40", shadowOf(wishlist).getNextStartedActivity().getStringExtra("idOfProduct"));
    }

    @Test
    public void updatingSendsTheEnteredQuantities() throws Exception {
        MyWishlistActivity wishlist = open();

        ((EditText) row(wishlist, 0).findViewById(R.id.qty)).setText("3");
        // A single update button sends every row's quantity field at once.
        wishlist.findViewById(R.id.updateWishlist).performClick();

        waitUntil(() -> MODIFIED.equals(ShadowToast.getTextOfLatestToast()));
        // Only row 0 was edited, from 1 to 3. Row 1 keeps its quantity of 2, showing that
        // untouched rows are sent unchanged.
        assertEquals("3", stored().getJSONObject(0).getString("qty"));
        assertEquals("2", stored().getJSONObject(1).getString("qty"));
    }

    @Test
    public void aQuantityBelowOneIsRefused() throws Exception {
        MyWishlistActivity wishlist = open();

        ((EditText) row(wishlist, 1).findViewById(R.id.qty)).setText("0");
        wishlist.findViewById(R.id.updateWishlist).performClick();

        // The shop, not the screen, rejects the zero quantity; its warning arrives as a toast
        // after the request.
        waitUntil(() -> "Warning: Please enter a quantity of at least 1!".equals(ShadowToast.getTextOfLatestToast()));
        // The refused update leaves the stored quantity at its old value of 2.
        assertEquals("2", stored().getJSONObject(1).getString("qty"));
    }
}
