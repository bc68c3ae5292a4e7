/*
 * Drives the marketplace landing screen under Robolectric against a stub shop server that each
 * test starts before it runs and stops afterwards. startHome builds the activity and waits until
 * its main layout turns visible, which is when the shop's answer has been drawn. Each test then
 * reads or taps views inside the long-time sellers container or the latest-products list. A tap is
 * judged by the activity it launches and that intent's extras, by the toast and the stored cart
 * count, or by the alert it raises.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.MarketplaceTestSupport.text;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import lorvilia.opencart.mobikul.marketplace.MarketPlaceHome;
import lorvilia.opencart.mobikul.marketplace.SellerProfile;
import lorvilia.opencart.mobikul.marketplace.ViewProductSimpleMP;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MarketPlaceHomeTest {

    private ShopServer server;

    @Before
    public void startServer() {
        // Each test gets its own server instance, so one test's changes to carts or wish lists are
        // not shared through a running server.
        server = ShopServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static MarketPlaceHome startHome() throws Exception {
        // setup() takes the activity through create, start and resume. The shop is answered
        // asynchronously, so the layout is only read after the wait below.
        final MarketPlaceHome home = Robolectric.buildActivity(MarketPlaceHome.class).setup().get();
        // The main layout turning visible is the signal that loading has finished. Reading views
        // before this would find the containers still empty.
        waitUntil(() -> home.findViewById(R.id.marketPlaceHomeLayout).getVisibility() == View.VISIBLE);
        return home;
    }

    private static View latest(MarketPlaceHome home, int position) {
        // Each product in the latest list is a direct child of this container, in the order the
        // shop returned them, so position 0 is the first product.
        return ((ViewGroup) home.findViewById(R.id.latestSellersProduct)).getChildAt(position);
    }

    @Test
    public void showsLongTimeSellersAndLatestProducts() throws Exception {
        MarketPlaceHome home = startHome();

        // The progress indicator must be hidden once the content is shown.
        assertEquals(View.GONE, home.findViewById(R.id.marketPlaceProgress).getVisibility());
        assertEquals("LONG TIME SELLERS", text(home, R.id.label2Heading));
        ViewGroup sellers = (ViewGroup) home.findViewById(R.id.landingSellersContainer);
        // Only two sellers exist on the stub, so two child rows are expected, in the order given
        // by the comment below.
        assertEquals(2, sellers.getChildCount());
        // Sara has sold here since 2019, Tom since 2024.
        assertEquals("SARA SELLER", text(sellers.getChildAt(0), R.id.sellerName));
        assertEquals("From: United States", text(sellers.getChildAt(0), R.id.sellerLocation));
        assertEquals("Total Products 2", text(sellers.getChildAt(0), R.id.sellerTotalProducts));
        assertEquals("TOM BERG", text(sellers.getChildAt(1), R.id.sellerName));
        assertEquals("Total Products 0", text(sellers.getChildAt(1), R.id.sellerTotalProducts));

        assertEquals("LATEST PRODUCTS", text(home, R.id.label3Heading));
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.latestSellersProduct)).getChildCount());
        View vaio = latest(home, 0);
        assertEquals("Sony VAIO", text(vaio, R.id.productName));
        assertEquals("Unprecedented power.", text(vaio, R.id.shortDescription));
        assertEquals("$900.00", text(vaio, R.id.newPrice));
        TextView regular = (TextView) vaio.findViewById(R.id.price);
        assertEquals("$1000.00", regular.getText().toString());
        // The regular price stays visible but struck through when a lower special price is shown.
        // The test checks the strike-through bit in the paint flags with a mask.
        assertTrue((regular.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The delta of 0 requires the rating to be exactly 4 stars.
        assertEquals(4f, ((RatingBar) vaio.findViewById(R.id.ratingBar)).getRating(), 0f);
        // The tax line is hidden for this product.
        assertEquals(View.GONE, vaio.findViewById(R.id.tax).getVisibility());
        assertEquals("Seller: Sara Seller", text(vaio, R.id.sellerName));
        assertEquals("United States", text(vaio, R.id.sellerLocation));

        View iphone = latest(home, 1);
        assertEquals("iPhone", text(iphone, R.id.productName));
        assertEquals("$101.00", text(iphone, R.id.newPrice));
        // Without a special price, the regular price view is hidden entirely and newPrice carries
        // the only price.
        assertEquals(View.GONE, iphone.findViewById(R.id.price).getVisibility());
        // No reviews yet: the bar keeps its room but shows nothing.
        assertEquals(View.INVISIBLE, iphone.findViewById(R.id.ratingBar).getVisibility());
    }

    @Test
    public void sellerTapOpensTheSellersProfile() throws Exception {
        MarketPlaceHome home = startHome();

        ((ViewGroup) home.findViewById(R.id.landingSellersContainer)).getChildAt(1).findViewById(R.id.sellerName).performClick();

        Intent profile = nextStarted(home);
        assertEquals(SellerProfile.class.getName(), profile.getComponent().getClassName());
        // The seller id travels as a string extra under the key "id".
        assertEquals("3", profile.getStringExtra("id"));
    }

    @Test
    public void productTapOpensTheMarketplaceProductPage() throws Exception {
        MarketPlaceHome home = startHome();

        latest(home, 0).findViewById(R.id.productImage).performClick();

        Intent product = nextStarted(home);
        assertEquals(ViewProductSimpleMP.class.getName(), product.getComponent().getClassName());
        // The product id and name travel as string extras, so the product page can show its title
        // before it loads.
        assertEquals("46", product.getStringExtra("idOfProduct"));
        assertEquals("Sony VAIO", product.getStringExtra("nameOfProduct"));
    }

    @Test
    public void addToCartPutsAProductWithoutOptionsInTheCart() throws Exception {
        MarketPlaceHome home = startHome();

        latest(home, 0).findViewById(R.id.addToCart).performClick();

        // The add-to-cart request goes to the shop asynchronously. The toast appears only once the
        // answer has arrived.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Success: You have added Sony VAIO to your shopping cart!", ShadowToast.getTextOfLatestToast());
        // "customerData" is read with mode 0 (MODE_PRIVATE), and a missing key would read as "0".
        // Seeing "1" proves the cart count was stored after the add.
        assertEquals("1", RuntimeEnvironment.getApplication().getSharedPreferences("customerData", 0).getString("cartItems", "0"));
        // A product without options is added in place, so no other screen may be opened.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void addToCartOfAProductWithOptionsOpensItsPageInstead() throws Exception {
        MarketPlaceHome home = startHome();

        latest(home, 1).findViewById(R.id.addToCart).performClick();

        // Here the intent is read at once, without waiting for the shop. The click itself must
        // therefore start the product page for a product that has options.
        Intent product = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewProductSimpleMP.class.getName(), product.getComponent().getClassName());
        assertEquals("40", product.getStringExtra("idOfProduct"));
    }

    @Test
    public void wishlistWithoutLoginAsksToLogIn() throws Exception {
        MarketPlaceHome home = startHome();

        latest(home, 0).findViewById(R.id.wishlist).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The string resource holds HTML, while the dialog shows the rendered text. Both sides are
        // compared as plain strings after Html.fromHtml.
        assertEquals(Html.fromHtml(home.getString(R.string.wishlist_msg)).toString(), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void wishlistOfALoggedInCustomerKeepsTheProduct() throws Exception {
        // The customer is logged in before the screen is built. The wishlist tap then goes to the
        // shop instead of asking the user to log in.
        logIn("john@example.com", "secret1");
        MarketPlaceHome home = startHome();

        latest(home, 1).findViewById(R.id.wishlist).performClick();

        // nextAlert skips the progress dialog shown while the request runs and returns the alert
        // with the shop's answer.
        AlertDialog dialog = MarketplaceTestSupport.nextAlert();
        assertEquals(home.getString(R.string.Success), shadowOf(dialog).getTitle().toString());
        assertEquals("Success: You have added iPhone to your wish list!", shadowOf(dialog).getMessage().toString());
    }
}
