/*
 * Stand-in shop server: the cart (view, quantities, removal, emptying; coupon, gift voucher and
 * reward points, applied and removed), the checkout steps the app sends as "checkout" functions,
 * the wallet, placing the order (confirmOrder makes an order in data.orders from the cart) and the
 * forgotten password; and the card gateway's pages (RSA key and transaction), which answer unpaid.
 * Settings and discounts come from data.checkout_settings, coupons, vouchers, shipping_methods,
 * payment_methods, paypal and ccavenue.
 */
package shopstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.crypto.Cipher;

final class Checkouts {

    /** The payment method offered when the wallet pays the whole order. */
    static final String WALLET_METHOD = "wk_wallet_system_payment";
    static final String[] ADDRESS_KEYS = {"firstname", "lastname", "company", "address_1", "address_2", "city", "postcode", "country_id", "zone_id"};
    private static final Map<ShopServer, Desk> DESKS = new WeakHashMap<>();

    private Checkouts() {
    }

    /** One visitor's way through the checkout. */
    static final class Progress {
        /** The guest's e-mail, telephone, fax and names; null unless checking out as a guest. */
        JSONObject guest;
        JSONObject paymentAddress;
        JSONObject shippingAddress;
        /** The chosen shipping quote {code, title, cost}. */
        JSONObject shippingQuote;
        String paymentMethod;
        String comment = "";
        boolean wallet;
        /** Handed out by the confirm step; the order gets it when confirmOrder places it. */
        String orderId;
    }

    /** A server's checkout desk: each visitor's progress, the last order id handed out, the card gateway's key and ledger. */
    static final class Desk {
        final Map<ShopServer.Session, Progress> progress = new HashMap<>();
        int lastOrderId;
        KeyPair gatewayKeys;
        /** The gateway's transactions: order id to "Success" or "Failure". */
        final Map<String, String> gatewayLedger = new HashMap<>();
    }

    static synchronized Desk desk(ShopServer server) {
        Desk desk = DESKS.get(server);
        if (desk == null) {
            desk = new Desk();
            DESKS.put(server, desk);
        }
        return desk;
    }

    static void register(final ShopServer server) {
        server.route("viewCart", (session, form) -> viewCart(server, session));
        server.route("updateCart", (session, form) -> updateCart(session, form.get("quantity")));
        server.route("removeFromCart", (session, form) -> removeFromCart(session, form.get("key")));
        server.route("emptyCart", (session, form) -> {
            session.cart = new JSONArray();
            session.applied = new JSONObject();
            return done("Success: You have emptied your shopping cart!");
        });
        server.route("applyCoupon", (session, form) -> applyCoupon(server, session, form.get("coupon")));
        server.route("removeCoupon", (session, form) -> removeDiscount(session, "coupon", "Success: Your coupon discount has been removed!"));
        server.route("applyVoucher", (session, form) -> applyVoucher(server, session, form.get("voucher")));
        server.route("removeVoucher", (session, form) -> removeDiscount(session, "voucher", "Success: Your gift certificate has been removed!"));
        server.route("applyPoints", (session, form) -> applyPoints(server, session, form.get("reward")));
        server.route("removePoints", (session, form) -> removeDiscount(session, "reward", "Success: Your reward points discount has been removed!"));
        server.route("checkout", (session, form) -> checkout(server, session, form));
        server.route("useWallet", (session, form) -> useWallet(server, session, "true".equals(form.get("isWallet"))));
        server.route("confirmOrder", (session, form) -> confirmOrder(server, session, form));
        server.route("forgotPassword", (session, form) -> forgotPassword(server, form.get("email")));
    }

    // ---- replies ----

    /** A success as the cart reads it: "message" present. */
    static JSONObject done(String message) throws JSONException {
        return new JSONObject().put("error", "0").put("message", message);
    }

    /** A refusal as the cart reads it: the text under "error" and no "message". */
    static JSONObject refuse(String text) throws JSONException {
        return new JSONObject().put("error", text);
    }

    static JSONObject failed(String message) throws JSONException {
        return new JSONObject().put("error", "1").put("message", message);
    }

    static JSONObject settings(ShopServer server) {
        JSONObject settings = server.data.optJSONObject("checkout_settings");
        return settings == null ? new JSONObject() : settings;
    }

    // ---- the cart ----

    /** The product of a cart line, or null for a line that is not a catalogue product (the wallet top-up). */
    static JSONObject product(ShopServer server, JSONObject line) throws JSONException {
        return Catalog.product(server.data, line.getString("product_id"));
    }

    static JSONObject extras(ShopServer server, String productId) {
        JSONObject all = server.data.optJSONObject("product_extras");
        JSONObject extras = all == null ? null : all.optJSONObject(productId);
        return extras == null ? new JSONObject() : extras;
    }

    /** The line's options as the cart shows them, [{name, value, price}], price being what the choice adds. */
    static JSONArray options(ShopServer server, JSONObject line) throws JSONException {
        JSONArray shown = new JSONArray();
        JSONObject chosen = line.optJSONObject("option");
        if (chosen == null) {
            return shown;
        }
        JSONArray given = ShopServer.array(extras(server, line.getString("product_id")), "options");
        for (Iterator<String> keys = chosen.keys(); keys.hasNext(); ) {
            String optionId = keys.next();
            JSONObject option = null;
            for (int i = 0; i < given.length(); i++) {
                if (given.getJSONObject(i).getString("product_option_id").equals(optionId)) {
                    option = given.getJSONObject(i);
                }
            }
            Object value = chosen.get(optionId);
            JSONArray ids = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(String.valueOf(value));
            for (int j = 0; j < ids.length(); j++) {
                String text = ids.getString(j);
                double price = 0;
                JSONArray values = option == null ? new JSONArray() : ShopServer.array(option, "product_option_value");
                for (int k = 0; k < values.length(); k++) {
                    JSONObject choice = values.getJSONObject(k);
                    if (choice.getString("product_option_value_id").equals(text)) {
                        text = choice.getString("name");
                        price = ("-".equals(choice.optString("price_prefix", "+")) ? -1 : 1) * choice.optDouble("price", 0);
                    }
                }
                shown.put(new JSONObject().put("name", option == null ? optionId : option.getString("name")).put("value", text).put("price", price));
            }
        }
        return shown;
    }

    /** One item's price: the special price if there is one, plus what its options add; the wallet top-up has its own. */
    static double unitPrice(ShopServer server, JSONObject line) throws JSONException {
        JSONObject product = product(server, line);
        if (product == null) {
            return line.optDouble("price", 0);
        }
        double price = "false".equals(product.optString("special", "false")) ? product.getDouble("price") : product.getDouble("special");
        JSONArray options = options(server, line);
        for (int i = 0; i < options.length(); i++) {
            price += options.getJSONObject(i).getDouble("price");
        }
        return price;
    }

