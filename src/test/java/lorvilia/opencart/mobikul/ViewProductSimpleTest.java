/*
 * Robolectric tests of the product page ViewProductSimple, run against a ShopServer started and
 * stopped around each test. The open helper builds the activity with idOfProduct and nameOfProduct
 * extras and waits until the progress view is GONE; this covers both a loaded product and a
 * not-found message. Tests then read the header views, the option views kept in optionViews and
 * options, and the tab pages, which showTab brings into existence. The review and progress dialogs
 * are read through static fields of ViewProductSimple, started activities are caught with
 * nextStarted, and results are fed back with Robolectric's receiveResult.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ViewProductSimpleTest {

    private ShopServer server;
    /**
     * The application context, used to build intents, read string resources and read the
     * customerData preferences the cart count is stored in.
     */
    private Context app;

    @Before
    public void startServer() {
        server = ShopServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ViewProductSimple open(String id, String name) throws Exception {
        Intent intent = new Intent(app, ViewProductSimple.class).putExtra("idOfProduct", id).putExtra("nameOfProduct", name);
        final ViewProductSimple activity = Robolectric.buildActivity(ViewProductSimple.class, intent).setup().get();
        // productProgress going GONE marks the end of loading whether or not the product exists.
        // unknownProductSaysSo relies on this, since productContent stays hidden there.
        waitUntil(() -> activity.findViewById(R.id.productProgress).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        // Throws if the id is not found, giving null, or is not a TextView, so it is used only for
        // views known to be text.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Shows a tab and waits until its page has been built. */
    private static void showTab(final Activity activity, int tab, final int viewOfPage) throws Exception {
        ((ViewPager) activity.findViewById(R.id.tabPager)).setCurrentItem(tab);
        // A ViewPager attaches only the current page and its neighbours, so a view of a distant
        // tab is null until the switch takes effect; the wait is on presence, not visibility.
        waitUntil(() -> activity.findViewById(viewOfPage) != null);
    }

    @Test
    public void pageShowsTheProductItsImagesOptionsAndTabs() throws Exception {
        ViewProductSimple activity = open("43", "MacBook");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.productContent).getVisibility());
        assertEquals("MacBook", text(activity, R.id.productName));
        assertEquals("$500.00", text(activity, R.id.productPrice));
        // Product 43 has no special price, so that view stays GONE; product 46 in the wishlist
        // test shows one.
        assertEquals(View.GONE, activity.findViewById(R.id.specialPrice).getVisibility());
        assertEquals(app.getString(R.string.availability_, "In Stock"), text(activity, R.id.productStock));
        assertEquals(app.getString(R.string.brand_, "Apple"), text(activity, R.id.productManufacturer));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.productImages)).getAdapter().getCount());
        // optionViews holds one input view per option, six for product 43. The other tests index
        // it as 0 for the Memory spinner, 2 for a checkbox group, 4 for the file row and 5 for the
        // date field.
        assertEquals(6, activity.optionViews.size());
        // The first child of optionLayout is the Memory label; its trailing asterisk marks a
        // required option, which the add-to-cart test enforces.
        assertEquals("Memory *", ((TextView) ((LinearLayout) activity.findViewById(R.id.optionLayout)).getChildAt(0)).getText().toString());
        Spinner memory = (Spinner) activity.optionViews.get(0);
        // Item 2 of the Memory spinner's adapter is a ProductItem whose title carries the price
        // change in brackets.
        assertEquals("16 GB (+$100.00)", ((lorvilia.opencart.mobikul.model.ProductItem) memory.getAdapter().getItem(2)).getTitle());
        assertEquals("2025-01-15", ((EditText) activity.optionViews.get(5)).getText().toString());
        assertEquals(10, ((Spinner) activity.findViewById(R.id.quantitySpinner)).getAdapter().getCount());

        ViewPager tabs = (ViewPager) activity.findViewById(R.id.tabPager);
        // The third tab's title carries the review count, 2 for this product.
        assertEquals("Reviews (2)", tabs.getAdapter().getPageTitle(2).toString());
        showTab(activity, 0, R.id.tv_description);
        assertTrue(text(activity, R.id.tv_description).contains("Intel Core 2 Duo"));
        showTab(activity, 1, R.id.featureContentLayout);
        LinearLayout attributes = (LinearLayout) activity.findViewById(R.id.featureContentLayout);
        assertEquals("Memory", ((TextView) attributes.getChildAt(0)).getText().toString());
        // The specification page holds 4 children, the first of which reads Memory.
        assertEquals(4, attributes.getChildCount());
        showTab(activity, 2, R.id.reviewLayout);
        assertEquals("Total 2 customer reviews", text(activity, R.id.totalReviews));
        LinearLayout reviews = (LinearLayout) activity.findViewById(R.id.reviewLayout);
        // The two reviews fill 8 children of reviewLayout: child 1 is the first review's text and
        // child 2 its rating bar with 5 stars.
        assertEquals(8, reviews.getChildCount());
        assertEquals("Light and fast, the battery lasts all day.", ((TextView) reviews.getChildAt(1)).getText().toString());
        assertEquals(5f, ((RatingBar) reviews.getChildAt(2)).getRating(), 0f);
    }

    @Test
    public void specificationTabIsRebuiltWhenThePageIsRecreated() throws Exception {
        Intent intent = new Intent(app, ViewProductSimple.class).putExtra("idOfProduct", "43").putExtra("nameOfProduct", "MacBook");
        // The controller is kept, not just the activity, because recreate replaces the activity,
        // so every later lookup goes through page.get().
        ActivityController<ViewProductSimple> page = Robolectric.buildActivity(ViewProductSimple.class, intent).setup();
        waitUntil(() -> page.get().findViewById(R.id.productProgress).getVisibility() == View.GONE);
        showTab(page.get(), 1, R.id.featureContentLayout);

        // recreate destroys the activity and builds a new one from saved state; the specification
        // page has to be filled again in the new instance.
        page.recreate();
        // The lambda calls page.get() each time, so it waits on the rebuilt activity rather than
        // the destroyed one.
        waitUntil(() -> page.get().findViewById(R.id.featureContentLayout) != null);
        LinearLayout attributes = (LinearLayout) page.get().findViewById(R.id.featureContentLayout);
        assertEquals("Memory", ((TextView) attributes.getChildAt(0)).getText().toString());
    }

    @Test
    public void productWithoutReviewsOrAttributesInvitesTheFirstReview() throws Exception {
        ViewProductSimple activity = open("40", "iPhone");
        // Product 40 has no attributes, so the specification tab shows no_featured_list instead of
        // featureContentLayout.
        showTab(activity, 1, R.id.no_featured_list);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_featured_list).getVisibility());
        showTab(activity, 2, R.id.category_item_list);
        // With no reviews, category_item_list carries the invitation text and acts as a button
        // that opens the review dialog.
        assertEquals(app.getString(R.string.be_the_first_to_review_this_product), text(activity, R.id.category_item_list));
        activity.findViewById(R.id.category_item_list).performClick();
        // reviewDialog is a static field, so it is read through the class rather than the
        // activity.
        assertTrue(ViewProductSimple.reviewDialog.isShowing());
    }

    @Test
    public void unknownProductSaysSo() throws Exception {
        ViewProductSimple activity = open("999", "Nothing");
        assertEquals("Product not found!", text(activity, R.id.productMessage));
        assertEquals(View.GONE, activity.findViewById(R.id.productContent).getVisibility());
    }

    @Test
    public void addToCartWantsTheRequiredOptionThenUpdatesTheBadgeCount() throws Exception {
        ViewProductSimple activity = open("43", "MacBook");
        activity.findViewById(R.id.addToCartButton).performClick();
        // The first click has no Memory choice, so the page answers with the option_required toast
        // and writes nothing to the cartItems preference.
        assertEquals(app.getString(R.string.option_required, "Memory"), ShadowToast.getTextOfLatestToast());
        assertNull(app.getSharedPreferences("customerData", 0).getString("cartItems", null));

        ((Spinner) activity.optionViews.get(0)).setSelection(2);
        ((CheckBox) ((LinearLayout) activity.optionViews.get(2)).getChildAt(1)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.quantitySpinner)).setSelection(1);
        // Memory item 2, the second child of the option 2 group and quantity position 1 are now
        // chosen. The cart count that results arrives asynchronously, hence the wait.
        activity.findViewById(R.id.addToCartButton).performClick();
        waitUntil(() -> app.getSharedPreferences("customerData", 0).getString("cartItems", null) != null);
        // cartItems in customerData now holds the string "2".
        assertEquals("2", app.getSharedPreferences("customerData", 0).getString("cartItems", null));
        assertEquals("Success: You have added MacBook to your shopping cart!", ShadowToast.getTextOfLatestToast());
        // The static progress dialog must be closed again once the cart reply has been handled.
        assertFalse(ViewProductSimple.progressDialog.isShowing());
    }

    @Test
    public void fileOptionTakesTheFileChosenInTheExplorer() throws Exception {
        // A small invoice.pdf is written to the external storage root before the page opens, so
        // the FileExplorer started later has it to list.
        File folder = Environment.getExternalStorageDirectory();
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "invoice.pdf"));
        out.write("%PDF".getBytes("UTF-8"));
        out.close();
        ViewProductSimple activity = open("43", "MacBook");
        LinearLayout fileRow = (LinearLayout) activity.optionViews.get(4);
        // Option 4 is a row of a choose button (child 0) and a label (child 1) that starts as
        // no_file_chosen.
        assertEquals(app.getString(R.string.no_file_chosen), ((TextView) fileRow.getChildAt(1)).getText().toString());

        ((Button) fileRow.getChildAt(0)).performClick();
        // The intent is kept because receiveResult later needs the same intent to match the page's
        // pending request.
        Intent chooser = nextStarted(activity);
        assertEquals(FileExplorer.class.getName(), chooser.getComponent().getClassName());
        // Robolectric does not run a started activity on its own, so the explorer is built here
        // from the captured intent.
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, chooser).setup().get();
        ListView files = (ListView) explorer.findViewById(R.id.list);
        // The value -1 stays if the file is not listed. The loop does not stop at a match, so the
        // last entry with that name wins.
        int position = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("invoice.pdf".equals(((FileItem) files.getAdapter().getItem(i)).name)) {
                position = i;
            }
        }
        files.performItemClick(null, position, 0);
        // Clicking the file finishes the explorer with RESULT_OK and a result intent whose file
        // extra is the chosen Uri.
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        Intent chosen = shadowOf(explorer).getResultIntent();

        // Hands the explorer's result to the product page, which calls its onActivityResult as if
        // the explorer had returned.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, chosen);
        assertEquals("invoice.pdf", ((TextView) fileRow.getChildAt(1)).getText().toString());
        // The label shows only the file name, while options entry 4 keeps the whole Uri string
        // taken from the result's file extra.
        assertEquals(((Uri) chosen.getParcelableExtra("file")).toString(), activity.options.get(4).value);
    }

    @Test
    public void wishlistAsksALoggedOutCustomerToLogIn() throws Exception {
        ViewProductSimple activity = open("46", "Sony VAIO");
        // Product 46 has a special price, shown as $900.00.
        assertEquals("$900.00", text(activity, R.id.specialPrice));
        activity.findViewById(R.id.addToWishlistButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared as text rendered from the wishlist_msg HTML, not as the raw
        // resource string.
        assertEquals(Html.fromHtml(app.getString(R.string.wishlist_msg)).toString(), shadowOf(dialog).getMessage().toString());
        // With no session, the negative button is the one that leads to LoginActivity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void wishlistTakesTheProductOfALoggedInCustomer() throws Exception {
        // Logging in before open lets the same button add to the wish list instead of asking for a
        // login.
        AccountTestSupport.logIn("john@example.com", "secret1");
        ViewProductSimple activity = open("43", "MacBook");
        activity.findViewById(R.id.addToWishlistButton).performClick();
        // Success shows only as the toast text, which appears after the server answers.
        waitUntil(() -> "Success: You have added MacBook to your wish list!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reviewNeedsNameAndTextAndIsSentForApproval() throws Exception {
        ViewProductSimple activity = open("43", "MacBook");
        // The ownReview button lives on the reviews tab, so that page must exist before it can be
        // clicked.
        showTab(activity, 2, R.id.ownReview);
        activity.findViewById(R.id.ownReview).performClick();
        EditText name = (EditText) ViewProductSimple.reviewDialog.findViewById(R.id.user_name);
        EditText comment = (EditText) ViewProductSimple.reviewDialog.findViewById(R.id.cmt);
        ViewProductSimple.reviewDialog.findViewById(R.id.btn_apply).performClick();
        // Both errors are set during the click itself, with no wait, because name and comment are
        // empty.
        assertNotNull(name.getError());
        assertNotNull(comment.getError());

        name.setText("Dora");
        comment.setText("Sturdy case and a bright, sharp screen.");
        ((RatingBar) ViewProductSimple.reviewDialog.findViewById(R.id.review_rating_bar)).setRating(4f);
        ViewProductSimple.reviewDialog.findViewById(R.id.btn_apply).performClick();
        String thanks = "Thank you for your review. It has been submitted to the webmaster for approval.";
        // The thanks toast follows the server's reply, and by then the review dialog has been
        // dismissed.
        waitUntil(() -> thanks.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ViewProductSimple.reviewDialog.isShowing());
        // The server keeps submitted reviews in product_reviews, with the newest last. Its status
        // is the string "0", which matches the approval message above.
        JSONArray reviews = server.data.getJSONArray("product_reviews");
        JSONObject written = reviews.getJSONObject(reviews.length() - 1);
        assertEquals("Dora", written.getString("author"));
        assertEquals(4, written.getInt("rating"));
        assertEquals("0", written.getString("status"));
    }

    @Test
    public void reviewWithoutStarsIsRefusedAndTheDialogStays() throws Exception {
        ViewProductSimple activity = open("43", "MacBook");
        showTab(activity, 2, R.id.ownReview);
        activity.findViewById(R.id.ownReview).performClick();
        ((EditText) ViewProductSimple.reviewDialog.findViewById(R.id.user_name)).setText("Dora");
        ((EditText) ViewProductSimple.reviewDialog.findViewById(R.id.cmt)).setText("Sturdy case and a bright, sharp screen.");
        // Name and text are filled in, but the rating bar is left untouched.
        ViewProductSimple.reviewDialog.findViewById(R.id.btn_apply).performClick();
        // The refusal comes back asynchronously as a toast. The dialog stays open with its input,
        // and the progress dialog is closed.
        waitUntil(() -> "Warning: Please select a review rating!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ViewProductSimple.reviewDialog.isShowing());
        assertFalse(ViewProductSimple.progressDialog.isShowing());
    }

    @Test
    public void reviewRowOpensItsDetails() throws Exception {
        ViewProductSimple activity = open("43", "MacBook");
        showTab(activity, 2, R.id.reviewLayout);
        ((LinearLayout) activity.findViewById(R.id.reviewLayout)).getChildAt(4).performClick();
        Intent next = nextStarted(activity);
        assertEquals(ReviewDetails.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("id"));
    }
}
