/*
 * Stand-in shop server: the customer's account (login, social login, registration, account info,
 * logout), addresses with countries and zones, orders, returns, downloads, newsletter, wishlist
 * and wallet; and LinkedIn's sign-in page, access token and profile.
 */
package shopstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Customers {

    /** Orders and returns per page of the lists. */
    static final int PAGE_SIZE = 2;

    private Customers() {
    }

    static void register(final ShopServer server) {
        server.route("customerLogin", (session, form) -> login(server, session, form));
        server.route("socialLogin", (session, form) -> socialLogin(server, session, form));
        server.route("createAccount", (session, form) -> createAccount(server, session, form));
        server.route("getCountries", (session, form) -> new JSONObject().put("error", "0").put("countries", server.data.getJSONArray("countries")));
        server.route("addMoney", (session, form) -> addMoney(server, session, form));
        server.route("logout", (session, form) -> logout(session));
        account(server, "getAccountInfo", (session, form) -> new JSONObject().put("error", "0")
                .put("firstname", session.customer.getString("firstname")).put("lastname", session.customer.getString("lastname"))
                .put("email", session.customer.getString("email")).put("telephone", session.customer.getString("telephone")));
        account(server, "editAccountInfo", (session, form) -> editAccountInfo(server, session, form));
        account(server, "getAddresses", (session, form) -> addresses(server, session));
        account(server, "getAddress", (session, form) -> address(session, form));
        account(server, "addAddress", (session, form) -> saveAddress(server, session, form, null));
        account(server, "editAddress", (session, form) -> saveAddress(server, session, form, form.get("address_id")));
        account(server, "deleteAddress", (session, form) -> deleteAddress(session, form));
        account(server, "getOrders", (session, form) -> orders(server, session, form));
        account(server, "getOrderInfo", (session, form) -> orderInfo(server, session, form));
        account(server, "getReturns", (session, form) -> returns(server, session, form));
        account(server, "getReturnInfo", (session, form) -> returnInfo(server, session, form));
        account(server, "getDownloads", (session, form) -> downloads(session));
        account(server, "getNewsletter", (session, form) -> new JSONObject().put("error", "0").put("newsletter", session.customer.optInt("newsletter")));
        account(server, "setNewsletter", (session, form) -> {
            session.customer.put("newsletter", "1".equals(form.get("newsletter")) ? 1 : 0);
            return reply("0", "Success: Your newsletter subscription has been successfully updated!");
        });
        account(server, "getWishlist", (session, form) -> wishlist(server, session));
        account(server, "removeFromWishlist", (session, form) -> removeFromWishlist(session, form));
        account(server, "updateWishlist", (session, form) -> updateWishlist(session, form));
        account(server, "getWalletBalance", (session, form) -> new JSONObject().put("error", "0")
                .put("wallet_balance", Catalog.price(server, session, session.customer.optDouble("wallet_balance", 0)))
                .put("terms", server.data.getString("wallet_terms")));
        account(server, "getWalletHistory", (session, form) -> walletHistory(server, session));
    }

    /** A route only a logged-in customer may use; anyone else is asked to log in. */
    private static void account(ShopServer server, String name, ShopServer.Route route) {
        server.route(name, (session, form) -> session.customer == null ? reply("1", "Please log in to your account first.") : route.answer(session, form));
    }

    private static JSONObject reply(String error, String message) throws JSONException {
        return new JSONObject().put("error", error).put("message", message);
    }

    // ---- customer ----

    static JSONObject customerByEmail(JSONObject data, String email) throws JSONException {
        JSONArray customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("email").equalsIgnoreCase(email == null ? "" : email.trim())) {
                return customers.getJSONObject(i);
            }
        }
        return null;
    }

    /** The session now belongs to the customer; the reply carries what the app keeps of them. */
    private static JSONObject loggedIn(ShopServer server, ShopServer.Session session, JSONObject customer, String message) throws JSONException {
        session.customer = customer;
        int count = 0;
        for (int i = 0; i < session.cart.length(); i++) {
            count += session.cart.getJSONObject(i).optInt("quantity", 1);
        }
        return reply("0", message)
                .put("customer_id", customer.getString("customer_id"))
                .put("firstname", customer.getString("firstname"))
                .put("lastname", customer.getString("lastname"))
                .put("email", customer.getString("email"))
                .put("telephone", customer.getString("telephone"))
                .put("cartCount", String.valueOf(count))
                .put("wallet_balance", Catalog.price(server, session, customer.optDouble("wallet_balance", 0)))
                .put("is_seller", customer.optBoolean("is_seller"));
    }

    static JSONObject login(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        JSONObject customer = customerByEmail(server.data, form.get("email"));
        if (customer == null || customer.getString("password").isEmpty() || !customer.getString("password").equals(form.get("password"))) {
            return reply("1", "Warning: No match for E-Mail Address and/or Password.");
        }
        return loggedIn(server, session, customer, "You are now logged in.");
    }

    /** A customer whose e-mail the sign-in service confirmed; unknown ones get an account without a password. */
    static JSONObject socialLogin(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        String email = form.get("email");
        if (email == null || !email.contains("@")) {
            return reply("1", "Warning: The sign-in service gave no e-mail address.");
        }
        JSONObject customer = customerByEmail(server.data, email);
        if (customer == null) {
            customer = newCustomer(server, form.get("firstname"), form.get("lastname"), email, "", "", 0);
        }
        return loggedIn(server, session, customer, "You are now logged in.");
    }

    static JSONObject createAccount(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        String problem = checkCustomer(server, form, null);
        if (problem == null && (form.get("password") == null || form.get("password").length() < 4 || form.get("password").length() > 20)) {
            problem = "Password must be between 4 and 20 characters!";
        }
        if (problem != null) {
            return reply("1", problem);
        }
        JSONObject customer = newCustomer(server, form.get("firstname"), form.get("lastname"), form.get("email"),
                form.get("telephone"), form.get("password"), "1".equals(form.get("newsletter")) ? 1 : 0);
        return loggedIn(server, session, customer, "Your account has been created.");
    }

    private static JSONObject newCustomer(ShopServer server, String firstname, String lastname, String email, String telephone,
                                          String password, int newsletter) throws JSONException {
        JSONArray customers = server.data.getJSONArray("customers");
        JSONObject customer = new JSONObject()
                .put("customer_id", String.valueOf(nextId(customers, "customer_id")))
                .put("firstname", firstname == null ? "" : firstname.trim())
                .put("lastname", lastname == null ? "" : lastname.trim())
                .put("email", email.trim())
                .put("telephone", telephone == null ? "" : telephone.trim())
                .put("password", password)
                .put("newsletter", newsletter)
                .put("wallet_balance", 0.0)
                .put("address_id", "")
                .put("addresses", new JSONArray())
                .put("wishlist", new JSONArray())
                .put("downloads", new JSONArray())
                .put("wallet_history", new JSONArray())
                .put("is_seller", false);
        customers.put(customer);
        return customer;
    }

    /** What is wrong with a customer's name, e-mail and telephone, or null. */
    private static String checkCustomer(ShopServer server, Map<String, String> form, JSONObject self) throws JSONException {
        if (blank(form.get("firstname")) || form.get("firstname").trim().length() > 32) {
            return "First Name must be between 1 and 32 characters!";
        }
        if (blank(form.get("lastname")) || form.get("lastname").trim().length() > 32) {
            return "Last Name must be between 1 and 32 characters!";
        }
        String email = form.get("email");
        if (blank(email) || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "E-Mail Address does not appear to be valid!";
        }
        JSONObject other = customerByEmail(server.data, email);
        if (other != null && other != self) {
            return "Warning: E-Mail Address is already registered!";
        }
        if (blank(form.get("telephone")) || form.get("telephone").trim().length() < 3 || form.get("telephone").trim().length() > 32) {
            return "Telephone must be between 3 and 32 characters!";
        }
        return null;
    }

    static JSONObject editAccountInfo(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        String problem = checkCustomer(server, form, session.customer);
        if (problem != null) {
            return reply("1", problem);
        }
        session.customer.put("firstname", form.get("firstname").trim()).put("lastname", form.get("lastname").trim())
                .put("email", form.get("email").trim()).put("telephone", form.get("telephone").trim());
        return reply("0", "Success: Your account has been successfully updated.");
    }

    /** Logging off empties the visitor's cart and discounts as the shop does. */
    static JSONObject logout(ShopServer.Session session) throws JSONException {
        session.customer = null;
        session.cart = new JSONArray();
        session.applied = new JSONObject();
        return reply("0", "You have been logged off your account.");
    }

    // ---- addresses ----

    static JSONObject country(JSONObject data, String countryId) throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("country_id").equals(countryId)) {
                return countries.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject zone(JSONObject country, String zoneId) throws JSONException {
        JSONArray zones = country.getJSONArray("zones");
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).getString("zone_id").equals(zoneId)) {
                return zones.getJSONObject(i);
            }
        }
        return null;
    }

    /** An address as the shop prints it: one line each, joined by line breaks. */
    static String addressHtml(JSONObject data, JSONObject address) throws JSONException {
        String countryName = address.optString("country");
        String zoneName = address.optString("zone");
        JSONObject country = country(data, address.optString("country_id"));
        if (country != null) {
            countryName = country.getString("name");
            JSONObject zone = zone(country, address.optString("zone_id"));
            zoneName = zone == null ? "" : zone.getString("name");
        }
        List<String> lines = new ArrayList<>();
        lines.add(address.getString("firstname") + " " + address.getString("lastname"));
        for (String line : new String[]{address.optString("company"), address.optString("address_1"), address.optString("address_2"),
                (address.optString("city") + " " + address.optString("postcode")).trim(), zoneName, countryName}) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return String.join("<br />", lines);
    }

    static JSONObject addresses(ShopServer server, ShopServer.Session session) throws JSONException {
        JSONArray addressData = new JSONArray();
        JSONArray addresses = ShopServer.array(session.customer, "addresses");
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject address = addresses.getJSONObject(i);
            addressData.put(new JSONObject().put("address_id", address.getString("address_id")).put("value", addressHtml(server.data, address)));
        }
        return new JSONObject().put("error", "0").put("default", session.customer.optString("address_id")).put("addressData", addressData);
    }

    private static int addressIndex(JSONObject customer, String addressId) throws JSONException {
        JSONArray addresses = ShopServer.array(customer, "addresses");
        for (int i = 0; i < addresses.length(); i++) {
            if (addresses.getJSONObject(i).getString("address_id").equals(addressId)) {
                return i;
            }
        }
        return -1;
    }

    static JSONObject address(ShopServer.Session session, Map<String, String> form) throws JSONException {
        int index = addressIndex(session.customer, form.get("address_id"));
        if (index < 0) {
            return reply("1", "Warning: This address could not be found!");
        }
        JSONObject address = new JSONObject(session.customer.getJSONArray("addresses").getJSONObject(index).toString());
        address.put("default", address.getString("address_id").equals(session.customer.optString("address_id")));
        return new JSONObject().put("error", "0").put("address", address);
    }

    /** Adds an address (addressId null) or changes one, after the shop's checks of each field. */
    static JSONObject saveAddress(ShopServer server, ShopServer.Session session, Map<String, String> form, String addressId) throws JSONException {
        int index = -1;
        if (addressId != null) {
            index = addressIndex(session.customer, addressId);
            if (index < 0) {
                return reply("1", "Warning: This address could not be found!");
            }
        }
        String problem = null;
        JSONObject country = country(server.data, form.get("country_id"));
        if (blank(form.get("firstname")) || form.get("firstname").trim().length() > 32) {
            problem = "First Name must be between 1 and 32 characters!";
        } else if (blank(form.get("lastname")) || form.get("lastname").trim().length() > 32) {
            problem = "Last Name must be between 1 and 32 characters!";
        } else if (blank(form.get("address_1")) || form.get("address_1").trim().length() < 3 || form.get("address_1").trim().length() > 128) {
            problem = "Address must be between 3 and 128 characters!";
        } else if (blank(form.get("city")) || form.get("city").trim().length() < 2 || form.get("city").trim().length() > 128) {
            problem = "City must be between 2 and 128 characters!";
        } else if (country == null) {
            problem = "Please select a country!";
        } else if (zone(country, form.get("zone_id")) == null) {
            problem = "Please select a region / state!";
        }
        if (problem != null) {
            return reply("1", problem);
        }
        JSONArray addresses = session.customer.getJSONArray("addresses");
        if (addressId == null) {
            int next = 1;
            JSONArray customers = server.data.getJSONArray("customers");
            for (int i = 0; i < customers.length(); i++) {
                next = Math.max(next, nextId(ShopServer.array(customers.getJSONObject(i), "addresses"), "address_id"));
            }
            addressId = String.valueOf(next);
        }
        JSONObject address = new JSONObject().put("address_id", addressId);
        for (String key : new String[]{"firstname", "lastname", "company", "address_1", "address_2", "city", "postcode", "country_id", "zone_id"}) {
            address.put(key, form.get(key) == null ? "" : form.get(key).trim());
        }
        if (index < 0) {
            addresses.put(address);
        } else {
            addresses.put(index, address);
        }
        if ("1".equals(form.get("default")) || session.customer.optString("address_id").isEmpty()) {
            session.customer.put("address_id", addressId);
        }
        return reply("0", index < 0 ? "Your address has been successfully added." : "Your address has been successfully updated.");
    }

    static JSONObject deleteAddress(ShopServer.Session session, Map<String, String> form) throws JSONException {
        int index = addressIndex(session.customer, form.get("address_id"));
        if (index < 0) {
            return reply("1", "Warning: This address could not be found!");
        }
        if (session.customer.optString("address_id").equals(form.get("address_id"))) {
            return reply("1", "Warning: You can not delete your default address!");
        }
        session.customer.getJSONArray("addresses").remove(index);
        return reply("0", "Your address has been successfully deleted.");
    }

    // ---- orders, returns, downloads ----

    /** The records of data[key] that belong to the customer, newest (highest id) first. */
    private static List<JSONObject> own(ShopServer server, ShopServer.Session session, String key, String idKey) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        JSONArray all = ShopServer.array(server.data, key);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("customer_id").equals(session.customer.getString("customer_id"))) {
                own.add(all.getJSONObject(i));
            }
        }
        own.sort((a, b) -> Integer.compare(Integer.parseInt(b.optString(idKey, "0")), Integer.parseInt(a.optString(idKey, "0"))));
        return own;
    }

    private static List<JSONObject> page(List<JSONObject> all, Map<String, String> form) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(form.get("page")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    static JSONObject orders(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        List<JSONObject> all = own(server, session, "orders", "order_id");
        if (all.isEmpty()) {
            return reply("1", "You have not made any previous orders!").put("orderTotals", "0");
        }
        JSONArray orderData = new JSONArray();
        for (JSONObject order : page(all, form)) {
            orderData.put(new JSONObject()
                    .put("orderId", order.getString("order_id"))
                    .put("dateAdded", order.getString("date_added"))
                    .put("name", order.getString("firstname") + " " + order.getString("lastname"))
                    .put("status", order.getString("status"))
                    .put("total", Catalog.price(server, session, order.getDouble("total")))
                    .put("products", String.valueOf(order.getJSONArray("products").length())));
        }
        return new JSONObject().put("error", "0").put("orderData", orderData).put("orderTotals", String.valueOf(all.size()));
    }

    /** One order: the customer's own, or, asked by a seller (isSeller), one holding the seller's products, showing just those. */
    static JSONObject orderInfo(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        boolean asSeller = form.containsKey("isSeller") && session.customer.optBoolean("is_seller");
        String customerId = session.customer.getString("customer_id");
        JSONArray orders = ShopServer.array(server.data, "orders");
        JSONObject order = null;
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("order_id").equals(form.get("order_id"))) {
                order = orders.getJSONObject(i);
            }
        }
        JSONArray products = new JSONArray();
        if (order != null) {
            JSONArray lines = order.getJSONArray("products");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                if (asSeller ? customerId.equals(line.optString("seller_id")) : customerId.equals(order.getString("customer_id"))) {
                    products.put(new JSONObject().put("name", line.getString("name")).put("model", line.optString("model"))
                            .put("quantity", String.valueOf(line.getInt("quantity")))
                            .put("price", Catalog.price(server, session, line.getDouble("price")))
                            .put("total", Catalog.price(server, session, line.getDouble("price") * line.getInt("quantity"))));
                }
            }
        }
        if (products.length() == 0) {
            return reply("1", "Warning: This order could not be found!");
        }
        JSONArray totals = new JSONArray();
        for (int i = 0; i < order.getJSONArray("totals").length(); i++) {
            JSONObject total = order.getJSONArray("totals").getJSONObject(i);
            totals.put(new JSONObject().put("title", total.getString("title")).put("text", Catalog.price(server, session, total.getDouble("value"))));
        }
        return new JSONObject().put("error", "0")
                .put("order_id", order.getString("order_id"))
                .put("date_added", order.getString("date_added"))
                .put("status", order.getString("status"))
                .put("payment_method", order.getString("payment_method"))
                .put("shipping_method", order.optString("shipping_method"))
                .put("payment_address", addressHtml(server.data, order.getJSONObject("payment_address")))
                .put("shipping_address", order.has("shipping_address") ? addressHtml(server.data, order.getJSONObject("shipping_address")) : "")
                .put("products", products)
                .put("totals", totals)
                .put("histories", ShopServer.array(order, "histories"));
    }

    static JSONObject returns(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        List<JSONObject> all = own(server, session, "returns", "return_id");
        if (all.isEmpty()) {
            return reply("1", "You have not made any previous returns!").put("returnTotals", "0");
        }
        JSONArray returnData = new JSONArray();
        for (JSONObject item : page(all, form)) {
            JSONObject customer = session.customer;
            returnData.put(new JSONObject()
                    .put("return_id", item.getString("return_id"))
                    .put("order_id", item.getString("order_id"))
                    .put("name", customer.getString("firstname") + " " + customer.getString("lastname"))
                    .put("status", item.getString("status"))
                    .put("date_added", item.getString("date_added")));
        }
        return new JSONObject().put("error", "0").put("returnData", returnData).put("returnTotals", String.valueOf(all.size()));
    }

    static JSONObject returnInfo(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        for (JSONObject item : own(server, session, "returns", "return_id")) {
            if (item.getString("return_id").equals(form.get("return_id"))) {
                JSONObject info = new JSONObject(item.toString());
                info.remove("customer_id");
                info.put("quantity", String.valueOf(item.getInt("quantity")));
                return info.put("error", "0");
            }
        }
        return reply("1", "Warning: This return could not be found!");
    }

    static JSONObject downloads(ShopServer.Session session) throws JSONException {
        JSONArray downloads = ShopServer.array(session.customer, "downloads");
        if (downloads.length() == 0) {
            return reply("1", "You have not made any previous downloadable orders!");
        }
        return new JSONObject().put("error", "0").put("downloadData", downloads);
    }

    // ---- wishlist ----

    static JSONObject wishlist(ShopServer server, ShopServer.Session session) throws JSONException {
        JSONArray wishlistData = new JSONArray();
        JSONArray wishlist = ShopServer.array(session.customer, "wishlist");
        for (int i = 0; i < wishlist.length(); i++) {
            JSONObject entry = wishlistEntry(session.customer, i);
            JSONObject product = Catalog.product(server.data, entry.getString("product_id"));
            if (product == null) {
                continue;
            }
            JSONObject extras = server.data.optJSONObject("product_extras");
            JSONObject extra = extras == null ? null : extras.optJSONObject(product.getString("product_id"));
            boolean hasOption = ShopServer.array(product, "options").length() > 0 || (extra != null && ShopServer.array(extra, "options").length() > 0);
            JSONObject card = Catalog.card(server, session, product);
            card.put("id", product.getString("product_id"))
                    .put("stock", product.optInt("quantity") > 0 ? "In Stock" : "Out Of Stock")
                    .put("hasOption", hasOption ? "true" : "false")
                    .put("qty", entry.optString("qty", "1"));
            wishlistData.put(card);
        }
        if (wishlistData.length() == 0) {
            return reply("1", "Your wish list is empty.");
        }
        return new JSONObject().put("error", "0").put("wishlistData", wishlistData);
    }

    /**
     * The wishlist's entry at index as {product_id, qty}; an entry kept as a bare product id (as
     * addToWishlist adds them) becomes one with quantity 1.
     */
    private static JSONObject wishlistEntry(JSONObject customer, int index) throws JSONException {
        JSONArray wishlist = customer.getJSONArray("wishlist");
        if (wishlist.optJSONObject(index) == null) {
            wishlist.put(index, new JSONObject().put("product_id", wishlist.getString(index)).put("qty", "1"));
        }
        return wishlist.getJSONObject(index);
    }

    private static int wishlistIndex(JSONObject customer, String productId) throws JSONException {
        JSONArray wishlist = ShopServer.array(customer, "wishlist");
        for (int i = 0; i < wishlist.length(); i++) {
            if (wishlistEntry(customer, i).getString("product_id").equals(productId)) {
                return i;
            }
        }
        return -1;
    }

    static JSONObject removeFromWishlist(ShopServer.Session session, Map<String, String> form) throws JSONException {
        int index = wishlistIndex(session.customer, form.get("product_id"));
        if (index < 0) {
            return reply("1", "Warning: This product is not in your wish list!");
        }
        session.customer.getJSONArray("wishlist").remove(index);
        return reply("0", "Success: You have modified your wish list!");
    }

    /** Takes the list the app built, [{id, qty}], and keeps each quantity (whole numbers from 1). */
    static JSONObject updateWishlist(ShopServer.Session session, Map<String, String> form) throws JSONException {
        JSONArray update;
        try {
            update = new JSONArray(form.get("wishlist"));
        } catch (JSONException | NullPointerException e) {
            return reply("1", "Warning: No wish list was sent!");
        }
        for (int i = 0; i < update.length(); i++) {
            String qty = update.getJSONObject(i).optString("qty").trim();
            if (!qty.matches("[0-9]{1,4}") || Integer.parseInt(qty) < 1) {
                return reply("1", "Warning: Please enter a quantity of at least 1!");
            }
            if (wishlistIndex(session.customer, update.getJSONObject(i).optString("id")) < 0) {
                return reply("1", "Warning: This product is not in your wish list!");
            }
        }
        for (int i = 0; i < update.length(); i++) {
            int index = wishlistIndex(session.customer, update.getJSONObject(i).getString("id"));
            wishlistEntry(session.customer, index).put("qty", String.valueOf(Integer.parseInt(update.getJSONObject(i).getString("qty").trim())));
        }
        return reply("0", "Success: You have modified your wish list!");
    }

    // ---- wallet ----

    static JSONObject walletHistory(ShopServer server, ShopServer.Session session) throws JSONException {
        JSONArray credits = new JSONArray();
        JSONArray debits = new JSONArray();
        JSONArray history = ShopServer.array(session.customer, "wallet_history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            JSONObject shown = new JSONObject()
                    .put("amount", Catalog.price(server, session, entry.getDouble("amount")))
                    .put("order_id", entry.getString("order_id"))
                    .put("date", entry.getString("date"))
                    .put("desc", entry.getString("desc"));
            if ("credit".equals(entry.getString("type"))) {
                credits.put(shown.put("status", entry.getString("status")));
            } else {
                debits.put(shown);
            }
        }
        return new JSONObject().put("error", "0").put("credits", credits).put("debits", debits);
    }

    /**
     * Puts money for the wallet into the cart as an item named "Wallet" (product_id "0", its own
     * price); a second top-up adds to it. Here "error" is the message text, as Wallet reads it.
     */
    static JSONObject addMoney(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        if (session.customer == null) {
            return new JSONObject().put("error", "Please log in to your account first.");
        }
        int amount;
        try {
            amount = Integer.parseInt(form.get("amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return new JSONObject().put("error", "Please enter a valid amount!");
        }
        JSONObject line = null;
        int count = 0;
        for (int i = 0; i < session.cart.length(); i++) {
            JSONObject item = session.cart.getJSONObject(i);
            if ("Wallet".equals(item.optString("name"))) {
                line = item;
            }
            count += item.optInt("quantity", 1);
        }
        if (line == null) {
            session.cart.put(new JSONObject().put("key", "wallet").put("product_id", "0").put("quantity", 1)
                    .put("option", new JSONObject()).put("name", "Wallet").put("price", (double) amount));
            count++;
        } else {
            line.put("price", line.getDouble("price") + amount);
        }
        return new JSONObject().put("success", "Success: " + Catalog.price(server, session, amount)
                + " for your wallet is in the cart. It is added to your wallet once the order is complete.").put("cart_count", count);
    }

    // ---- LinkedIn ----

    /**
     * LinkedIn's side of "sign in with LinkedIn", for the paths HostRouting gives it
     * ("/www.linkedin.com/..." and "/api.linkedin.com/..."; query is the raw query): the sign-in
     * page, where the member of data.linkedin allows the app and a link leads back to the app's
     * redirect address with the code; the access token for that code, posted as a form; the member's profile for
     * that token. Null for any other path.
     */
    static String linkedin(ShopServer server, String path, String query, String body) throws JSONException {
        JSONObject linkedin = server.data.getJSONObject("linkedin");
        JSONObject member = linkedin.getJSONObject("member");
        Map<String, String> params = ShopServer.parseForm(query == null ? "" : query);
        params.putAll(ShopServer.parseForm(body == null ? "" : body));
        if (path.equals("/www.linkedin.com/oauth/v2/authorization")) {
            // This stub shows no sign-in or consent form and checks neither client_id nor
            // redirect_uri: any redirect_uri in the request gets the fixed code of data.linkedin.
            // LinkedIn itself asks the member to sign in and allow the app, and it refuses a
            // client_id or redirect_uri that the app has not registered.
            String back = params.get("redirect_uri") + "?code=" + linkedin.getString("code") + "&state=" + params.get("state");
            return "<html><body><p>" + member.getString("firstName") + " " + member.getString("lastName")
                    + "</p><a id=\"allow\" href=\"" + back + "\">Allow</a></body></html>";
        }
        if (path.equals("/www.linkedin.com/oauth/v2/accessToken")) {
            params = ShopServer.parseForm(body == null ? "" : body); // a form post: the secret never goes in the address
            // Only grant_type and the fixed code are checked here, and that code never expires or
            // wears out. LinkedIn also requires client_id, client_secret and the same redirect_uri
            // that was used to get the code, and it accepts each code only once and only for a
            // short time.
            if ("authorization_code".equals(params.get("grant_type")) && linkedin.getString("code").equals(params.get("code"))) {
                return new JSONObject().put("access_token", linkedin.getString("access_token")).put("expires_in", 5184000).toString();
            }
            return new JSONObject().put("error", "invalid_grant").put("error_description", "The authorization code is not valid.").toString();
        }
        if (path.startsWith("/api.linkedin.com/v1/people/")) {
            // Any path under /people/ gives the whole member of data.linkedin, so a field selector
            // in the path makes no difference here. LinkedIn returns only the fields that the
            // selector names.
            if (linkedin.getString("access_token").equals(params.get("oauth2_access_token"))) {
                return member.toString();
            }
            return new JSONObject().put("errorCode", 0).put("message", "Invalid access token").put("status", 401).toString();
        }
        return null;
    }

    // ---- helpers ----

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static int nextId(JSONArray records, String idKey) throws JSONException {
        int next = 1;
        for (int i = 0; i < records.length(); i++) {
            next = Math.max(next, Integer.parseInt(records.getJSONObject(i).getString(idKey)) + 1);
        }
        return next;
    }
}
