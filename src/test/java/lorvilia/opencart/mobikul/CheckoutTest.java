/*
 * Robolectric tests that take the multi-step Checkout screen through whole orders against a
 * ShopServer started for each test. The helpers follow the customer's path in order: open the
 * checkout from the cart's button, choose guest, register or log in, fill billing, continue
 * through the delivery address, then pick a delivery method and a payment method with the terms
 * box, and finally place the order. click and awaitReply wait until the checkout's progress dialog
 * is no longer showing and then run the looper, because each step's reply arrives asynchronously.
 * Results are checked in the screen's text and in server.data, such as orders, customers,
 * addresses and wallet balances. PayPal and the card gateway are driven by building their
 * activities and handing their results back through receiveResult, and a Geocoder shadow supplies
 * the address for the location test.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopCalls.params;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lorvilia.opencart.mobikul.CCAvenue.WebViewActivity;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /** The payment method the shop offers alone when the wallet pays the whole order. */
    private static final String WALLET_METHOD = "wk_wallet_system_payment";

    private ShopServer server;
    private Context app;
    private ShopCalls shop;
    private Cart cart;
    private Checkout checkout;

    /** The device's geocoder for the location test: it finds the address the test puts here. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * The test sets this before the location fix arrives; its empty default means a lookup
         * finds no address.
         */
        static List<Address> found = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    @Before
    public void startServer() {
        server = ShopServer.start();
        app = RuntimeEnvironment.getApplication();
        shop = new ShopCalls(app);
        Cart.instance = null;
        LoadingDialogHelper.loadingDialog = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- the steps, as the customer takes them ----

    /** From the cart's checkout button to the first step shown. */
    private void openCheckout() throws Exception {
        cart = Robolectric.buildActivity(Cart.class).setup().get();
        waitUntil(() -> cart.findViewById(R.id.main_progress_bar).getVisibility() == View.GONE);
        cart.findViewById(R.id.proceedToCheckout2).performClick();
        // The Checkout is built from the intent the cart's button started, as the real path would.
        checkout = Robolectric.buildActivity(Checkout.class, nextStarted(cart)).setup().get();
        waitUntil(() -> checkout.findViewById(R.id.checkoutContainer).getVisibility() == View.VISIBLE);
        settle();
    }

    /** Lets layout run, so spinners report their choices. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 50 ms looper time with 5 ms real sleeps, so layout passes run and
        // background threads can post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private void awaitReply() throws Exception {
        // progressDialog is null until the first request; the wait ends when there is none or it
        // is no longer showing.
        waitUntil(() -> checkout.progressDialog == null || !checkout.progressDialog.isShowing());
        settle();
    }

    private void click(int id) throws Exception {
        checkout.findViewById(id).performClick();
        awaitReply();
    }

    private void chooseGuest() throws Exception {
        ((RadioButton) checkout.findViewById(R.id.checkout_as_guest)).setChecked(true);
        click(R.id.checkout_method_continue);
    }

    private static void fill(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private void fillGuestBilling() {
        View form = checkout.billingAddressView;
        fill(form, R.id.firstname, "Ann");
        fill(form, R.id.lastname, "Lee");
        fill(form, R.id.email_address, "ann@example.com");
        fill(form, R.id.telephone, "5550100123");
        fill(form, R.id.addBookStreetAddValue, "1 Main Street");
        fill(form, R.id.addBookCityValue, "Springfield");
        fill(form, R.id.addBookZipValue, "45501");
    }

    private LinearLayout section(int id) {
        return (LinearLayout) checkout.findViewById(id);
    }

    /** The section's own Continue: its last button that is not a check box or radio button. */
    private static Button continueOf(ViewGroup section) {
        // Scans from the last child backwards; CheckBox and RadioButton extend Button, so they are
        // skipped as CompoundButton.
        for (int i = section.getChildCount() - 1; i >= 0; i--) {
            View child = section.getChildAt(i);
            if (child instanceof Button && !(child instanceof CompoundButton)) {
                return (Button) child;
            }
        }
        throw new AssertionError("no Continue");
    }

    private static CheckBox termsOf(ViewGroup section) {
        for (int i = 0; i < section.getChildCount(); i++) {
            // The wallet box carries the tag "wallet" and method buttons carry their codes, so the
            // first untagged check box is the terms box.
            if (section.getChildAt(i) instanceof CheckBox && section.getChildAt(i).getTag() == null) {
                return (CheckBox) section.getChildAt(i);
            }
        }
        throw new AssertionError("no terms box");
    }

    private void chooseShippingMethod(String code) throws Exception {
        // Each delivery method's view is tagged with its code, for example "flat.flat".
        section(R.id.shippingMethod).findViewWithTag(code).performClick();
        continueOf(section(R.id.shippingMethod)).performClick();
        awaitReply();
    }

    private void choosePayment(String code) throws Exception {
        LinearLayout payment = section(R.id.paymentInfo);
        payment.findViewWithTag(code).performClick();
        termsOf(payment).setChecked(true);
        continueOf(payment).performClick();
        awaitReply();
    }

    private void reviewAsGuest(String paymentMethod) throws Exception {
        shop.add("43", "1");
        openCheckout();
        chooseGuest();
        fillGuestBilling();
        click(R.id.continueBilling);
        click(R.id.continueShipping);
        chooseShippingMethod("flat.flat");
        choosePayment(paymentMethod);
    }

    private Button placeButton() {
        return (Button) section(R.id.orderPlaceButton).getChildAt(0);
    }

    // ---- what is shown and what the shop holds ----

    private static String texts(View view) {
        // Every TextView, buttons included, contributes its text plus a newline, so a label and
        // its value read as "Total\n$505.00".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String error(View form, int id) {
        // String.valueOf turns a missing error into "null", so a field without an error fails an
        // equality check instead of throwing.
        return String.valueOf(((EditText) form.findViewById(id)).getError());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("customerData", Context.MODE_PRIVATE);
    }

    private JSONArray orders() {
        // The orders key exists only after the first order, so an absent key counts as an empty
        // list.
        JSONArray orders = server.data.optJSONArray("orders");
        return orders == null ? new JSONArray() : orders;
    }

    private JSONObject lastOrder() throws JSONException {
        // The last element is taken as the newest order; with no orders, getJSONObject(-1) throws
        // JSONException.
        return orders().getJSONObject(orders().length() - 1);
    }

    private JSONObject customer(String id) throws JSONException {
        JSONArray customers = server.data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("customer_id").equals(id)) {
                return customers.getJSONObject(i);
            }
        }
        throw new AssertionError("no customer " + id);
    }

    private boolean cartHoldsProducts() throws Exception {
        // The viewCart reply's cart object has a products key only while the cart holds items.
        return shop.call("viewCart", new JSONObject()).getJSONObject("cart").has("products");
    }

    /** The order is placed: the order-placed page opens, checkout and cart close, the cart is empty. */
    private Intent placedOrder() throws Exception {
        // A placed order opens OrderPlaceActivity with the shop's heading, closes both Checkout
        // and Cart, and leaves cartItems at "0" with nothing in the server cart.
        Intent placed = nextStarted(checkout);
        assertEquals(OrderPlaceActivity.class.getName(), placed.getComponent().getClassName());
        assertEquals("Your order has been placed!", placed.getStringExtra("heading"));
        assertTrue(checkout.isFinishing());
        assertTrue(cart.isFinishing());
        assertEquals("0", prefs().getString("cartItems", null));
        assertFalse(cartHoldsProducts());
        return placed;
    }

    // ---- checkout jobs ----

    @Test
    public void guestChecksOutAndPaysCashOnDelivery() throws Exception {
        shop.add("43", "1");
        openCheckout();
        assertEquals("Step 1: Checkout Options", text(checkout.getWindow().getDecorView(), R.id.checkout_method_title));

        chooseGuest();
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.billingInfo).getVisibility());
        fillGuestBilling();
        click(R.id.continueBilling);
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.shippingInfo).getVisibility());
        assertEquals("1 Main Street", text(checkout.shippingAddressView, R.id.addBookStreetAddValue));
        click(R.id.continueShipping);
        chooseShippingMethod("flat.flat");
        choosePayment("cod");

        String review = texts(checkout.findViewById(R.id.orderReviewMethod));
        assertTrue(review, review.contains("MacBook"));
        // $500.00 for the product plus $5.00 flat delivery gives the $505.00 total.
        assertTrue(review, review.contains("Flat Shipping Rate - $5.00"));
        assertTrue(review, review.contains("Cash On Delivery"));
        assertTrue(review, review.contains("Total\n$505.00"));
        assertEquals(app.getString(R.string.confirm_order), placeButton().getText().toString());
        placeButton().performClick();

        Intent placed = placedOrder();
        JSONObject order = lastOrder();
        // A guest order is stored with customer_id "0".
        assertEquals("0", order.getString("customer_id"));
        assertEquals("ann@example.com", order.getString("email"));
        assertEquals("Cash On Delivery", order.getString("payment_method"));
        assertEquals(505.0, order.getDouble("total"), 0.001);

        OrderPlaceActivity page = Robolectric.buildActivity(OrderPlaceActivity.class, placed).setup().get();
        assertEquals("Your order has been placed!", text(page.getWindow().getDecorView(), R.id.orderPlacedHeading));
        assertTrue(text(page.getWindow().getDecorView(), R.id.orderPlacedMessage).startsWith("Your order has been successfully processed!"));
        // Continue shopping opens the application's home activity, which is asked for at runtime.
        page.onClickContinueShopping(null);
        assertEquals(((MobikulApplication) app).getHomeActivityClass().getName(), nextStarted(page).getComponent().getClassName());
    }

    @Test
    public void billingFormShowsWhatIsMissingAndSendsNothing() throws Exception {
        shop.add("43", "1");
        openCheckout();
        chooseGuest();
        // The dialog is captured before the click; being the same object afterwards shows that no
        // request was sent.
        ProgressDialog lastSent = checkout.progressDialog;
        View form = checkout.billingAddressView;
        fill(form, R.id.telephone, "12345");

        checkout.findViewById(R.id.continueBilling).performClick();

        assertSame(lastSent, checkout.progressDialog);
        assertEquals(app.getString(R.string.fname_is_required), error(form, R.id.firstname));
        assertEquals(app.getString(R.string.lname_is_required), error(form, R.id.lastname));
        assertEquals(app.getString(R.string.enter_valid_email), error(form, R.id.email_address));
        // The five-digit number is refused, and every empty required field gets its own error.
        assertEquals(app.getString(R.string.number_error), error(form, R.id.telephone));
        assertEquals(app.getString(R.string.street_address_is_required), error(form, R.id.addBookStreetAddValue));
        assertEquals(app.getString(R.string.city_address_is_required), error(form, R.id.addBookCityValue));
        assertEquals(app.getString(R.string.zip_is_required), error(form, R.id.addBookZipValue));
        assertEquals(View.GONE, checkout.findViewById(R.id.shippingInfo).getVisibility());
    }

    @Test
    public void guestDeliveringToTheBillingAddressGoesStraightToTheDeliveryMethod() throws Exception {
        shop.add("43", "1");
        openCheckout();
        chooseGuest();
        fillGuestBilling();
        // In the guest billing form this box is the "same addresses" choice.
        CheckBox same = (CheckBox) checkout.billingAddressView.findViewById(R.id.tAndC);
        assertEquals(View.VISIBLE, same.getVisibility());
        assertEquals("My delivery and billing addresses are the same.", same.getText().toString());
        same.setChecked(true);

        click(R.id.continueBilling);

        // With the box checked, the delivery address step stays hidden and the delivery methods
        // appear directly.
        assertEquals(View.GONE, checkout.findViewById(R.id.shippingInfo).getVisibility());
        assertNotNull(section(R.id.shippingMethod).findViewWithTag("flat.flat"));
    }

    @Test
    public void newCustomerRegistersAtCheckoutAndFindsTheOrderInMyOrders() throws Exception {
        shop.add("40", "2");
        openCheckout();
        // Continuing without choosing guest leads to the registration form, with password fields
        // and the same-address box.
        click(R.id.checkout_method_continue);
        View form = checkout.billingAddressView;
        assertEquals(View.VISIBLE, form.findViewById(R.id.sameBillingAndDelivery).getVisibility());
        fill(form, R.id.firstname, "Nina");
        fill(form, R.id.lastname, "Rossi");
        fill(form, R.id.email_address, "nina@example.com");
        fill(form, R.id.telephone, "5550100456");
        fill(form, R.id.password, "pass1234");
        fill(form, R.id.confirmation, "pass1234");
        fill(form, R.id.addBookStreetAddValue, "7 Hill Road");
        fill(form, R.id.addBookCityValue, "Dallas");
        fill(form, R.id.addBookZipValue, "75001");
        ((CheckBox) form.findViewById(R.id.tAndC)).setChecked(true);

        click(R.id.continueBilling);
        // Continuing the billing step registers and logs in the new customer, and the new address
        // is preselected for delivery.
        assertTrue(prefs().getBoolean("isLoggedIn", false));
        assertEquals("Nina Rossi", prefs().getString("customerName", null));
        String customerId = prefs().getString("customerId", null);
        assertEquals("nina@example.com", customer(customerId).getString("email"));
        Spinner delivery = (Spinner) checkout.findViewById(R.id.shippingAddress);
        assertTrue(delivery.getSelectedItem().toString().contains("7 Hill Road"));

        click(R.id.continueShipping);
        chooseShippingMethod("pickup.pickup");
        choosePayment("bank_transfer");
        placeButton().performClick();

        placedOrder();
        JSONObject myOrders = shop.call("getOrders", params("page", "1"));
        assertEquals(lastOrder().getString("order_id"), myOrders.getJSONArray("orderData").getJSONObject(0).getString("orderId"));
        // Two units at $101.00 with pickup adding nothing gives $202.00 in the order list.
        assertEquals("$202.00", myOrders.getJSONArray("orderData").getJSONObject(0).getString("total"));
    }

    @Test
    public void returningCustomerLogsInAtCheckoutAndPaysPartlyFromTheWallet() throws Exception {
        shop.add("43", "1");
        openCheckout();
        ((EditText) checkout.findViewById(R.id.username)).setText("john@example.com");
        ((EditText) checkout.findViewById(R.id.password)).setText("secret1");

        click(R.id.login_button);
        assertTrue(prefs().getBoolean("isLoggedIn", false));
        assertEquals("John Doe", prefs().getString("customerName", null));
        Spinner billing = (Spinner) checkout.findViewById(R.id.billingAddress);
        // This customer already has two saved addresses, and the first one shown is the one
        // selected.
        assertEquals(2, billing.getCount());
        assertTrue(billing.getSelectedItem().toString().contains("12 Market Street"));

        click(R.id.continueBilling);
        click(R.id.continueShipping);
        chooseShippingMethod("flat.flat");
        CheckBox wallet = (CheckBox) section(R.id.paymentInfo).findViewWithTag("wallet");
        assertEquals("Use my wallet ($25.00)", wallet.getText().toString());
        // Ticking the wallet box sends a request of its own, so the test waits for its reply
        // before reading the toast.
        wallet.performClick();
        awaitReply();
        assertEquals(app.getString(R.string.wallet_remain_amt_msg), ShadowToast.getTextOfLatestToast());
        choosePayment("cod");

        String review = texts(checkout.findViewById(R.id.orderReviewMethod));
        // The wallet's $25.00 is used up: 500.00 + 5.00 − 25.00 = 480.00, and the balance below
        // ends at 0.
        assertTrue(review, review.contains("Wallet\n$-25.00"));
        assertTrue(review, review.contains("Total\n$480.00"));
        placeButton().performClick();

        placedOrder();
        assertEquals(0.0, customer("1").getDouble("wallet_balance"), 0.001);
        JSONObject myOrders = shop.call("getOrders", params("page", "1"));
        assertEquals(lastOrder().getString("order_id"), myOrders.getJSONArray("orderData").getJSONObject(0).getString("orderId"));
        assertEquals("$480.00", myOrders.getJSONArray("orderData").getJSONObject(0).getString("total"));
    }

    @Test
    public void walletThatCoversTheOrderIsTheOnlyWayToPay() throws Exception {
        // A $1000.00 balance covers the $106.00 order (101.00 + 5.00 delivery), so 1000.00 −
        // 106.00 = 894.00 remains.
        customer("1").put("wallet_balance", 1000.0);
        AccountTestSupport.logIn("john@example.com", "secret1");
        shop.add("40", "1");
        openCheckout();
        click(R.id.continueBilling);
        click(R.id.continueShipping);
        chooseShippingMethod("flat.flat");
        LinearLayout payment = section(R.id.paymentInfo);

        ((CheckBox) payment.findViewWithTag("wallet")).performClick();
        awaitReply();
        // When the wallet pays everything, the wallet method is checked for the customer and cash
        // on delivery is no longer offered.
        assertTrue(((RadioButton) payment.findViewWithTag(WALLET_METHOD)).isChecked());
        assertNull(payment.findViewWithTag("cod"));
        termsOf(payment).setChecked(true);
        continueOf(payment).performClick();
        awaitReply();

        String review = texts(checkout.findViewById(R.id.orderReviewMethod));
        assertTrue(review, review.contains("Wallet\n$-106.00"));
        assertTrue(review, review.contains("Total\n$0.00"));
        assertEquals(app.getString(R.string.confirm_order), placeButton().getText().toString());
        placeButton().performClick();

        placedOrder();
        assertEquals("Wallet", lastOrder().getString("payment_method"));
        assertEquals(894.0, customer("1").getDouble("wallet_balance"), 0.001);
    }

    @Test
    public void methodCheckedInTheWalletListIsTheOneTheOrderIsPaidWith() throws Exception {
        // The wallet method is also added to the normal method list, yet choosing cash on delivery
        // afterwards must still decide how the order is paid.
        server.data.getJSONArray("payment_methods").put(new JSONObject().put("code", WALLET_METHOD).put("title", "Wallet"));
        AccountTestSupport.logIn("john@example.com", "secret1");
        shop.add("43", "1");
        openCheckout();
        click(R.id.continueBilling);
        click(R.id.continueShipping);
        chooseShippingMethod("flat.flat");
        section(R.id.paymentInfo).findViewWithTag("wallet").performClick();
        awaitReply();

        choosePayment("cod");
        placeButton().performClick();

        placedOrder();
        assertEquals("Cash On Delivery", lastOrder().getString("payment_method"));
    }

    @Test
    public void loggedInCustomerBillsToANewAddressThatJoinsTheAddressBook() throws Exception {
        AccountTestSupport.logIn("john@example.com", "secret1");
        shop.add("43", "1");
        openCheckout();
        // A new address form for a logged-in customer starts with the customer's own first name
        // filled in.
        checkout.findViewById(R.id.newAddress).performClick();
        settle();
        View form = checkout.billingAddressView;
        assertEquals("John", text(form, R.id.addBookfirstnameValue));
        fill(form, R.id.addBookStreetAddValue, "9 New Road");
        fill(form, R.id.addBookCityValue, "Austin");
        fill(form, R.id.addBookZipValue, "73301");
        ((Spinner) form.findViewById(R.id.statesSpinner)).setSelection(2);
        settle();

        click(R.id.continueBilling);

        JSONArray addresses = customer("1").getJSONArray("addresses");
        // The new address is appended after the two existing ones, at index 2.
        assertEquals(3, addresses.length());
        assertEquals("9 New Road", addresses.getJSONObject(2).getString("address_1"));
        assertEquals("3669", addresses.getJSONObject(2).getString("zone_id"));
        Spinner delivery = (Spinner) checkout.findViewById(R.id.shippingAddress);
        assertTrue(delivery.getSelectedItem().toString().contains("9 New Road"));
    }

    @Test
    @Config(shadows = CheckoutTest.FixedGeocoder.class)
    public void addressIsFilledFromTheDevicesLocation() throws Exception {
        shop.add("43", "1");
        openCheckout();
        chooseGuest();
        // Location permission and both providers must be on before the fetch button can request a
        // fix.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) checkout.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Address found = new Address(Locale.US);
        found.setAddressLine(0, "21 MG Road");
        found.setAddressLine(1, "Shivaji Nagar");
        found.setLocality("Pune");
        found.setPostalCode("411001");
        found.setAdminArea("Maharashtra");
        found.setCountryName("India");
        FixedGeocoder.found = Collections.singletonList(found);
        View form = checkout.billingAddressView;

        form.findViewById(R.id.fetch_address_button).performClick();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(18.53);
        here.setLongitude(73.85);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated network fix is what makes the form ask the geocoder, which answers with
        // the address set above.
        shadowOf(locations).simulateLocation(LocationManager.NETWORK_PROVIDER, here);
        settle();

        assertEquals("21 MG Road", text(form, R.id.addBookStreetAddValue));
        assertEquals("Shivaji Nagar", text(form, R.id.addBookStreetAddSecondValue));
        assertEquals("Pune", text(form, R.id.addBookCityValue));
        assertEquals("411001", text(form, R.id.addBookZipValue));
        assertEquals("India", ((Spinner) form.findViewById(R.id.countrySpinner)).getSelectedItem().toString());
        assertEquals("Maharashtra", ((Spinner) form.findViewById(R.id.statesSpinner)).getSelectedItem().toString());
        // After filling the form from the location, the fetch button is disabled.
        assertFalse(form.findViewById(R.id.fetch_address_button).isEnabled());
    }

    @Test
    public void deliveryAndPaymentStepsWaitForTheCustomersChoice() throws Exception {
        shop.add("43", "1");
        openCheckout();
        chooseGuest();
        fillGuestBilling();
        click(R.id.continueBilling);
        click(R.id.continueShipping);

        // Continuing without a delivery method shows an alert and moves no further.
        continueOf(section(R.id.shippingMethod)).performClick();
        assertEquals(app.getString(R.string.alert_sipping_method), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        chooseShippingMethod("flat.flat");

        LinearLayout payment = section(R.id.paymentInfo);
        CheckBox terms = termsOf(payment);
        // The terms text holds a ClickableSpan; clicking it shows the shop's terms in a dialog.
        ClickableSpan termsLink = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class)[0];
        termsLink.onClick(terms);
        assertEquals("Orders are shipped within three working days. Unused items can be returned within 14 days.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
        // Without terms the step shows a toast; with terms but no method it shows an alert; in
        // both cases the review stays hidden.
        continueOf(payment).performClick();
        assertEquals(app.getString(R.string.please_select_terms_conditions), ShadowToast.getTextOfLatestToast());
        terms.setChecked(true);
        continueOf(payment).performClick();
        assertEquals(app.getString(R.string.please_specify_payment_method), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, checkout.findViewById(R.id.orderReviewMethod).getVisibility());
    }

    @Test
    public void payPalAnswersUnpaidSoNoOrderIsPlacedAndTheCustomerStaysInCheckout() throws Exception {
        int ordersBefore = orders().length();
        reviewAsGuest("pp_standard");
        assertEquals(app.getString(R.string.pay_with_paypal), placeButton().getText().toString());

        placeButton().performClick();

        // PayPalService is started before the payment screen is opened for a result.
        assertEquals(PayPalService.class.getName(), shadowOf(checkout).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult payment = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
        PayPalPayment asked = payment.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        // The amount goes to PayPal as a two-decimal string, $505.00 in USD.
        assertEquals("505.00", asked.toJSONObject().getString("amount"));
        assertEquals("USD", asked.toJSONObject().getString("currency_code"));
        // Built with create only; this PaymentActivity answers RESULT_CANCELED unless
        // approveNextPayment was called first.
        PaymentActivity payPal = Robolectric.buildActivity(PaymentActivity.class, payment.intent).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payPal).getResultCode());
        shadowOf(checkout).receiveResult(payment.intent, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
        settle();

        assertFalse(checkout.isFinishing());
        // After the cancelled payment the place button is still there, no order is stored and the
        // cart still holds products.
        assertEquals(1, section(R.id.orderPlaceButton).getChildCount());
        assertEquals(ordersBefore, orders().length());
        assertTrue(cartHoldsProducts());
        // Without PayPal's approval the shop does not place the order either.
        assertEquals("1", shop.call("confirmOrder", new JSONObject()).getString("error"));
        assertEquals(ordersBefore, orders().length());
    }

    @Test
    public void approvedPayPalPaymentPlacesTheOrder() throws Exception {
        reviewAsGuest("pp_standard");
        placeButton().performClick();
        ShadowActivity.IntentForResult payment = shadowOf(checkout).getNextStartedActivityForResult();
        // Robolectric keeps the started intents in a list of their own: take PayPal's off it too.
        assertSame(payment.intent, shadowOf(checkout).getNextStartedActivity());

        PaymentActivity.approveNextPayment();
        PaymentActivity payPal = Robolectric.buildActivity(PaymentActivity.class, payment.intent).create().get();
        // After approveNextPayment the payment activity answers RESULT_OK, and handing that back
        // places the order.
        assertEquals(Activity.RESULT_OK, shadowOf(payPal).getResultCode());
        shadowOf(checkout).receiveResult(payment.intent, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());

        placedOrder();
        assertEquals("PayPal", lastOrder().getString("payment_method"));
        assertEquals(505.0, lastOrder().getDouble("total"), 0.001);
    }

    @Test
    public void cardGatewayAnswersUnpaidSoNoOrderIsPlaced() throws Exception {
        int ordersBefore = orders().length();
        reviewAsGuest("ccavenuepay");

        placeButton().performClick();

        ShadowActivity.IntentForResult card = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), card.intent.getComponent().getClassName());
        // The card page is opened with request code 100 and carries the amount and the billing
        // name as extras.
        assertEquals(100, card.requestCode);
        assertEquals("505.00", card.intent.getStringExtra("amount"));
        assertEquals("Ann Lee", card.intent.getStringExtra("billing_name"));
        final WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, card.intent).setup().get();
        final WebView web = (WebView) page.findViewById(R.id.webview);
        // The page loads its payment form through loadDataWithBaseURL, which happens after setup,
        // hence the wait.
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String paymentForm = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The WebView's part: post the payment form to the gateway and follow where its answer leads.
        String answer = post(action(paymentForm), fields(paymentForm));
        assertTrue(answer, answer.contains("Transaction declined"));
        String back = action(answer);
        // The declined answer's form points at the cancel_url the checkout passed in.
        assertEquals(card.intent.getStringExtra("cancel_url"), back);
        // Starting to load the cancel URL makes the page finish with result code 300.
        shadowOf(web).getWebViewClient().onPageStarted(web, back, null);

        assertTrue(page.isFinishing());
        assertEquals(300, shadowOf(page).getResultCode());
        shadowOf(checkout).receiveResult(card.intent, 300, null);
        // Given result 300, the checkout finishes without placing an order and the cart keeps its
        // products.
        waitUntil(checkout::isFinishing);
        assertEquals(ordersBefore, orders().length());
        assertTrue(cartHoldsProducts());
    }

    @Test
    public void forgottenPasswordSendsTheResetMail() throws Exception {
        shop.add("43", "1");
        openCheckout();
        checkout.findViewById(R.id.forgot_password).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        settle();
        EditText email = (EditText) dialog.findViewById(R.id.user_email);

        email.setText("john");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An address without a domain is refused locally and the dialog stays open.
        assertEquals(app.getString(R.string.enter_valid_email), String.valueOf(email.getError()));
        assertTrue(dialog.isShowing());

        email.setText("john@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitReply();
        assertEquals("An email with a confirmation link has been sent your email address.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A valid address gets the shop's confirmation message, and the server stores a reset_code
        // on that customer.
        assertTrue(customer("1").has("reset_code"));
    }

    @Test
    public void wrongPasswordAtCheckoutIsRefused() throws Exception {
        shop.add("43", "1");
        openCheckout();
        EditText user = (EditText) checkout.findViewById(R.id.username);
        EditText password = (EditText) checkout.findViewById(R.id.password);
        user.setText("john");
        password.setText("abc");
        checkout.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.enter_valid_email), String.valueOf(user.getError()));
        assertNotNull(password.getError());
        // Both fields fail local checks, so no request is sent and the progress dialog is never
        // created.
        assertNull(checkout.progressDialog);

        user.setText("john@example.com");
        password.setText("not-his-password");
        click(R.id.login_button);

        assertEquals("Warning: No match for E-Mail Address and/or Password.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs().getBoolean("isLoggedIn", false));
        // A refused login leaves the customer logged out, with the checkout options still shown.
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.checkout_method_views_layout).getVisibility());
    }

    @Test
    public void checkoutWithAnEmptyCartGoesBackToTheCart() throws Exception {
        // Built without any cart items, the Checkout sends the customer to Cart and finishes.
        Checkout empty = Robolectric.buildActivity(Checkout.class).setup().get();

        assertEquals(Cart.class.getName(), nextStarted(empty).getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }

    // ---- the browser's part for the card gateway ----

    private static String unescape(String html) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return html.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String action(String page) {
        // Takes the first action attribute in the page; a page without one fails the test.
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, action.find());
        return unescape(action.group(1));
    }

    private static Map<String, String> fields(String page) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Matches only a name attribute followed by one space and a value attribute; LinkedHashMap
        // keeps the form's order, and a repeated name keeps its last value.
        Matcher field = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (field.find()) {
            fields.put(field.group(1), unescape(field.group(2)));
        }
        return fields;
    }

    private static String post(String url, Map<String, String> fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Fields are joined with "&" after URL-encoding, so a value "a b" is sent as "a+b".
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // A reply with an error status makes getInputStream throw, which fails the test.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
        }
        return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }
}
