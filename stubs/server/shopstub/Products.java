/*
 * Stand-in shop server: product listings (category, search, brand, filters, paging), the product
 * page, product reviews and the SOAP review detail.
 */
package shopstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers the shop's product calls from the in-memory data. The register method binds three form
 * actions to list, page and writeReview, and reviewDetail answers a SOAP call. Listings narrow the
 * products by category path, name search, brand and filter ids, then return one page of the
 * matches. Product pages merge in product_extras, the matching seller and the product's reviews. A
 * new review is stored with status "0", while the product page and the review detail only show
 * reviews whose status is "1".
 */
final class Products {

    private Products() {
    }

    static void register(final ShopServer server) {
        server.route("getProducts", (session, form) -> list(server, session, form));
        server.route("getProduct", (session, form) -> page(server, session, form.get("product_id")));
        server.route("writeProductReview", (session, form) -> writeReview(server, form));
    }

    /** Products of a category path, a search term or a brand, narrowed by filter ids, one page of them. */
    static JSONObject list(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        JSONArray products = server.data.getJSONArray("products");
        String path = form.get("path");
        String search = form.get("search");
        String manufacturer = form.get("manufacturer_id");
        Set<String> wanted = new HashSet<>();
        if (form.get("filter") != null && !form.get("filter").isEmpty()) {
            wanted.addAll(Arrays.asList(form.get("filter").split(",")));
        }
        JSONArray matches = new JSONArray();
        Set<String> usedFilters = new HashSet<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (path != null && !contains(ShopServer.array(product, "categories"), path)) {
                continue;
            }
            if (search != null && (search.trim().isEmpty()
                    || !product.getString("name").toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT)))) {
                continue;
            }
            if (manufacturer != null && !manufacturer.equals(product.optString("manufacturer_id"))) {
                continue;
            }
            Set<String> filters = filtersOf(server, product);
            usedFilters.addAll(filters);
            if (!wanted.isEmpty() && java.util.Collections.disjoint(filters, wanted)) {
                continue;
            }
            matches.put(product);
        }
        int limit = Math.max(1, parseInt(form.get("limit"), 10));
        int page = Math.max(1, parseInt(form.get("page"), 1));
        JSONArray cards = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(matches.length(), page * limit); i++) {
            cards.put(Catalog.card(server, session, matches.getJSONObject(i)));
        }
        return new JSONObject().put("error", "0")
                .put("total", String.valueOf(matches.length()))
                .put("products", cards)
                .put("filter_groups", filterGroups(server, usedFilters));
    }

    /** The filter groups, each with just the filters the listed products carry; groups left empty are dropped. */
    private static JSONArray filterGroups(ShopServer server, Set<String> used) throws JSONException {
        JSONArray groups = ShopServer.array(server.data, "filter_groups");
        JSONArray result = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray filters = new JSONArray();
            for (int j = 0; j < ShopServer.array(group, "filter").length(); j++) {
                JSONObject filter = group.getJSONArray("filter").getJSONObject(j);
                if (used.contains(filter.getString("filter_id"))) {
                    filters.put(filter);
                }
            }
            if (filters.length() > 0) {
                result.put(new JSONObject().put("filter_group_id", group.getString("filter_group_id"))
                        .put("name", group.getString("name")).put("filter", filters));
            }
        }
        return result;
    }

    /** The product page: details, prices in the session's currency, images, options, attributes and approved reviews. */
    static JSONObject page(ShopServer server, ShopServer.Session session, String productId) throws JSONException {
        JSONObject product = productId == null ? null : Catalog.product(server.data, productId);
        if (product == null) {
            return new JSONObject().put("error", "1").put("message", "Product not found!");
        }
        JSONObject extras = extras(server, productId);
        JSONObject card = Catalog.card(server, session, product);
        JSONObject reply = new JSONObject().put("error", "0")
                .put("product_id", productId)
                .put("name", product.getString("name"))
                .put("description", product.optString("description"))
                .put("price", card.getString("price"))
                .put("special", card.getString("special"))
                .put("model", extras.optString("model"))
                .put("sku", extras.optString("sku"))
                .put("weight", extras.optString("weight"))
                .put("manufacturer", brandName(server, product.optString("manufacturer_id")))
                .put("stock", product.optInt("quantity") > 0 ? "In Stock" : "Out Of Stock")
                .put("minimum", String.valueOf(Math.max(1, extras.optInt("minimum", 1))))
                .put("thumb", product.getString("image"));
        JSONArray images = new JSONArray().put(product.getString("image"));
        for (int i = 0; i < ShopServer.array(extras, "images").length(); i++) {
            images.put(extras.getJSONArray("images").getString(i));
        }
        reply.put("images", images);

        JSONArray options = new JSONArray();
        JSONArray given = ShopServer.array(extras, "options");
        for (int i = 0; i < given.length(); i++) {
            JSONObject option = given.getJSONObject(i);
            JSONObject shown = new JSONObject().put("product_option_id", option.getString("product_option_id"))
                    .put("name", option.getString("name")).put("type", option.getString("type"))
                    .put("required", option.optString("required", "0")).put("value", option.optString("value"));
            JSONArray values = new JSONArray();
            for (int j = 0; j < ShopServer.array(option, "product_option_value").length(); j++) {
                JSONObject value = option.getJSONArray("product_option_value").getJSONObject(j);
                double amount = value.optDouble("price", 0);
                values.put(new JSONObject().put("product_option_value_id", value.getString("product_option_value_id"))
                        .put("name", value.getString("name"))
                        .put("price", amount == 0 ? "false" : value.optString("price_prefix", "+") + Catalog.price(server, session, amount)));
            }
            options.put(shown.put("product_option_value", values));
        }
        reply.put("options", options);
        reply.put("attribute_groups", ShopServer.array(extras, "attribute_groups"));

        JSONArray reviews = new JSONArray();
        int ratingSum = 0;
        JSONArray all = ShopServer.array(server.data, "product_reviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (productId.equals(review.getString("product_id")) && "1".equals(review.optString("status"))) {
                reviews.put(new JSONObject().put("review_id", review.getString("review_id"))
                        .put("author", review.getString("author")).put("text", review.getString("text"))
                        .put("rating", String.valueOf(review.getInt("rating"))).put("date_added", review.getString("date_added")));
                ratingSum += review.getInt("rating");
            }
        }
        reply.put("reviews", reviews);
        reply.put("review_total", String.valueOf(reviews.length()));
        reply.put("rating", reviews.length() == 0 ? "0" : String.valueOf(Math.round((float) ratingSum / reviews.length())));
        JSONObject seller = sellerInfo(server, productId);
        if (seller != null) {
            reply.put("mp_info", seller);
        }
        return reply;
    }

    /** Checks a review as the shop does and keeps it for the webmaster's approval. */
    static JSONObject writeReview(ShopServer server, Map<String, String> form) throws JSONException {
        String productId = form.get("product_id");
        String name = form.get("name") == null ? "" : form.get("name").trim();
        String text = form.get("text") == null ? "" : form.get("text").trim();
        int rating = (int) parseDouble(form.get("rating"));
        String warning = null;
        if (productId == null || Catalog.product(server.data, productId) == null) {
            warning = "Warning: Product not found!";
        } else if (name.length() < 3 || name.length() > 25) {
            warning = "Warning: Review Name must be between 3 and 25 characters!";
        } else if (text.length() < 25 || text.length() > 1000) {
            warning = "Warning: Review Text must be between 25 and 1000 characters!";
        } else if (rating < 1 || rating > 5) {
            warning = "Warning: Please select a review rating!";
        }
        // The page treats a reply with "message" as accepted and shows "error" otherwise.
        if (warning != null) {
            return new JSONObject().put("error", warning);
        }
        if (!server.data.has("product_reviews")) {
            server.data.put("product_reviews", new JSONArray());
        }
        JSONArray reviews = server.data.getJSONArray("product_reviews");
        reviews.put(new JSONObject().put("review_id", String.valueOf(reviews.length() + 1)).put("product_id", productId)
                .put("author", name).put("text", text).put("rating", rating)
                .put("date_added", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date())).put("status", "0"));
        return new JSONObject().put("error", "0")
                .put("message", "Thank you for your review. It has been submitted to the webmaster for approval.");
    }

    /**
     * SOAP mobikulCustomerGetreviewDetail: args "attributes" holds {storeId, websiteId, reviewId, width}.
     * Returns the reply value, a JSON object as text.
     */
    static String reviewDetail(ShopServer server, Map<String, String> args) throws JSONException {
        String reviewId = new JSONObject(args.get("attributes")).optString("reviewId");
        JSONArray all = ShopServer.array(server.data, "product_reviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.getString("review_id").equals(reviewId) && "1".equals(review.optString("status"))) {
                JSONObject product = Catalog.product(server.data, review.getString("product_id"));
                JSONArray ratingData = new JSONArray();
                JSONArray ratings = review.optJSONArray("ratings");
                if (ratings == null) {
                    ratingData.put(new JSONObject().put("ratingCode", "Rating").put("ratingValue", String.valueOf(review.getInt("rating") * 20)));
                } else {
                    for (int j = 0; j < ratings.length(); j++) {
                        ratingData.put(new JSONObject().put("ratingCode", ratings.getJSONObject(j).getString("code"))
                                .put("ratingValue", String.valueOf(ratings.getJSONObject(j).getInt("value"))));
                    }
                }
                return new JSONObject().put("image", product.getString("image")).put("name", product.getString("name"))
                        .put("ratingData", ratingData).put("reviewDate", review.getString("date_added"))
                        .put("reviewDetail", review.getString("text")).put("rating", String.valueOf(review.getInt("rating")))
                        .toString();
            }
        }
        return new JSONObject().put("error", "1").put("message", "Review not found").toString();
    }

    /**
     * The seller block of a marketplace product: the seller in data.sellers whose "products" list names
     * the product, as {seller_id, data: {avatar, firstname, lastname, country, total_products}}.
     */
    private static JSONObject sellerInfo(ShopServer server, String productId) throws JSONException {
        JSONArray sellers = ShopServer.array(server.data, "sellers");
        for (int i = 0; i < sellers.length(); i++) {
            JSONObject seller = sellers.getJSONObject(i);
            JSONArray sold = ShopServer.array(seller, "products");
            if (contains(sold, productId)) {
                return new JSONObject().put("seller_id", seller.getString("seller_id"))
                        .put("data", new JSONObject().put("avatar", seller.optString("avatar"))
                                .put("firstname", seller.optString("firstname")).put("lastname", seller.optString("lastname"))
                                .put("country", seller.optString("country")).put("total_products", String.valueOf(sold.length())));
            }
        }
        return null;
    }

    private static JSONObject extras(ShopServer server, String productId) {
        JSONObject all = server.data.optJSONObject("product_extras");
        JSONObject extras = all == null ? null : all.optJSONObject(productId);
        return extras == null ? new JSONObject() : extras;
    }

    /** A product's filter ids: those on the product and those its extras add. */
    private static Set<String> filtersOf(ShopServer server, JSONObject product) throws JSONException {
        Set<String> filters = new HashSet<>();
        List<JSONArray> lists = Arrays.asList(ShopServer.array(product, "filters"),
                ShopServer.array(extras(server, product.getString("product_id")), "filters"));
        for (JSONArray list : lists) {
            for (int i = 0; i < list.length(); i++) {
                filters.add(list.getString(i));
            }
        }
        return filters;
    }

    private static String brandName(ShopServer server, String manufacturerId) throws JSONException {
        JSONArray brands = ShopServer.array(server.data, "brands");
        for (int i = 0; i < brands.length(); i++) {
            if (brands.getJSONObject(i).getString("manufacturer_id").equals(manufacturerId)) {
                return brands.getJSONObject(i).getString("name");
            }
        }
        return "";
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
