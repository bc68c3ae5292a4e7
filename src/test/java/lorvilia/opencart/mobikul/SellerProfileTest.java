/*
 * Robolectric tests drive the seller profile screen against a stub shop server that is started
 * before each test and stopped after it. Each test opens the profile for a seller id passed as the
 * "id" extra and waits until the profile container is visible. It then checks the shown views or
 * clicks buttons, and some tests read back what the server recorded in its data JSON. Tests that
 * need a signed-in customer call logIn before opening the screen. Replies arrive asynchronously,
 * so waitUntil pumps the main looper until a condition holds.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.MarketplaceTestSupport.childTexts;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.MarketplaceTestSupport.text;
import static lorvilia.opencart.mobikul.MarketplaceTestSupport.texts;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.startThenSlowNetwork;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import lorvilia.opencart.mobikul.marketplace.SellerProfile;
import lorvilia.opencart.mobikul.marketplace.ViewProductSimpleMP;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SellerProfileTest {

    /**
     * Replaced before every test, and its data JSON is what seller() searches.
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
     * setup() runs the activity through create, start and resume. The profile content arrives
     * later, so the container turning visible is the signal that the reply has been shown.
     * waitUntil fails after its 15-second limit if that never happens.
     */
    private static SellerProfile openProfile(String sellerId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SellerProfile.class).putExtra("id", sellerId);
        final SellerProfile profile = Robolectric.buildActivity(SellerProfile.class, intent).setup().get();
        waitUntil(() -> profile.findViewById(R.id.container_seller_profile).getVisibility() == View.VISIBLE);
        return profile;
    }

    /**
     * Returns the card at that position in the product collection. getChildAt gives null for a
     * position past the last card, so callers only ask for cards the test expects.
     */
    private static View product(SellerProfile profile, int position) {
        return ((ViewGroup) profile.findViewById(R.id.sellerCollection)).getChildAt(position);
    }

    /**
     * Scans the server's "sellers" array for a matching seller_id, compared as strings. It throws
     * an AssertionError instead of returning null, so a wrong id fails the test right here. Tests
     * call it after the app's requests to see what the server recorded.
     */
    private JSONObject seller(String sellerId) throws Exception {
        JSONArray sellers = server.data.getJSONArray("sellers");
        for (int i = 0; i < sellers.length(); i++) {
            if (sellers.getJSONObject(i).getString("seller_id").equals(sellerId)) {
                return sellers.getJSONObject(i);
            }
        }
        throw new AssertionError("no seller " + sellerId);
    }

    @Test
    public void showsTheSellersDetailsProductsAndReviews() throws Exception {
        SellerProfile profile = openProfile("2");

        // The progress view must already be gone once the container is shown.
        assertEquals(View.GONE, profile.findViewById(R.id.progress).getVisibility());
        assertEquals("Sara Seller", text(profile, R.id.name));
        assertEquals("From United States", text(profile, R.id.fromLocation));
        assertEquals("Call: 555-0200", text(profile, R.id.contactNo));
        assertEquals("Email: seller@example.com", text(profile, R.id.email));
        // John and Ravi gave (4, 4, 5) and (5, 4, 4).
        assertEquals(4.3f, ((RatingBar) profile.findViewById(R.id.avgRateValue)).getRating(), 0.01f);
        // The contact button and the Facebook and Twitter icons.
        assertEquals(3, ((ViewGroup) profile.findViewById(R.id.contact_us_with_logo_layout)).getChildCount());
        // Seller 2 has every section filled, so this test shows the full layout. Seller 3 in
        // aNewSellerShowsWhatIsMissing shows the empty one.
        assertEquals(2, ((ViewGroup) profile.findViewById(R.id.sellerProfile)).getChildCount());

        // Card 0 has a reduced price, so both the new and the old price show. Card 1's button
        // reads "View" instead of "Add to cart" and its rating bar is hidden.
        // aProductWithOptionsOpensItsPage clicks that button.
        assertEquals(2, ((ViewGroup) profile.findViewById(R.id.sellerCollection)).getChildCount());
        assertEquals("Sony VAIO", text(product(profile, 0), R.id.productName));
        assertEquals("$900.00", text(product(profile, 0), R.id.newPrice));
        assertEquals("$1000.00", text(product(profile, 0), R.id.price));
        assertEquals("Add to cart", text(product(profile, 0), R.id.addToCart));
        assertEquals("iPhone", text(product(profile, 1), R.id.productName));
        assertEquals("View", text(product(profile, 1), R.id.addToCart));
        assertEquals(View.GONE, product(profile, 1).findViewById(R.id.ratingBar).getVisibility());

        // texts gathers the texts inside the group, and containsAll checks only presence, not
        // order.
        assertTrue(texts(profile.findViewById(R.id.reviews)).containsAll(Arrays.asList("John", "Well packed and on time.", "Ravi")));
        assertTrue(texts(profile.findViewById(R.id.productReview)).containsAll(Arrays.asList("Cleo", "Plenty of power for photo editing.")));
        // The reviews error text stays hidden when reviews exist.
        assertEquals(View.GONE, profile.findViewById(R.id.error_tv).getVisibility());
    }

    /**
     * The marker is placed after the profile is shown, so the test waits for it separately. It
     * waits until a child of the map carries the city text.
     */
    @Test
    public void theSellersLocationGetsItsMarker() throws Exception {
        SellerProfile profile = openProfile("2");

        final ViewGroup map = (ViewGroup) profile.findViewById(R.id.map);
        waitUntil(() -> childTexts(map).contains("NEW YORK"));
        assertEquals(View.GONE, profile.findViewById(R.id.error_tv_location).getVisibility());
    }

    /**
     * The first server answer is let through, and then the server answers nothing for 4000 ms.
     */
    @Test
    public void theSellersLocationIsFoundWithoutHoldingUpTheScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SellerProfile.class).putExtra("id", "2");
        final SellerProfile profile = startThenSlowNetwork(server, SellerProfile.class, intent, 4000);

        long start = System.currentTimeMillis();
        waitUntil(() -> profile.findViewById(R.id.container_seller_profile).getVisibility() == View.VISIBLE);
        // Running the main looper's pending tasks here means any work posted to the main thread
        // counts toward the elapsed time.
        shadowOf(Looper.getMainLooper()).idle();
        // The 2000 ms bound is half the 4000 ms hold, so the test passes only if nothing on the
        // main thread waited for a held answer.
        assertTrue(System.currentTimeMillis() - start < 2000);

        final ViewGroup map = (ViewGroup) profile.findViewById(R.id.map);
        // waitUntil's 15-second limit is longer than the hold, so the marker can still appear
        // after the server answers again.
        waitUntil(() -> childTexts(map).contains("NEW YORK"));
    }

    /**
     * Seller 3 has no products, ratings, reviews, location or social links. Each empty section
     * must be hidden or replaced by its error text.
     */
    @Test
    public void aNewSellerShowsWhatIsMissing() throws Exception {
        SellerProfile profile = openProfile("3");

        assertEquals("Tom Berg", text(profile, R.id.name));
        assertEquals(0, ((ViewGroup) profile.findViewById(R.id.sellerCollection)).getChildCount());
        assertEquals("This seller has no products yet.", text(profile, R.id.error_product_collection));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.error_product_collection).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.avgRating).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.sellerprofile_cv).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.error_tv_write_review).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.error_tv).getVisibility());
        // Without a location the map is hidden and its error text is shown instead.
        assertEquals(View.GONE, profile.findViewById(R.id.map).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.error_tv_location).getVisibility());
        // Only the contact button: no social icons.
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.contact_us_with_logo_layout)).getChildCount());
    }

    @Test
    public void aProductWithoutOptionsGoesToTheCart() throws Exception {
        SellerProfile profile = openProfile("2");

        product(profile, 0).findViewById(R.id.addToCart).performClick();

        // Adding to the cart goes through the server, so the test waits for the toast rather than
        // reading it at once.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Success: You have added Sony VAIO to your shopping cart!", ShadowToast.getTextOfLatestToast());
        // The cart count in the customerData preferences goes from its default "0" to "1".
        assertEquals("1", RuntimeEnvironment.getApplication().getSharedPreferences("customerData", 0).getString("cartItems", "0"));
    }

    @Test
    public void aProductWithOptionsOpensItsPage() throws Exception {
        SellerProfile profile = openProfile("2");

        // This card's product has options, so the button opens the product page instead of adding
        // to the cart.
        product(profile, 1).findViewById(R.id.addToCart).performClick();

        // nextStarted polls until the screen has asked to start an activity.
        Intent page = nextStarted(profile);
        assertEquals(ViewProductSimpleMP.class.getName(), page.getComponent().getClassName());
        assertEquals("40", page.getStringExtra("idOfProduct"));
        assertEquals("iPhone", page.getStringExtra("nameOfProduct"));
    }

    @Test
    public void wishlistWithoutLoginAsksToLogIn() throws Exception {
        SellerProfile profile = openProfile("2");

        product(profile, 0).findViewById(R.id.wishlist).performClick();

        // The dialog is read without waiting, so without login it must open right away on the
        // click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is shown as rendered HTML, so the expected text is the string resource
        // passed through Html.fromHtml.
        assertEquals(Html.fromHtml(profile.getString(R.string.wishlist_msg)).toString(), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void contactAndReviewWithoutLoginShowTheShopsLoginMessage() throws Exception {
        SellerProfile profile = openProfile("2");

        profile.findViewById(R.id.contactSellerButton).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please log in to contact the seller or to write a review.", shadowOf(contact).getMessage().toString());

        profile.findViewById(R.id.writeReviewButton).performClick();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        // This check proves the second click opened its own dialog rather than the test reading
        // the first dialog again.
        assertNotSame(contact, review);
        assertEquals("Please log in to contact the seller or to write a review.", shadowOf(review).getMessage().toString());
    }

    @Test
    public void contactSellerNeedsSubjectAndQuestionThenSendsThem() throws Exception {
        // Signing in first lets the contact form open instead of the login message. The stored
        // message later carries that customer's id, "1".
        logIn("john@example.com", "secret1");
        SellerProfile profile = openProfile("2");

        profile.findViewById(R.id.contactSellerButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText subject = (EditText) dialog.findViewById(R.id.subject);
        EditText ask = (EditText) dialog.findViewById(R.id.ask);
        // Sending empty fields must set errors on both inputs. No message may reach the server, so
        // the seller's messages array stays empty.
        dialog.findViewById(R.id.btn_apply).performClick();
        assertNotNull(subject.getError());
        assertNotNull(ask.getError());
        assertEquals(0, seller("2").getJSONArray("messages").length());

        subject.setText("Battery");
        ask.setText("Is the VAIO battery new?");
        dialog.findViewById(R.id.btn_apply).performClick();

        // The dialog closes only after the send completes, so its closing marks the point where
        // the server has the message.
        waitUntil(() -> !dialog.isShowing());
        assertEquals(profile.getString(R.string.succesfully_send), ShadowToast.getTextOfLatestToast());
        JSONObject message = seller("2").getJSONArray("messages").getJSONObject(0);
        assertEquals("Battery", message.getString("subject"));
        assertEquals("Is the VAIO battery new?", message.getString("message"));
        assertEquals("1", message.getString("customer_id"));
    }

    @Test
    public void aReviewNeedsNameCommentAndRatingsThenJoinsTheFeedbacks() throws Exception {
        logIn("john@example.com", "secret1");
        SellerProfile profile = openProfile("2");

        profile.findViewById(R.id.writeReviewButton).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.user_name);
        EditText comment = (EditText) dialog.findViewById(R.id.cmt);
        Button send = (Button) dialog.findViewById(R.id.btn_apply);
        // Validation happens in three stages: empty name and comment get field errors, a filled
        // form without ratings gets a warning toast, and only a form with all three ratings is
        // accepted.
        send.performClick();
        assertNotNull(name.getError());
        assertNotNull(comment.getError());

        name.setText("John");
        comment.setText("Answered my question the same day.");
        send.performClick();
        waitUntil(() -> "Warning: Please rate the price, the value and the quality!".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog stays open after the warning, so the user can add ratings without retyping.
        assertTrue(dialog.isShowing());

        ((RatingBar) dialog.findViewById(R.id.feedprice)).setRating(5);
        ((RatingBar) dialog.findViewById(R.id.feedvalue)).setRating(4);
        ((RatingBar) dialog.findViewById(R.id.feedquantity)).setRating(3);
        // Price 5, value 4 and quality 3 fill all three ratings the warning asked for.
        send.performClick();
        waitUntil(() -> !dialog.isShowing());
        assertEquals("Thank you for your review.", ShadowToast.getTextOfLatestToast());

        // A second profile loads the reviews again, so finding the new comment shows it was
        // stored, not only shown.
        SellerProfile again = openProfile("2");
        assertTrue(texts(again.findViewById(R.id.reviews)).contains("Answered my question the same day."));
    }
}