    static double subTotal(ShopServer server, ShopServer.Session session) throws JSONException {
        double sum = 0;
        for (int i = 0; i < session.cart.length(); i++) {
            JSONObject line = session.cart.getJSONObject(i);
            sum += unitPrice(server, line) * line.optInt("quantity", 1);
        }
        return sum;
    }

    static boolean inStock(ShopServer server, JSONObject line) throws JSONException {
        JSONObject product = product(server, line);
        return product == null || product.optInt("quantity", 0) >= line.optInt("quantity", 1);
    }

    /** Whether the cart may go to the checkout: everything in stock, or the shop sells what it has not got. */
    static boolean mayCheckout(ShopServer server, ShopServer.Session session) throws JSONException {
        for (int i = 0; i < session.cart.length(); i++) {
            if (!inStock(server, session.cart.getJSONObject(i))) {
                return settings(server).optBoolean("stock_checkout", false);
            }
        }
        return true;
    }

    /** Whether anything in the cart is shipped; the wallet top-up is not. */
    static boolean shippingRequired(ShopServer server, ShopServer.Session session) throws JSONException {
        for (int i = 0; i < session.cart.length(); i++) {
            JSONObject product = product(server, session.cart.getJSONObject(i));
            if (product != null && product.optBoolean("shipping", true)) {
                return true;
            }
        }
        return false;
    }

    static JSONObject viewCart(ShopServer server, ShopServer.Session session) throws JSONException {
        JSONObject cart = new JSONObject();
        JSONObject reply = new JSONObject().put("error", "0").put("cart", cart);
        reply.put("coupon", new JSONObject().put("coupon", session.applied.optString("coupon")).put("entry_coupon", "Enter your coupon here"));
        reply.put("voucher", new JSONObject().put("voucher", session.applied.optString("voucher")).put("entry_voucher", "Enter your gift certificate code here"));
        JSONObject reward = new JSONObject();
        int points = session.customer == null ? 0 : session.customer.optInt("reward_points", 0);
        if (points > 0) {
            reward.put("reward", session.applied.optString("reward"))
                    .put("heading_title", "Use Reward Points (Available " + points + ")")
                    .put("entry_reward", "Points to use (Max " + Math.min(points, maxPoints(server, session)) + ")");
        }
        reply.put("reward", reward);
        if (session.cart.length() == 0) {
            return reply;
        }
        JSONArray products = new JSONArray();
        boolean allInStock = true;
        double weight = 0;
        for (int i = 0; i < session.cart.length(); i++) {
            JSONObject line = session.cart.getJSONObject(i);
            JSONObject product = product(server, line);
            int quantity = line.optInt("quantity", 1);
            boolean stock = inStock(server, line);
            allInStock &= stock;
            double price = unitPrice(server, line);
            JSONObject item = new JSONObject()
                    .put("key", line.getString("key"))
                    .put("product_id", line.getString("product_id"))
                    .put("name", product == null ? line.optString("name") : product.getString("name"))
                    .put("thumb", product == null ? "" : product.getString("image"))
                    .put("option", options(server, line))
                    .put("quantity", String.valueOf(quantity))
                    .put("stock", stock)
                    .put("reward", "")
                    .put("price", Catalog.price(server, session, price))
                    .put("total", Catalog.price(server, session, price * quantity));
            if (product != null) {
                weight += quantity * parseAmount(extras(server, product.getString("product_id")).optString("weight", "0"));
                JSONObject seller = Sellers.seller(server.data, Sellers.sellerIdOf(server.data, product.getString("product_id")));
                if (seller != null) {
                    // profileUrl is the seller's id, which the seller's profile page asks for.
                    item.put("shopTitle", seller.getString("firstname") + " " + seller.getString("lastname"))
                            .put("profileUrl", seller.getString("seller_id"));
                }
            }
            products.put(item);
        }
        cart.put("weight", String.format(Locale.US, "%.2fkg", weight))
                .put("products", products)
                .put("total_products", String.valueOf(Catalog.cartCount(session)))
                .put("error_warning", allInStock ? "" : "Products marked with *** are not available in the desired quantity or not in stock!")
                .put("checkout", mayCheckout(server, session) ? "1" : "0")
                .put("totals", totals(server, session, null).lines);
        return reply;
    }

