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
