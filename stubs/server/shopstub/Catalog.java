/*
 * Stand-in shop server: the catalogue routes (home page, languages and currencies).
 */
package shopstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {

    private Catalog() {
    }

    static void register(final ShopServer server) {
        server.route("getHomepage", (session, form) -> homepage(server, session));
        server.route("language", (session, form) -> {
            // Only the session's code changes; nothing served here is translated, so replies stay
            // in the same wording whatever language is chosen.
            session.language = form.get("code");
            return new JSONObject().put("error", "0").put("message", "Language changed.");
        });
        server.route("currency", (session, form) -> {
            session.currency = form.get("code");
            return new JSONObject().put("error", "0").put("message", "Currency changed.");
        });
        server.route("addToCart", (session, form) -> addToCart(server, session, form.get("product_id"),
                Integer.parseInt(form.containsKey("quantity") ? form.get("quantity") : "1"), form.get("option")));
        server.route("addToWishlist", (session, form) -> {
            if (session.customer == null) {
                return new JSONObject().put("error", "1").put("message", "You must log in to save products to your wish list.");
            }
            JSONObject product = product(server.data, form.get("product_id"));
            if (product == null) {
                return new JSONObject().put("error", "1").put("message", "Product not found.");
            }
            JSONArray wishlist = session.customer.optJSONArray("wishlist");
            if (wishlist == null) {
                session.customer.put("wishlist", wishlist = new JSONArray());
            }
            boolean listed = false;
            for (int i = 0; i < wishlist.length(); i++) {
                listed |= product.getString("product_id").equals(wishlist.getJSONObject(i).getString("product_id"));
            }
            if (!listed) {
                wishlist.put(new JSONObject().put("product_id", product.getString("product_id")).put("qty", "1"));
            }
            return new JSONObject().put("error", "0").put("message", "Success: You have added " + product.getString("name") + " to your wish list!");
        });
    }

    static JSONObject homepage(ShopServer server, ShopServer.Session session) throws JSONException {
        JSONObject data = server.data;
        JSONObject reply = new JSONObject().put("error", "0");
        reply.put("languages", new JSONObject().put("code", session.language).put("languages", data.getJSONArray("languages")));
        reply.put("currencies", new JSONObject().put("code", session.currency).put("currencies", data.getJSONArray("currencies")));
        reply.put("theme_type", data.getInt("theme_type"));
        reply.put("versionCode", data.getString("versionCode"));
        reply.put("categories", data.getJSONArray("categories"));
        reply.put("brands", data.getJSONArray("brands"));
        JSONArray featured = new JSONArray();
        JSONArray ids = data.getJSONArray("featured");
        for (int i = 0; i < ids.length(); i++) {
            featured.put(card(server, session, product(data, ids.getString(i))));
        }
        reply.put("featuredProducts", featured);
        return reply;
    }

    /** Puts the product in the session's cart, or adds to the line with the same options; the reply's total counts the items. */
    static JSONObject addToCart(ShopServer server, ShopServer.Session session, String productId, int quantity, String option) throws JSONException {
        JSONObject product = product(server.data, productId);
        if (product == null) {
            return new JSONObject().put("error", "1").put("message", "Product not found.");
        }
        JSONObject options = option == null || option.isEmpty() ? new JSONObject() : new JSONObject(option);
        JSONObject line = null;
        for (int i = 0; i < session.cart.length(); i++) {
            JSONObject existing = session.cart.getJSONObject(i);
            if (existing.getString("product_id").equals(productId) && existing.getJSONObject("option").toString().equals(options.toString())) {
                line = existing;
            }
        }
        if (line == null) {
            line = new JSONObject().put("key", productId + ":" + session.cart.length()).put("product_id", productId)
                    .put("quantity", 0).put("option", options);
            session.cart.put(line);
        }
        line.put("quantity", line.getInt("quantity") + quantity);
        return new JSONObject().put("error", "0")
                .put("message", "Success: You have added " + product.getString("name") + " to your shopping cart!")
                .put("total", cartTotal(server, session));
    }

    static int cartCount(ShopServer.Session session) throws JSONException {
        int count = 0;
        for (int i = 0; i < session.cart.length(); i++) {
            count += session.cart.getJSONObject(i).getInt("quantity");
        }
        return count;
    }

    /** The cart's size as the shop words it: "N item(s) - $T". */
    static String cartTotal(ShopServer server, ShopServer.Session session) throws JSONException {
        double amount = 0;
        for (int i = 0; i < session.cart.length(); i++) {
            JSONObject line = session.cart.getJSONObject(i);
            JSONObject product = product(server.data, line.getString("product_id"));
            double unit = product == null ? line.optDouble("price", 0)
                    : product.optDouble("special", product.getDouble("price"));
            amount += unit * line.getInt("quantity");
        }
        return cartCount(session) + " item(s) - " + price(server, session, amount);
    }

    static JSONObject product(JSONObject data, String productId) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("product_id").equals(productId)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    /** A product as a list card shows it: prices in the session's currency, "false" when there is no special. */
    static JSONObject card(ShopServer server, ShopServer.Session session, JSONObject product) throws JSONException {
        return new JSONObject()
                .put("product_id", product.getString("product_id"))
                .put("name", product.getString("name"))
                .put("thumb", product.getString("image"))
                .put("simple", product.optBoolean("simple"))
                .put("price", price(server, session, product.getDouble("price")))
                .put("special", "false".equals(product.optString("special")) ? "false" : price(server, session, product.getDouble("special")));
    }

    static String price(ShopServer server, ShopServer.Session session, double amount) throws JSONException {
        JSONArray currencies = server.data.getJSONArray("currencies");
        for (int i = 0; i < currencies.length(); i++) {
            JSONObject currency = currencies.getJSONObject(i);
            if (currency.getString("code").equals(session.currency)) {
                return currency.getString("symbol") + String.format(java.util.Locale.US, "%.2f", amount * currency.getDouble("rate"));
            }
        }
        return String.format(java.util.Locale.US, "%.2f", amount);
    }
}