    static double parseAmount(String text) {
        try {
            return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Sets the quantities the app sends ({"<cart key>": "<quantity>"}); a quantity below 1 takes the line out. */
    static JSONObject updateCart(ShopServer.Session session, String quantities) throws JSONException {
        JSONObject wanted;
        try {
            wanted = new JSONObject(quantities);
        } catch (JSONException | NullPointerException e) {
            return failed("Warning: No quantities were sent!");
        }
        for (int i = session.cart.length() - 1; i >= 0; i--) {
            JSONObject line = session.cart.getJSONObject(i);
            if (wanted.has(line.getString("key"))) {
                int quantity = wanted.optInt(line.getString("key"), 0);
                if (quantity > 0) {
                    line.put("quantity", quantity);
                } else {
                    session.cart.remove(i);
                }
            }
        }
        if (session.cart.length() == 0) {
            session.applied = new JSONObject();
        }
        return done("Success: You have modified your shopping cart!");
    }

    static JSONObject removeFromCart(ShopServer.Session session, String key) throws JSONException {
        for (int i = 0; i < session.cart.length(); i++) {
            if (session.cart.getJSONObject(i).getString("key").equals(key)) {
                session.cart.remove(i);
                if (session.cart.length() == 0) {
                    session.applied = new JSONObject();
                }
                return done("Success: You have modified your shopping cart!");
            }
        }
        return failed("Warning: This item is not in your shopping cart!");
    }

    // ---- coupon, voucher, reward points ----

    /** The coupon with this code that the sub-total qualifies for, or null. */
    static JSONObject coupon(ShopServer server, String code, double subTotal) throws JSONException {
        JSONArray coupons = ShopServer.array(server.data, "coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            if (coupon.getString("code").equalsIgnoreCase(code == null ? "" : code.trim()) && subTotal >= coupon.optDouble("total", 0)) {
                return coupon;
            }
        }
        return null;
    }

    /** The gift voucher with this code that still holds money, or null. */
    static JSONObject voucher(ShopServer server, String code) throws JSONException {
        JSONArray vouchers = ShopServer.array(server.data, "vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject voucher = vouchers.getJSONObject(i);
            if (voucher.getString("code").equalsIgnoreCase(code == null ? "" : code.trim()) && voucher.getDouble("amount") > 0) {
                return voucher;
            }
        }
        return null;
    }

    /** The most points the cart can take: as many as the sub-total is worth. */
    static int maxPoints(ShopServer server, ShopServer.Session session) throws JSONException {
        return (int) Math.floor(subTotal(server, session) / settings(server).optDouble("reward_point_value", 1));
    }

    static JSONObject applyCoupon(ShopServer server, ShopServer.Session session, String code) throws JSONException {
        if (code == null || code.trim().isEmpty()) {
            return refuse("Warning: Please enter a coupon code!");
        }
        JSONObject coupon = coupon(server, code, subTotal(server, session));
        if (coupon == null) {
            return refuse("Warning: Coupon is either invalid, expired or reached its usage limit!");
        }
        session.applied.put("coupon", coupon.getString("code"));
        return done("Success: Your coupon discount has been applied!");
    }

    static JSONObject applyVoucher(ShopServer server, ShopServer.Session session, String code) throws JSONException {
        JSONObject voucher = voucher(server, code);
        if (voucher == null) {
            return refuse("Warning: Gift Certificate is either invalid or the balance has been used up!");
        }
        session.applied.put("voucher", voucher.getString("code"));
        return done("Success: Your gift certificate discount has been applied!");
    }

    static JSONObject applyPoints(ShopServer server, ShopServer.Session session, String reward) throws JSONException {
        if (session.customer == null) {
            return refuse("Warning: Please log in to use your reward points!");
        }
        int points;
        try {
            points = Integer.parseInt(reward == null ? "" : reward.trim());
        } catch (NumberFormatException e) {
            points = 0;
        }
        if (points <= 0) {
            return refuse("Warning: Please enter the amount of reward points to use!");
        }
        if (points > session.customer.optInt("reward_points", 0)) {
            return refuse("Warning: You don't have " + points + " reward points!");
        }
        int max = maxPoints(server, session);
        if (points > max) {
            return refuse("Warning: The maximum number of points that can be applied is " + max + "!");
        }
        session.applied.put("reward", String.valueOf(points));
        return done("Success: Your reward points discount has been applied!");
    }

    static JSONObject removeDiscount(ShopServer.Session session, String key, String message) throws JSONException {
        if (!session.applied.has(key)) {
            return refuse("Warning: Nothing of this kind is applied to your cart!");
        }
        session.applied.remove(key);
        return done(message);
    }

    // ---- totals ----

    /** The order's totals as the app shows them ({title, text}), their values ({code, title, value}) and what was taken off. */
    static final class Totals {
        final JSONArray lines = new JSONArray();
        final JSONArray values = new JSONArray();
        double total;
        int points;
        double voucher;
        double wallet;

        void add(ShopServer server, ShopServer.Session session, String code, String title, double value) throws JSONException {
            value = Math.round(value * 100) / 100.0;
            lines.put(new JSONObject().put("title", title).put("text", Catalog.price(server, session, value)));
            values.put(new JSONObject().put("code", code).put("title", title).put("value", value));
        }
    }

    static Totals totals(ShopServer server, ShopServer.Session session, Progress progress) throws JSONException {
        return totals(server, session, progress, progress != null && progress.wallet);
    }

    /** Sub-total, reward points, coupon, shipping (once chosen), gift voucher, wallet (when used), total. */
    static Totals totals(ShopServer server, ShopServer.Session session, Progress progress, boolean withWallet) throws JSONException {
        Totals totals = new Totals();
        double subTotal = subTotal(server, session);
        double total = subTotal;
        totals.add(server, session, "sub_total", "Sub-Total", subTotal);
        int points = session.customer == null ? 0 : session.applied.optInt("reward", 0);
        if (points > 0) {
            double off = Math.min(points * settings(server).optDouble("reward_point_value", 1), total);
            totals.points = points;
            total -= off;
            totals.add(server, session, "reward", "Reward Points (" + points + ")", -off);
        }
        JSONObject coupon = coupon(server, session.applied.optString("coupon"), subTotal);
        if (coupon != null) {
            double off = "P".equals(coupon.optString("type")) ? subTotal * coupon.getDouble("discount") / 100 : coupon.getDouble("discount");
            off = Math.min(off, total);
            total -= off;
            totals.add(server, session, "coupon", "Coupon (" + coupon.getString("code") + ")", -off);
        }
        if (progress != null && progress.shippingQuote != null && shippingRequired(server, session)) {
            total += progress.shippingQuote.getDouble("cost");
            totals.add(server, session, "shipping", progress.shippingQuote.getString("title"), progress.shippingQuote.getDouble("cost"));
        }
        JSONObject voucher = voucher(server, session.applied.optString("voucher"));
        if (voucher != null) {
            totals.voucher = Math.min(voucher.getDouble("amount"), total);
            total -= totals.voucher;
            totals.add(server, session, "voucher", "Gift Certificate (" + voucher.getString("code") + ")", -totals.voucher);
        }
        if (withWallet && session.customer != null) {
            totals.wallet = Math.min(session.customer.optDouble("wallet_balance", 0), total);
            if (totals.wallet > 0) {
                total -= totals.wallet;
                totals.add(server, session, "wallet", "Wallet", -totals.wallet);
            }
        }
        totals.total = Math.round(total * 100) / 100.0;
        totals.add(server, session, "total", "Total", totals.total);
        return totals;
    }

    /** An amount in the session's currency as a plain number, as the payment services take it. */
    static String amount(ShopServer server, ShopServer.Session session, double value) throws JSONException {
        double rate = 1;
        JSONArray currencies = server.data.getJSONArray("currencies");
        for (int i = 0; i < currencies.length(); i++) {
            if (currencies.getJSONObject(i).getString("code").equals(session.currency)) {
                rate = currencies.getJSONObject(i).getDouble("rate");
            }
        }
        return String.format(Locale.US, "%.2f", value * rate);
    }

    // ---- countries and addresses ----

    /** The countries as the address forms read them: [{name, country_id, zone: [{name, zone_id}]}]. */
    static JSONArray countryData(ShopServer server) throws JSONException {
        JSONArray countryData = new JSONArray();
        JSONArray countries = ShopServer.array(server.data, "countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.getJSONObject(i);
            JSONArray zones = new JSONArray();
            for (int j = 0; j < ShopServer.array(country, "zones").length(); j++) {
                JSONObject zone = country.getJSONArray("zones").getJSONObject(j);
                zones.put(new JSONObject().put("name", zone.getString("name")).put("zone_id", zone.getString("zone_id")));
            }
            countryData.put(new JSONObject().put("name", country.getString("name")).put("country_id", country.getString("country_id")).put("zone", zones));
        }
        return countryData;
    }

    /** What is wrong with a posted address, or null. */
    static String addressProblem(ShopServer server, Map<String, String> form) throws JSONException {
        if (!length(form.get("firstname"), 1, 32)) {
            return "First Name must be between 1 and 32 characters!";
        }
        if (!length(form.get("lastname"), 1, 32)) {
            return "Last Name must be between 1 and 32 characters!";
        }
        if (!length(form.get("address_1"), 3, 128)) {
            return "Address 1 must be between 3 and 128 characters!";
        }
        if (!length(form.get("city"), 2, 128)) {
            return "City must be between 2 and 128 characters!";
        }
        if (!length(form.get("postcode"), 2, 10)) {
            return "Postcode must be between 2 and 10 characters!";
        }
        JSONObject country = Customers.country(server.data, form.get("country_id"));
        if (country == null) {
            return "Please select a country!";
        }
        if (ShopServer.array(country, "zones").length() > 0 && Customers.zone(country, form.get("zone_id")) == null) {
            return "Please select a region / state!";
        }
        return null;
    }

    /** What is wrong with a guest's or new customer's e-mail and telephone, or null. */
    static String contactProblem(Map<String, String> form) {
        String email = form.get("email");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "E-Mail Address does not appear to be valid!";
        }
        if (!length(form.get("telephone"), 3, 32)) {
            return "Telephone must be between 3 and 32 characters!";
        }
        return null;
    }

