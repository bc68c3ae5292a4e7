/*
 * Robolectric tests for the Cart screen against a ShopServer started fresh for each test.
 * ShopCalls fills the server-side cart before the screen opens, and the tests then tap the
 * screen's controls and check rows, the totals block, toasts and preferences. After any change the
 * Cart finishes and starts itself again, so reloaded follows that intent and opens the new Cart
 * for the next checks. Some tests edit server.data directly to set up customers, or read it
 * afterwards to confirm what the server stored.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopCalls.params;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorvilia.opencart.mobikul.marketplace.SellerProfile;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    private ShopServer server;
    private Context app;
    private ShopCalls shop;

    @Before
    public void startServer() {
        server = ShopServer.start();
        app = RuntimeEnvironment.getApplication();
        shop = new ShopCalls(app);
        // Both fields are static and outlive a single test in the same JVM, so they are cleared
        // here to keep a previous test's cart or dialog out of this one.
        Cart.instance = null;
        LoadingDialogHelper.loadingDialog = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The cart screen, as the toolbar's cart opens it, once its items are shown. */
    private Cart openCart(Intent intent) throws Exception {
        final Cart cart = Robolectric.buildActivity(Cart.class, intent).setup().get();
        // Items arrive asynchronously, so rows and totals are read only once the cart's progress
        // bar is GONE.
        waitUntil(() -> cart.findViewById(R.id.main_progress_bar).getVisibility() == View.GONE);
        return cart;
    }

    private Cart openCart() throws Exception {
        return openCart(new Intent(app, Cart.class));
    }

    /** The cart reloads itself after a change: it finishes and starts again. */
    private Cart reloaded(Cart cart) throws Exception {
        // The old Cart must have started a new Cart and be finishing; the new one is built from
        // that same intent so any extras carry over.
        Intent next = nextStarted(cart);
        assertEquals(Cart.class.getName(), next.getComponent().getClassName());
        assertTrue(cart.isFinishing());
        return openCart(next);
    }

    /** Opens the code dialog of a discount row, types the code and applies it. */
    private void enterCode(Cart cart, int row, String code) {
        cart.findViewById(row).performClick();
        // The click on the discount row has just opened the code dialog, so the latest dialog is
        // that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.code_coupon)).setText(code);
        dialog.findViewById(R.id.btn_apply).performClick();
    }

    private static LinearLayout rows(Cart cart) {
        return (LinearLayout) cart.findViewById(R.id.linearLayoutMain);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Cart cart, int id) {
        return text(cart.getWindow().getDecorView(), id);
    }

    private static List<String> totals(Cart cart) {
        // Each child row yields "label value" joined by one space, for example "Sub-Total
        // $601.00".
        LinearLayout totals = (LinearLayout) cart.findViewById(R.id.linearLaoyutCartTotals);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < totals.getChildCount(); i++) {
            lines.add(text(totals.getChildAt(i), R.id.tv1) + " " + text(totals.getChildAt(i), R.id.tv2));
        }
        return lines;
    }

    private JSONObject customer(String id) throws JSONException {
        // Returns the live object from server.data, so put on it changes what the server answers;
        // an unknown id fails the test with AssertionError.
        JSONArray customers = server.data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("customer_id").equals(id)) {
                return customers.getJSONObject(i);
            }
        }
        throw new AssertionError("no customer " + id);
    }

    @Test
    public void cartShowsItsItemsWithPricesAndTotals() throws Exception {
        // Two units at $500.00 plus one at $101.00 give a subtotal of $1101.00; the cartItems
        // preference becomes "3", the count of units, while the list shows 2 rows.
        shop.add("43", "2");
        shop.add("40", "1");

        Cart cart = openCart();

        assertEquals(View.VISIBLE, cart.findViewById(R.id.scroll_view).getVisibility());
        assertEquals(2, rows(cart).getChildCount());
        View macBook = rows(cart).getChildAt(0);
        assertEquals("MacBook", text(macBook, R.id.product_name));
        assertEquals("2", text(macBook, R.id.qty));
        assertEquals("Price: $500.00", text(macBook, R.id.product_price));
        assertEquals("Subtotal: $1000.00", text(macBook, R.id.subTotal));
        assertEquals("iPhone", text(rows(cart).getChildAt(1), R.id.product_name));
        assertEquals(Arrays.asList("Sub-Total $1101.00", "Total $1101.00"), totals(cart));
        assertEquals("Total Amount : $1101.00", text(cart, R.id.totalAmountOnTop));
        assertEquals("Items (2)", text(cart, R.id.itemsOnTop));
        assertEquals("3", app.getSharedPreferences("customerData", 0).getString("cartItems", null));
    }

    @Test
    public void changedQuantitiesAreSavedWithUpdate() throws Exception {
        shop.add("43", "1");
        Cart cart = openCart();
        View row = rows(cart).getChildAt(0);

        // From a quantity of 1, subtracting leaves it at 1; two adds then show 3, and only the
        // update button sends that to the server.
        row.findViewById(R.id.sub_qty).performClick();
        assertEquals("1", text(row, R.id.qty));
        row.findViewById(R.id.add_qty).performClick();
        row.findViewById(R.id.add_qty).performClick();
        assertEquals("3", text(row, R.id.qty));
        cart.findViewById(R.id.updateCartBtn).performClick();

        Cart again = reloaded(cart);
        assertEquals("3", text(rows(again).getChildAt(0), R.id.qty));
        // The reloaded row shows 3 × $500.00 = $1500.00, which proves the server kept the new
        // quantity.
        assertEquals("Subtotal: $1500.00", text(rows(again).getChildAt(0), R.id.subTotal));
    }

    @Test
    public void removingAnItemAsksFirstAndTakesItOut() throws Exception {
        shop.add("43", "1");
        shop.add("40", "1");
        Cart cart = openCart();

        rows(cart).getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.are_you_sure), shadowOf(ask).getMessage().toString());
        // Removal happens only through the positive button of the are-you-sure dialog.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Cart again = reloaded(cart);
        assertEquals(1, rows(again).getChildCount());
        assertEquals("iPhone", text(rows(again).getChildAt(0), R.id.product_name));
    }

    @Test
    public void emptyingTheCartLeavesTheEmptyCartPage() throws Exception {
        shop.add("43", "1");
        shop.add("40", "2");
        Cart cart = openCart();

        // Here the cart is emptied without any confirmation dialog being answered.
        cart.findViewById(R.id.emptyCardBtn).performClick();

        Cart again = reloaded(cart);
        assertEquals(View.VISIBLE, again.findViewById(R.id.svHeader).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.scroll_view).getVisibility());
        assertEquals(app.getString(R.string.empty_cart), text(again, R.id.emptyCart));
        // With nothing left, the header view is shown instead of the item list and the cartItems
        // preference drops to "0".
        assertEquals("0", app.getSharedPreferences("customerData", 0).getString("cartItems", null));
    }

    @Test
    public void couponIsAppliedShownAndRemoved() throws Exception {
        shop.add("43", "1");
        shop.add("40", "1");
        Cart cart = openCart();

        enterCode(cart, R.id.couponText, "SAVE10");
        Cart withCoupon = reloaded(cart);
        assertEquals("Success: Your coupon discount has been applied!", ShadowToast.getTextOfLatestToast());
        assertEquals("SAVE10", text(withCoupon, R.id.ApplyCouponText));
        assertEquals(View.VISIBLE, withCoupon.findViewById(R.id.deleteCoupon).getVisibility());
        // The coupon takes 10% here: 601.00 × 0.10 = 60.10 off, and 601.00 − 60.10 = 540.90.
        assertEquals(Arrays.asList("Sub-Total $601.00", "Coupon (SAVE10) $-60.10", "Total $540.90"), totals(withCoupon));

        withCoupon.findViewById(R.id.deleteCoupon).performClick();
        Cart without = reloaded(withCoupon);
        assertEquals(View.GONE, without.findViewById(R.id.deleteCoupon).getVisibility());
        assertEquals(Arrays.asList("Sub-Total $601.00", "Total $601.00"), totals(without));
    }

    @Test
    public void wrongCouponCodeIsRefusedAndTheCartStays() throws Exception {
        shop.add("43", "1");
        final Cart cart = openCart();

        enterCode(cart, R.id.couponText, "NOPE");

        // A refused code gives only a toast that arrives with the async reply; the cart does not
        // restart and its totals are unchanged.
        waitUntil(() -> "Warning: Coupon is either invalid, expired or reached its usage limit!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cart.isFinishing());
        assertEquals(Arrays.asList("Sub-Total $500.00", "Total $500.00"), totals(cart));
    }

    @Test
    public void giftVoucherIsAppliedAndRemoved() throws Exception {
        shop.add("40", "1");
        Cart cart = openCart();

        enterCode(cart, R.id.voucherText, "GIFT25");
        Cart withVoucher = reloaded(cart);
        assertEquals("GIFT25", text(withVoucher, R.id.ApplyVoucherText));
        // The voucher takes a fixed $25.00: 101.00 − 25.00 = 76.00.
        assertEquals(Arrays.asList("Sub-Total $101.00", "Gift Certificate (GIFT25) $-25.00", "Total $76.00"), totals(withVoucher));

        withVoucher.findViewById(R.id.deleteVoucher).performClick();
        Cart without = reloaded(withVoucher);
        assertEquals(Arrays.asList("Sub-Total $101.00", "Total $101.00"), totals(without));
    }

    @Test
    public void rewardPointsAreUsedUpToWhatTheCustomerHasAndRemoved() throws Exception {
        // The points are set in server.data before logging in, so the cart reports 200 available.
        customer("1").put("reward_points", 200);
        AccountTestSupport.logIn("john@example.com", "secret1");
        shop.add("43", "1");
        final Cart cart = openCart();
        assertEquals("Use Reward Points (Available 200)", text(cart, R.id.rewardText));

        // Asking for 500 of 200 points is refused with a toast and no reload; asking for 50 is
        // accepted.
        enterCode(cart, R.id.rewardText, "500");
        waitUntil(() -> "Warning: You don't have 500 reward points!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cart.isFinishing());

        enterCode(cart, R.id.rewardText, "50");
        Cart withPoints = reloaded(cart);
        assertEquals(app.getString(R.string.applied_rewards) + "50", text(withPoints, R.id.ApplyRewardText));
        // Each point is worth $1.00 here: 500.00 − 50 = 450.00.
        assertEquals(Arrays.asList("Sub-Total $500.00", "Reward Points (50) $-50.00", "Total $450.00"), totals(withPoints));

        withPoints.findViewById(R.id.deleteReward).performClick();
        Cart without = reloaded(withPoints);
        assertEquals(Arrays.asList("Sub-Total $500.00", "Total $500.00"), totals(without));
    }

    @Test
    public void itemMovedToTheWishlistLeavesTheCart() throws Exception {
        AccountTestSupport.logIn("john@example.com", "secret1");
        shop.add("43", "1");
        shop.add("40", "1");
        Cart cart = openCart();

        rows(cart).getChildAt(0).findViewById(R.id.moveTOWishList).performClick();
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ques_move_to_wishlist), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // ProgressDialog is a subclass of AlertDialog, so the wait must skip it as well as the
        // question to reach the success dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success: You have added MacBook to your wish list!", shadowOf(done).getMessage().toString());
        // Dismissing the success dialog with its negative button is what makes the cart reload
        // without the moved item.
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Cart again = reloaded(cart);
        assertEquals(1, rows(again).getChildCount());
        assertEquals("iPhone", text(rows(again).getChildAt(0), R.id.product_name));
        // The wishlist stores product ids as strings, hence the quoted "43" in the JSON text.
        assertTrue(customer("1").getJSONArray("wishlist").toString().contains("\"43\""));
    }

    @Test
    public void movingToTheWishlistLoggedOutAsksToLogInOnlyAfterYes() throws Exception {
        shop.add("43", "1");
        Cart cart = openCart();
        View move = rows(cart).getChildAt(0).findViewById(R.id.moveTOWishList);

        move.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Answering no must open nothing further, so the latest dialog is still the question
        // itself.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A dialog button's listener runs from a message on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

        move.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Html.fromHtml(app.getString(R.string.wishlist_msg)).toString(), shadowOf(prompt).getMessage().toString());
        // For a logged-out customer, the prompt's negative button is the one that opens
        // LoginActivity.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(cart).getComponent().getClassName());
    }

    @Test
    public void checkoutButtonOpensTheCheckout() throws Exception {
        shop.add("43", "1");
        Cart cart = openCart();

        cart.findViewById(R.id.proceedToCheckout2).performClick();

        assertEquals(Checkout.class.getName(), nextStarted(cart).getComponent().getClassName());
        // The checkout button leaves Cart.instance pointing to this cart.
        assertSame(cart, Cart.instance);
    }

    @Test
    public void itemsNotInStockBlockTheCheckout() throws Exception {
        // Eleven units of product 43 exceed what is in stock, so the row name gains "***", an
        // error line appears and both checkout buttons are disabled.
        shop.add("43", "11");
        Cart cart = openCart();

        assertEquals("Products marked with *** are not available in the desired quantity or not in stock!", text(cart, R.id.outOfStockError));
        assertTrue(text(rows(cart).getChildAt(0), R.id.product_name).endsWith("***"));
        assertFalse(cart.findViewById(R.id.proceedToCheckout1).isEnabled());
        assertFalse(cart.findViewById(R.id.proceedToCheckout2).isEnabled());

        // The shop itself sends a checkout for this cart back to the cart.
        Checkout checkout = Robolectric.buildActivity(Checkout.class).setup().get();
        // A Checkout opened for this cart sends the customer back to Cart and finishes itself.
        assertEquals(Cart.class.getName(), nextStarted(checkout).getComponent().getClassName());
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void sellersNameOpensTheSellersProfile() throws Exception {
        shop.add("46", "1");
        Cart cart = openCart();
        TextView seller = (TextView) rows(cart).getChildAt(0).findViewById(R.id.sellerStringTV);
        assertEquals(View.VISIBLE, seller.getVisibility());
        // Only products with a seller show this line, as the "by" label followed by the seller's
        // name.
        assertEquals(app.getString(R.string.by) + ": Sara Seller", seller.getText().toString());

        seller.performClick();

        Intent profile = nextStarted(cart);
        assertEquals(SellerProfile.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the seller's id as the string extra "id".
        assertEquals("2", profile.getStringExtra("id"));
    }

    @Test
    public void walletTopUpOpensTheWallet() throws Exception {
        AccountTestSupport.logIn("john@example.com", "secret1");
        // A wallet top-up added through addMoney shows as a cart row of its own.
        shop.call("addMoney", params("amount", "50"));
        Cart cart = openCart();
        View row = rows(cart).getChildAt(0);
        assertEquals("Wallet", text(row, R.id.product_name));
        // The top-up row has no move-to-wishlist control, and tapping its name opens Wallet
        // instead of a product page.
        assertEquals(View.GONE, row.findViewById(R.id.moveTOWishList).getVisibility());

        row.findViewById(R.id.product_name).performClick();

        assertEquals(Wallet.class.getName(), nextStarted(cart).getComponent().getClassName());
    }
}