    static boolean length(String value, int min, int max) {
        return value != null && value.trim().length() >= min && value.trim().length() <= max;
    }

    static JSONObject address(Map<String, String> form) throws JSONException {
        JSONObject address = new JSONObject();
        for (String key : ADDRESS_KEYS) {
            address.put(key, form.get(key) == null ? "" : form.get(key).trim());
        }
        return address;
    }

    /** One line for the address spinners: "Ann Lee, 1 Main St, Springfield, Ohio, United States". */
    static String formatted(ShopServer server, JSONObject address) throws JSONException {
        StringBuilder text = new StringBuilder(address.optString("firstname") + " " + address.optString("lastname"));
        JSONObject country = Customers.country(server.data, address.optString("country_id"));
        JSONObject zone = country == null || !country.has("zones") ? null : Customers.zone(country, address.optString("zone_id"));
        for (String part : new String[]{address.optString("company"), address.optString("address_1"), address.optString("address_2"),
                address.optString("city"), zone == null ? "" : zone.getString("name"), country == null ? "" : country.getString("name")}) {
            if (!part.isEmpty()) {
                text.append(", ").append(part);
            }
        }
        return text.toString();
    }

    static JSONArray addressList(ShopServer server, JSONObject customer) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray addresses = ShopServer.array(customer, "addresses");
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject address = addresses.getJSONObject(i);
            list.put(new JSONObject().put("address_id", address.getString("address_id")).put("formatted", formatted(server, address)));
        }
        return list;
    }

    static JSONObject ownAddress(JSONObject customer, String addressId) throws JSONException {
        JSONArray addresses = ShopServer.array(customer, "addresses");
        for (int i = 0; i < addresses.length(); i++) {
            if (addresses.getJSONObject(i).getString("address_id").equals(addressId)) {
                return addresses.getJSONObject(i);
            }
        }
        return null;
    }

    /** Adds a checked address to the customer's address book and returns it with its new id. */
    static JSONObject addAddress(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        JSONObject reply = Customers.saveAddress(server, session, form, null);
        if (!"0".equals(reply.getString("error"))) {
            return null;
        }
        JSONArray addresses = session.customer.getJSONArray("addresses");
        return addresses.getJSONObject(addresses.length() - 1);
    }

    // ---- the checkout steps ----

    /** What every checkout reply carries: the section titles, who is logged in ("null" for nobody), the cart count. */
    static JSONObject step(ShopServer.Session session) throws JSONException {
        return new JSONObject()
                .put("text_checkout_option", "Step 1: Checkout Options")
                .put("text_checkout_account", "Step 2: Account &amp; Billing Details")
                .put("text_checkout_payment_address", "Step 2: Billing Details")
                .put("text_checkout_shipping_address", "Step 3: Delivery Details")
                .put("text_checkout_shipping_method", "Step 4: Delivery Method")
                .put("text_checkout_payment_method", "Step 5: Payment Method")
                .put("text_checkout_confirm", "Step 6: Confirm Order")
                .put("logged", session.customer == null ? "null" : session.customer.getString("customer_id"))
                .put("cartCount", String.valueOf(Catalog.cartCount(session)));
    }

    static Progress progress(ShopServer server, ShopServer.Session session) {
        Desk desk = desk(server);
        Progress progress = desk.progress.get(session);
        if (progress == null) {
            progress = new Progress();
            desk.progress.put(session, progress);
        }
        return progress;
    }

    /**
     * One call per step; "function" names the step the app has just finished (and so what it
     * sends), the reply carries the next step's section only.
     */
    static JSONObject checkout(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        if (session.cart.length() == 0 || !mayCheckout(server, session)) {
            return step(session).put("redirect", "cart");
        }
        Progress progress = progress(server, session);
        String function = form.containsKey("function") ? form.get("function") : "";
        switch (function) {
            case "guest":
                if (!settings(server).optBoolean("guest_checkout", true)) {
                    return step(session).put("paymentAddress", new JSONObject().put("error", "Warning: Guest checkout is not available!"));
                }
                progress.guest = new JSONObject();
                return step(session).put("shipping_required", shippingRequired(server, session))
                        .put("guest", new JSONObject().put("entry_shipping", "My delivery and billing addresses are the same.")
                                .put("countryData", countryData(server)));
            case "register":
                progress.guest = null;
                return step(session).put("shipping_required", shippingRequired(server, session))
                        .put("register", new JSONObject().put("countryData", countryData(server)));
            case "login":
                return login(server, session, form);
            case "paymentAddress":
                if (session.customer == null) {
                    return start(server, session);
                }
                desk(server).progress.put(session, new Progress());
                return paymentAddress(server, session, false);
            case "saveGuest":
                return saveGuest(server, session, progress, form);
            case "saveRegister":
                return saveRegister(server, session, progress, form);
            case "shippingAddress":
                return savePaymentAddress(server, session, progress, form);
            case "saveGuestShipping":
            case "shippingMethod":
                return saveShippingAddress(server, session, progress, form);
            case "paymentMethod":
                return saveShippingMethod(server, session, progress, form);
            case "confirm":
                return savePaymentMethod(server, session, progress, form);
            default:
                return start(server, session);
        }
    }

    /** The checkout options for a visitor who is not logged in; the checkout starts over. */
    static JSONObject start(ShopServer server, ShopServer.Session session) throws JSONException {
        desk(server).progress.put(session, new Progress());
        return step(session).put("login", new JSONObject()
                .put("text_new_customer", "New Customer")
                .put("text_checkout", "Checkout Options:")
                .put("text_guest", "Guest Checkout")
                .put("text_register", "Register Account")
                .put("text_register_account", "By creating an account you will be able to shop faster, be up to date on an order's status, and keep track of the orders you have previously made.")
                .put("text_returning_customer", "Returning Customer")
                .put("text_i_am_returning_customer", "I am a returning customer")
                .put("text_forgotten", "<u>Forgotten Password</u>")
                .put("checkout_guest", settings(server).optBoolean("guest_checkout", true)));
    }

    /** The billing step of a logged-in customer: the address book, the default address first chosen. */
    static JSONObject paymentAddress(ShopServer server, ShopServer.Session session, boolean withLoginData) throws JSONException {
        JSONObject customer = session.customer;
        JSONObject section = new JSONObject()
                .put("address_id", customer.optString("address_id"))
                .put("addresses", addressList(server, customer))
                .put("countryData", countryData(server));
        if (withLoginData) {
            section.put("login_data", new JSONObject().put("email", customer.getString("email"))
                    .put("firstname", customer.getString("firstname")).put("lastname", customer.getString("lastname")));
        }
        return step(session).put("paymentAddress", section);
    }

    static JSONObject login(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        JSONObject customer = Customers.customerByEmail(server.data, form.get("email"));
        if (customer == null || customer.getString("password").isEmpty() || !customer.getString("password").equals(form.get("password"))) {
            return step(session).put("paymentAddress", new JSONObject().put("error", "Warning: No match for E-Mail Address and/or Password."));
        }
        session.customer = customer;
        desk(server).progress.put(session, new Progress());
        return paymentAddress(server, session, true);
    }

    static JSONObject saveGuest(ShopServer server, ShopServer.Session session, Progress progress, Map<String, String> form) throws JSONException {
        if (progress.guest == null || session.customer != null) {
            return step(session).put("paymentAddress", new JSONObject().put("error", "Warning: Please choose the guest checkout first!"));
        }
        String problem = length(form.get("firstname"), 1, 32) && length(form.get("lastname"), 1, 32) ? contactProblem(form) : null;
        if (problem == null) {
            problem = addressProblem(server, form);
        }
        if (problem != null) {
            return step(session).put("paymentAddress", new JSONObject().put("error", problem));
        }
        progress.guest = new JSONObject();
        for (String key : new String[]{"email", "telephone", "fax", "firstname", "lastname"}) {
            progress.guest.put(key, form.get(key) == null ? "" : form.get(key).trim());
        }
        progress.paymentAddress = address(form);
        if (!shippingRequired(server, session)) {
            progress.shippingAddress = null;
            return paymentMethods(server, session);
        }
        if ("1".equals(form.get("shipping_address"))) {
            progress.shippingAddress = address(form);
            return shippingMethods(server, session, progress);
        }
        return step(session).put("shipping_required", true).put("shippingAddress", guestShipping(server, progress));
    }

    /** The guest's delivery form: the countries and what was last given (the delivery address, else the billing one). */
    static JSONObject guestShipping(ShopServer server, Progress progress) throws JSONException {
        JSONObject given = progress.shippingAddress != null ? progress.shippingAddress : progress.paymentAddress;
        JSONObject section = new JSONObject().put("countryData", countryData(server));
        for (String key : ADDRESS_KEYS) {
            section.put(key, given.optString(key));
        }
        return section;
    }

    static JSONObject saveRegister(ShopServer server, ShopServer.Session session, Progress progress, Map<String, String> form) throws JSONException {
        String problem = addressProblem(server, form);
        if (problem == null && (form.get("password") == null || !form.get("password").equals(form.get("confirm")))) {
            problem = "Password confirmation does not match password!";
        }
        if (problem == null && !"1".equals(form.get("agree"))) {
            problem = "Warning: You must agree to the Privacy Policy!";
        }
        if (problem == null && session.customer != null) {
            problem = "Warning: You are already logged in!";
        }
        if (problem == null) {
            JSONObject created = Customers.createAccount(server, session, form);
            if (!"0".equals(created.getString("error"))) {
                problem = created.getString("message");
            }
        }
        if (problem != null) {
            return step(session).put("paymentAddress", new JSONObject().put("error", problem));
        }
        progress.guest = null;
        progress.paymentAddress = addAddress(server, session, form);
        if (!shippingRequired(server, session)) {
            return paymentMethods(server, session);
        }
        if ("1".equals(form.get("shipping_address"))) {
            progress.shippingAddress = progress.paymentAddress;
        }
        return shippingAddress(server, session, progress);
    }

    /** The delivery step of a logged-in customer: the address book, the delivery (else billing) address first chosen. */
    static JSONObject shippingAddress(ShopServer server, ShopServer.Session session, Progress progress) throws JSONException {
        JSONObject chosen = progress.shippingAddress != null ? progress.shippingAddress : progress.paymentAddress;
        return step(session).put("shipping_required", true).put("shippingAddress", new JSONObject()
                .put("address_id", chosen == null ? session.customer.optString("address_id") : chosen.getString("address_id"))
                .put("addresses", addressList(server, session.customer))
                .put("countryData", countryData(server)));
    }

    /** A logged-in customer's billing address: one from the address book ("existing") or a new one, which joins it. */
    static JSONObject savePaymentAddress(ShopServer server, ShopServer.Session session, Progress progress, Map<String, String> form) throws JSONException {
        if (session.customer == null) {
            return step(session).put("paymentAddress", new JSONObject().put("error", "Warning: Please log in first!"));
        }
        JSONObject address;
        if ("existing".equals(form.get("payment_address"))) {
            address = ownAddress(session.customer, form.get("address_id"));
            if (address == null) {
                return step(session).put("paymentAddress", new JSONObject().put("error", "Warning: Payment address required!"));
            }
        } else {
            String problem = addressProblem(server, form);
            if (problem != null) {
                return step(session).put("paymentAddress", new JSONObject().put("error", problem));
            }
            address = addAddress(server, session, form);
        }
        progress.paymentAddress = address;
        if (!shippingRequired(server, session)) {
            return paymentMethods(server, session);
        }
        return shippingAddress(server, session, progress);
    }

    /** The delivery address: a guest's (saveGuestShipping), or a customer's from the address book or new. */
    static JSONObject saveShippingAddress(ShopServer server, ShopServer.Session session, Progress progress, Map<String, String> form) throws JSONException {
        if (progress.paymentAddress == null) {
            return step(session).put("shippingAddress", new JSONObject().put("error", "Warning: Payment address required!"));
        }
        if (session.customer != null && "existing".equals(form.get("shipping_address"))) {
            JSONObject address = ownAddress(session.customer, form.get("address_id"));
            if (address == null) {
                return step(session).put("shippingAddress", new JSONObject().put("error", "Warning: Shipping address required!"));
            }
            progress.shippingAddress = address;
        } else {
            String problem = addressProblem(server, form);
            if (problem != null) {
                return step(session).put("shippingAddress", new JSONObject().put("error", problem));
            }
            progress.shippingAddress = session.customer != null ? addAddress(server, session, form) : address(form);
        }
        return shippingMethods(server, session, progress);
    }

    /** The shop's shipping methods, each {title, quote: {<name>: {title, text, code}}, error: false}. */
    static JSONObject shippingMethods(ShopServer server, ShopServer.Session session, Progress progress) throws JSONException {
        JSONArray methods = new JSONArray();
        JSONArray given = ShopServer.array(server.data, "shipping_methods");
        for (int i = 0; i < given.length(); i++) {
            JSONObject method = given.getJSONObject(i);
            JSONObject quotes = new JSONObject();
            for (int j = 0; j < ShopServer.array(method, "quote").length(); j++) {
                JSONObject quote = method.getJSONArray("quote").getJSONObject(j);
                String code = quote.getString("code");
                quotes.put(code.substring(code.indexOf('.') + 1), new JSONObject().put("title", quote.getString("title"))
                        .put("text", Catalog.price(server, session, quote.getDouble("cost"))).put("code", code));
            }
            methods.put(new JSONObject().put("title", method.getString("title")).put("quote", quotes).put("error", false));
        }
        JSONObject section = new JSONObject().put("shipping_methods", methods);
        if (methods.length() == 0) {
            section.put("error_warning", "Warning: No Shipping options are available. Please contact us for assistance!");
        }
        JSONObject reply = step(session).put("shippingMethods", section);
        if (progress.guest != null) {
            // The guest's delivery form, kept filled for going back to it.
            reply.put("guestShipping", guestShipping(server, progress));
        }
        return reply;
    }

    static JSONObject quote(ShopServer server, String code) throws JSONException {
        JSONArray given = ShopServer.array(server.data, "shipping_methods");
        for (int i = 0; i < given.length(); i++) {
            JSONArray quotes = ShopServer.array(given.getJSONObject(i), "quote");
            for (int j = 0; j < quotes.length(); j++) {
                if (quotes.getJSONObject(j).getString("code").equals(code)) {
                    return quotes.getJSONObject(j);
                }
            }
        }
        return null;
    }

    static JSONObject saveShippingMethod(ShopServer server, ShopServer.Session session, Progress progress, Map<String, String> form) throws JSONException {
        if (shippingRequired(server, session)) {
            if (progress.shippingAddress == null) {
                return step(session).put("shippingAddress", new JSONObject().put("error", "Warning: Shipping address required!"));
            }
            JSONObject quote = quote(server, form.get("shipping_method"));
            if (quote == null) {
                return step(session).put("shippingMethods", new JSONObject().put("error", "Warning: Shipping method required!"));
            }
            progress.shippingQuote = quote;
        }
        progress.comment = form.containsKey("comment") ? form.get("comment") : "";
        return paymentMethods(server, session);
    }

    static boolean walletAvailable(ShopServer server, ShopServer.Session session) {
        return settings(server).optBoolean("wallet", false) && session.customer != null && session.customer.optDouble("wallet_balance", 0) > 0;
    }

    /** The methods the order can be paid with now: the wallet alone when it is used and covers the order. */
    static JSONObject methodsFor(ShopServer server, ShopServer.Session session, Progress progress) throws JSONException {
        JSONObject methods = new JSONObject();
        if (progress.wallet && session.customer.optDouble("wallet_balance", 0) >= totals(server, session, progress, false).total) {
            return methods.put(WALLET_METHOD, new JSONObject().put("title", "Wallet").put("code", WALLET_METHOD));
        }
        JSONArray given = ShopServer.array(server.data, "payment_methods");
        for (int i = 0; i < given.length(); i++) {
            JSONObject method = given.getJSONObject(i);
            methods.put(method.getString("code"), new JSONObject().put("title", method.getString("title")).put("code", method.getString("code")));
        }
        return methods;
    }

    static JSONObject paymentMethods(ShopServer server, ShopServer.Session session) throws JSONException {
        Progress progress = progress(server, session);
        progress.wallet = false;
        JSONObject section = new JSONObject()
                .put("payment_methods", methodsFor(server, session, progress))
                .put("error_warning", "")
                .put("text_agree_info", "<p>Orders are shipped within three working days. Unused items can be returned within 14 days.</p>")
                .put("agree", "Terms & Conditions");
        if (walletAvailable(server, session)) {
            section.put("wk_wallet_system_status", true)
                    .put("text_use_wallet", "Use my wallet (" + Catalog.price(server, session, session.customer.optDouble("wallet_balance", 0)) + ")");
        }
        return step(session).put("shipping_required", shippingRequired(server, session)).put("paymentMethods", section);
    }

    /** The wallet box: on, the wallet pays what it can and alone is offered when it pays everything. */
    static JSONObject useWallet(ShopServer server, ShopServer.Session session, boolean use) throws JSONException {
        Progress progress = progress(server, session);
        progress.wallet = use && walletAvailable(server, session);
        if (session.customer == null) {
            return failed("Warning: Please log in to use your wallet!");
        }
        return new JSONObject().put("error", "0").put("payment_methods", methodsFor(server, session, progress));
    }

    /** The payment method and the terms; the reply is the order to review, with an order id set aside. */
    static JSONObject savePaymentMethod(ShopServer server, ShopServer.Session session, Progress progress, Map<String, String> form) throws JSONException {
        boolean shipping = shippingRequired(server, session);
        if (progress.paymentAddress == null) {
            return step(session).put("paymentAddress", new JSONObject().put("error", "Warning: Payment address required!"));
        }
        if (shipping && (progress.shippingAddress == null || progress.shippingQuote == null)) {
            return step(session).put("shippingMethods", new JSONObject().put("error", "Warning: Shipping method required!"));
        }
        progress.wallet = "true".equals(form.get("wallet")) && walletAvailable(server, session);
        String method = form.get("payment_method");
        String problem = null;
        if (!"1".equals(form.get("agree"))) {
            problem = "Warning: You must agree to the Terms & Conditions!";
        } else if (method == null || !methodsFor(server, session, progress).has(method)) {
            problem = "Warning: Payment method required!";
        }
        if (problem != null) {
            return step(session).put("shipping_required", shipping).put("paymentMethods", new JSONObject().put("error_warning", problem));
        }
        progress.paymentMethod = method;
        if (form.get("comment") != null && !form.get("comment").trim().isEmpty()) {
            progress.comment = form.get("comment").trim();
        }
        Desk desk = desk(server);
        if (progress.orderId == null) {
            desk.lastOrderId = Math.max(desk.lastOrderId, lastOrderId(server)) + 1;
            progress.orderId = String.valueOf(desk.lastOrderId);
        }
        Totals totals = totals(server, session, progress);
        JSONArray products = new JSONArray();
        for (int i = 0; i < session.cart.length(); i++) {
            JSONObject line = session.cart.getJSONObject(i);
            JSONObject product = product(server, line);
            double price = unitPrice(server, line);
            products.put(new JSONObject().put("name", product == null ? line.optString("name") : product.getString("name"))
                    .put("option", options(server, line))
                    .put("price", Catalog.price(server, session, price))
                    .put("quantity", String.valueOf(line.optInt("quantity", 1)))
                    .put("total", Catalog.price(server, session, price * line.optInt("quantity", 1))));
        }
        String due = amount(server, session, totals.total);
        JSONObject review = new JSONObject()
                .put("products", products)
                .put("totals", totals.lines)
                .put("order_id", progress.orderId)
                .put("order_details", new JSONObject().put("order_id", progress.orderId).put("total", due)
                        .put("currency_code", session.currency).put("payment_method", method(server, method)));
        if (method.startsWith("pp_")) {
            JSONObject paypal = server.data.getJSONObject("paypal");
            review.put("paypal_data", new JSONObject().put("client_id", paypal.getString("client_id"))
                    .put("environment", paypal.getString("environment")).put("amount", due)
                    .put("currency_code", session.currency).put("description", "Order #" + progress.orderId));
        } else if ("ccavenuepay".equals(method)) {
            review.put("ccavenuepay", ccavenue(server, session, progress, due));
        }
        return step(session).put("shipping_required", shipping).put("currency_code", session.currency).put("continue", review);
    }

    static String method(ShopServer server, String code) throws JSONException {
        JSONArray given = ShopServer.array(server.data, "payment_methods");
        for (int i = 0; i < given.length(); i++) {
            if (given.getJSONObject(i).getString("code").equals(code)) {
                return given.getJSONObject(i).getString("title");
            }
        }
        return WALLET_METHOD.equals(code) ? "Wallet" : code;
    }

    static int lastOrderId(ShopServer server) throws JSONException {
        int last = 0;
        JSONArray orders = ShopServer.array(server.data, "orders");
        for (int i = 0; i < orders.length(); i++) {
            last = Math.max(last, Integer.parseInt(orders.getJSONObject(i).getString("order_id")));
        }
        return last;
    }

    /** What the card payment page needs: the merchant's keys and addresses, the order and the billing details. */
    static JSONObject ccavenue(ShopServer server, ShopServer.Session session, Progress progress, String due) throws JSONException {
        JSONObject settings = server.data.getJSONObject("ccavenue");
        JSONObject billing = progress.paymentAddress;
        JSONObject contact = session.customer != null ? session.customer : progress.guest;
        JSONObject country = Customers.country(server.data, billing.getString("country_id"));
        JSONObject zone = country == null || !country.has("zones") ? null : Customers.zone(country, billing.getString("zone_id"));
        return new JSONObject()
                .put("access_code", settings.getString("access_code"))
                .put("merchant_id", settings.getString("merchant_id"))
                .put("order_id", progress.orderId)
                .put("currency", session.currency)
                .put("amount", due)
                .put("redirect_url", settings.getString("redirect_url"))
                .put("cancel_url", settings.getString("cancel_url"))
                .put("rsa_key_url", settings.getString("rsa_key_url"))
                .put("billingName", billing.getString("firstname") + " " + billing.getString("lastname"))
                .put("billingAddress", billing.getString("address_1"))
                .put("billingCountry", country == null ? "" : country.getString("name"))
                .put("billingState", zone == null ? "" : zone.getString("name"))
                .put("billingCity", billing.getString("city"))
                .put("billingZip", billing.getString("postcode"))
                .put("billingTel", contact.optString("telephone"))
                .put("billingEmail", contact.optString("email"));
    }

    // ---- placing the order ----

    /**
     * Places the reviewed order: a plain method (cash, bank transfer, the wallet) at once, PayPal
     * only with an approved payment of the order's amount, the card only when the gateway was paid.
     */
    static JSONObject confirmOrder(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        Desk desk = desk(server);
        Progress progress = desk.progress.get(session);
        if (progress == null || progress.orderId == null || progress.paymentMethod == null) {
            return failed("Warning: Please complete the checkout first!");
        }
        if (session.cart.length() == 0) {
            return failed("Warning: Your shopping cart is empty!");
        }
        String method = progress.paymentMethod;
        Totals totals = totals(server, session, progress);
        if (method.startsWith("pp_")) {
            String due = amount(server, session, totals.total);
            if (!"approved".equals(form.get("state")) || form.get("id") == null || form.get("id").isEmpty()
                    || !progress.orderId.equals(form.get("order_id")) || !session.currency.equals(form.get("currency_code"))
                    || Math.abs(parseAmount(String.valueOf(form.get("amount"))) - Double.parseDouble(due)) > 0.005) {
                return failed("Warning: The PayPal payment was not completed, so the order was not placed.");
            }
        } else if ("ccavenuepay".equals(method)) {
            if (!"approved".equals(form.get("state")) || !"Success".equals(desk.gatewayLedger.get(progress.orderId))) {
                return failed("Warning: The card payment was not received, so the order was not placed.");
            }
        }
        JSONObject order = placeOrder(server, session, progress, totals);
        desk.progress.remove(session);
        String text = session.customer == null
                ? "<p>Your order has been successfully processed!</p><p>Thanks for shopping with us online!</p>"
                : "<p>Your order #" + order.getString("order_id") + " has been successfully processed!</p>"
                + "<p>You can view your order history by going to the my account page and by clicking on history.</p>"
                + "<p>Thanks for shopping with us online!</p>";
        return new JSONObject().put("error", "0").put("message", "Your order has been placed!").put("order_id", order.getString("order_id"))
                .put("success", new JSONObject().put("heading_title", "Your order has been placed!").put("text_message", text));
    }

    /** Makes the order record (data.orders) from the cart and takes what it used: stock, wallet, voucher, points. */
    static JSONObject placeOrder(ShopServer server, ShopServer.Session session, Progress progress, Totals totals) throws JSONException {
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        JSONObject contact = session.customer != null ? session.customer : progress.guest;
        JSONArray products = new JSONArray();
        for (int i = 0; i < session.cart.length(); i++) {
            JSONObject line = session.cart.getJSONObject(i);
            JSONObject product = product(server, line);
            int quantity = line.optInt("quantity", 1);
            products.put(new JSONObject()
                    .put("product_id", line.getString("product_id"))
                    .put("name", product == null ? line.optString("name") : product.getString("name"))
                    .put("model", product == null ? line.optString("name") : extras(server, product.getString("product_id")).optString("model", product.getString("name")))
                    .put("option", options(server, line))
                    .put("quantity", quantity)
                    .put("price", unitPrice(server, line))
                    .put("seller_id", Sellers.sellerIdOf(server.data, line.getString("product_id"))));
            if (product != null) {
                product.put("quantity", product.optInt("quantity", 0) - quantity);
            }
        }
        JSONObject order = new JSONObject()
                .put("order_id", progress.orderId)
                .put("customer_id", session.customer == null ? "0" : session.customer.getString("customer_id"))
                .put("firstname", contact.getString("firstname"))
                .put("lastname", contact.getString("lastname"))
                .put("email", contact.getString("email"))
                .put("telephone", contact.getString("telephone"))
                .put("date_added", today)
                .put("status", settings(server).optString("order_status", "Pending"))
                .put("payment_method", method(server, progress.paymentMethod))
                .put("shipping_method", progress.shippingQuote == null ? "" : progress.shippingQuote.getString("title"))
                .put("payment_address", new JSONObject(progress.paymentAddress.toString()))
                .put("products", products)
                .put("totals", totals.values)
                .put("total", totals.total)
                .put("comment", progress.comment)
                .put("currency_code", session.currency)
                .put("histories", new JSONArray().put(new JSONObject().put("date_added", today).put("status", "Pending").put("comment", progress.comment)));
        if (progress.shippingAddress != null && progress.shippingQuote != null) {
            order.put("shipping_address", new JSONObject(progress.shippingAddress.toString()));
        }
        if (!server.data.has("orders")) {
            server.data.put("orders", new JSONArray());
        }
        server.data.getJSONArray("orders").put(order);

        if (session.customer != null) {
            JSONObject customer = session.customer;
            if (totals.wallet > 0) {
                customer.put("wallet_balance", Math.round((customer.optDouble("wallet_balance", 0) - totals.wallet) * 100) / 100.0);
                walletHistory(customer).put(new JSONObject().put("type", "debit").put("amount", totals.wallet)
                        .put("order_id", progress.orderId).put("date", today).put("desc", "Paid towards order #" + progress.orderId));
            }
            for (int i = 0; i < session.cart.length(); i++) {
                JSONObject line = session.cart.getJSONObject(i);
                if (product(server, line) == null && "Wallet".equals(line.optString("name"))) {
                    // The top-up reaches the wallet once the order is complete.
                    walletHistory(customer).put(new JSONObject().put("type", "credit").put("amount", line.optDouble("price", 0))
                            .put("order_id", progress.orderId).put("date", today).put("status", "Pending").put("desc", "Money added to the wallet"));
                }
            }
            if (totals.points > 0) {
                customer.put("reward_points", customer.optInt("reward_points", 0) - totals.points);
            }
        }
        if (totals.voucher > 0) {
            JSONObject voucher = voucher(server, session.applied.optString("voucher"));
            voucher.put("amount", Math.round((voucher.getDouble("amount") - totals.voucher) * 100) / 100.0);
        }
        session.cart = new JSONArray();
        session.applied = new JSONObject();
        return order;
    }

    static JSONArray walletHistory(JSONObject customer) throws JSONException {
        if (!customer.has("wallet_history")) {
            customer.put("wallet_history", new JSONArray());
        }
        return customer.getJSONArray("wallet_history");
    }

    static JSONObject forgotPassword(ShopServer server, String email) throws JSONException {
        JSONObject customer = Customers.customerByEmail(server.data, email);
        if (customer == null) {
            return failed("Warning: The E-Mail Address was not found in our records, please try again!");
        }
        // No e-mail is sent in this stub, though the reply says one was; the only effect is a
        // fresh reset code stored on the customer.
        customer.put("reset_code", UUID.randomUUID().toString());
        return new JSONObject().put("error", "0").put("message", "An email with a confirmation link has been sent your email address.");
    }

    // ---- the card gateway ----

    static synchronized KeyPair gatewayKeys(ShopServer server) {
        Desk desk = desk(server);
        if (desk.gatewayKeys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                desk.gatewayKeys = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return desk.gatewayKeys;
    }

    /**
     * The card gateway's pages, for the paths HostRouting gives its hosts ("/secure.ccavenue.com/..."
     * and "/test.ccavenue.com/..."); form holds the posted fields. ".../transaction/getRSAKey" gives
     * the merchant the public key (Base64, X.509) for the access code; ".../transaction/initTrans"
     * takes the payment form, reads the encrypted amount and currency, and declines: the card is not
     * charged and the page posts the buyer back to the merchant's cancel_url.
     */
    static String gateway(ShopServer server, String path, Map<String, String> form) throws JSONException {
        JSONObject settings = server.data.getJSONObject("ccavenue");
        if (!settings.getString("access_code").equals(form.get("access_code"))) {
            return path.endsWith("/transaction/getRSAKey") ? "!ERROR!Invalid Access Code" : page("Error: the access code is not valid.");
        }
        if (path.endsWith("/transaction/getRSAKey")) {
            return Base64.getEncoder().encodeToString(gatewayKeys(server).getPublic().getEncoded());
        }
        if (!path.endsWith("/transaction/initTrans")) {
            return page("Error: no such page.");
        }
        if (!settings.getString("merchant_id").equals(form.get("merchant_id")) || form.get("cancel_url") == null || form.get("order_id") == null) {
            return page("Error: the merchant's details are not valid.");
        }
        Map<String, String> payment;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, gatewayKeys(server).getPrivate());
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(form.get("enc_val") == null ? "" : form.get("enc_val")));
            payment = ShopServer.parseForm(new String(plain, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return page("Error: the payment request could not be read.");
        }
        if (payment.get("amount") == null || payment.get("currency") == null) {
            return page("Error: the payment request has no amount.");
        }
        // Unlike a real card gateway, this stub never charges anything: every well-formed
        // transaction is recorded as Failure and declined, so confirmOrder can never place a card
        // order.
        desk(server).gatewayLedger.put(form.get("order_id"), "Failure");
        return "<html><body><p>Transaction declined: your card was not charged " + escape(payment.get("currency")) + " "
                + escape(payment.get("amount")) + ".</p>"
                + "<form id=\"back\" method=\"post\" action=\"" + escape(form.get("cancel_url")) + "\">"
                + "<input type=\"hidden\" name=\"order_id\" value=\"" + escape(form.get("order_id")) + "\">"
                + "<input type=\"hidden\" name=\"order_status\" value=\"Failure\"></form>"
                + "<script>document.getElementById('back').submit();</script></body></html>";
    }

    static String page(String text) {
        return "<html><body><p>" + escape(text) + "</p></body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
