/*
 * Stand-in shop server: the marketplace. Sellers (data.sellers, each a customer with is_seller)
 * with their products, feedbacks and messages; the marketplace home; a seller's profile, contact
 * and review; the seller's dashboard and order list, both made from the order lines that carry the
 * seller's id (data.orders); and the geocoding service the maps ask (places from data.places).
 */
package shopstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Registers six named routes on the server, whose handlers read and change the shared JSON held in
 * server.data. The marketplace home lists sellers by join date and their products by descending
 * product id. A profile gathers a seller's products, approved product reviews and averaged
 * feedback, while contact and review add messages and feedbacks to the seller record. The order
 * list and the dashboard both start from sellerOrders, which keeps only the order lines tagged
 * with the logged-in seller's id. The order list then filters and pages those orders, and the
 * dashboard totals them for today against yesterday, per chart point and per country. geocode
 * answers geocoding queries from the places list and is not one of the registered routes.
 */
final class Sellers {

    /** Seller orders per page of the seller's order list. */
    static final int PAGE_SIZE = 4;
    /** The latest orders the dashboard shows. */
    static final int LATEST_ORDERS = 5;
    static final String TEXT_LOGIN = "Please log in to contact the seller or to write a review.";

    private Sellers() {
    }

    static void register(final ShopServer server) {
        server.route("getSellData", (session, form) -> sellData(server, session));
        server.route("getSellerProfile", (session, form) -> profile(server, session, form.get("id")));
        server.route("contactSeller", (session, form) -> contact(server, session, form));
        server.route("writeReview", (session, form) -> review(server, session, form));
        server.route("getDashbordData", (session, form) -> dashboard(server, session, form.get("range")));
        server.route("getSellerOrders", (session, form) -> orders(server, session, form));
    }

    private static JSONObject reply(String error, String message) throws JSONException {
        return new JSONObject().put("error", error).put("message", message);
    }

    // ---- sellers and their products ----

    static JSONObject seller(JSONObject data, String sellerId) throws JSONException {
        JSONArray sellers = ShopServer.array(data, "sellers");
        for (int i = 0; i < sellers.length(); i++) {
            if (sellers.getJSONObject(i).getString("seller_id").equals(sellerId)) {
                return sellers.getJSONObject(i);
            }
        }
        return null;
    }

    /** The id of the seller who sells the product, or "0" for the shop's own products (as order lines keep it). */
    static String sellerIdOf(JSONObject data, String productId) throws JSONException {
        JSONArray sellers = ShopServer.array(data, "sellers");
        for (int i = 0; i < sellers.length(); i++) {
            JSONArray products = ShopServer.array(sellers.getJSONObject(i), "products");
            for (int j = 0; j < products.length(); j++) {
                if (products.getString(j).equals(productId)) {
                    return sellers.getJSONObject(i).getString("seller_id");
                }
            }
        }
        return "0";
    }

    private static JSONObject customer(JSONObject data, String customerId) throws JSONException {
        JSONArray customers = ShopServer.array(data, "customers");
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("customer_id").equals(customerId)) {
                return customers.getJSONObject(i);
            }
        }
        return null;
    }

    /** The logged-in customer's seller record, or null when the visitor is no seller. */
    private static JSONObject sessionSeller(ShopServer server, ShopServer.Session session) throws JSONException {
        if (session.customer == null || !session.customer.optBoolean("is_seller")) {
            return null;
        }
        return seller(server.data, session.customer.getString("customer_id"));
    }

    /** The seller's account record where there is one (name, e-mail, telephone), else the seller record. */
    private static JSONObject account(JSONObject data, JSONObject seller) throws JSONException {
        JSONObject account = customer(data, seller.getString("seller_id"));
        return account == null ? seller : account;
    }

    private static List<JSONObject> products(ShopServer server, JSONObject seller) throws JSONException {
        List<JSONObject> products = new ArrayList<>();
        JSONArray ids = ShopServer.array(seller, "products");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject product = Catalog.product(server.data, ids.getString(i));
            if (product != null) {
                products.add(product);
            }
        }
        return products;
    }

    private static boolean hasOptions(ShopServer server, String productId) {
        JSONObject extras = server.data.optJSONObject("product_extras");
        JSONObject product = extras == null ? null : extras.optJSONObject(productId);
        return product != null && ShopServer.array(product, "options").length() > 0;
    }

    /** The product's approved reviews. */
    private static List<JSONObject> productReviews(ShopServer server, String productId) throws JSONException {
        List<JSONObject> reviews = new ArrayList<>();
        JSONArray all = ShopServer.array(server.data, "product_reviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (productId.equals(review.getString("product_id")) && "1".equals(review.optString("status"))) {
                reviews.add(review);
            }
        }
        return reviews;
    }

    /** The average review rating, rounded, or null when the product has no reviews. */
    private static String rating(ShopServer server, String productId) throws JSONException {
        List<JSONObject> reviews = productReviews(server, productId);
        if (reviews.isEmpty()) {
            return null;
        }
        int sum = 0;
        for (JSONObject review : reviews) {
            sum += review.getInt("rating");
        }
        return String.valueOf(Math.round((float) sum / reviews.size()));
    }

    // ---- marketplace home ----

    /** Long-time sellers (the longest with the shop first) and the latest products (newest first). */
    static JSONObject sellData(ShopServer server, ShopServer.Session session) throws JSONException {
        List<JSONObject> sellers = new ArrayList<>();
        JSONArray all = ShopServer.array(server.data, "sellers");
        for (int i = 0; i < all.length(); i++) {
            sellers.add(all.getJSONObject(i));
        }
        sellers.sort((a, b) -> date(a.optString("date_joined")).compareTo(date(b.optString("date_joined"))));
        JSONArray partners = new JSONArray();
        List<JSONObject[]> latest = new ArrayList<>();
        for (JSONObject seller : sellers) {
            JSONObject account = account(server.data, seller);
            List<JSONObject> products = products(server, seller);
            partners.put(new JSONObject().put("customer_id", seller.getString("seller_id"))
                    .put("thumb", seller.optString("avatar"))
                    .put("name", account.getString("firstname") + " " + account.getString("lastname"))
                    .put("country", seller.optString("country", "null").isEmpty() ? "null" : seller.optString("country", "null"))
                    .put("total_products", String.valueOf(products.size())));
            for (JSONObject product : products) {
                latest.add(new JSONObject[]{product, seller, account});
            }
        }
        // A higher product id is a later product.
        latest.sort((a, b) -> Integer.compare(Integer.parseInt(b[0].optString("product_id", "0")), Integer.parseInt(a[0].optString("product_id", "0"))));
        JSONArray cards = new JSONArray();
        for (JSONObject[] entry : latest) {
            JSONObject product = entry[0];
            String productId = product.getString("product_id");
            String rating = rating(server, productId);
            cards.put(Catalog.card(server, session, product)
                    .put("description", plain(product.optString("description")))
                    .put("rating", rating == null ? "null" : rating)
                    .put("tax", "false")
                    .put("hasOption", hasOptions(server, productId) ? "true" : "false")
                    .put("avatar", entry[1].optString("avatar"))
                    .put("seller_name", entry[2].getString("firstname") + " " + entry[2].getString("lastname"))
                    .put("country", entry[1].optString("country", "null").isEmpty() ? "null" : entry[1].optString("country", "null")));
        }
        return new JSONObject().put("error", "0").put("data", new JSONObject()
                .put("text_long_time_seller", "Long time sellers")
                .put("partners", partners)
                .put("text_latest_product", "Latest products")
                .put("latest", cards));
    }

    // ---- a seller's profile ----

    static JSONObject profile(ShopServer server, ShopServer.Session session, String sellerId) throws JSONException {
        JSONObject seller = sellerId == null ? null : seller(server.data, sellerId);
        if (seller == null) {
            return reply("1", "Warning: Seller not found!");
        }
        JSONObject account = account(server.data, seller);
        JSONObject reply = new JSONObject().put("error", "0")
                .put("avatar", seller.optString("avatar"))
                .put("companybanner", seller.optString("companybanner"))
                .put("text_from", "From")
                .put("country", seller.optString("country"))
                .put("firstname", account.getString("firstname"))
                .put("lastname", account.getString("lastname"))
                .put("telephone", account.optString("telephone"))
                .put("email", account.optString("email"))
                .put("facebookid", seller.optString("facebookid"))
                .put("twitterid", seller.optString("twitterid"))
                // The shop keeps descriptions as escaped HTML.
                .put("shortprofile", escape(seller.optString("shortprofile")))
                .put("companydescription", escape(seller.optString("companydescription")))
                .put("companylocality", seller.optString("companylocality"))
                .put("text_empty", "This seller has no products yet.")
                .put("text_price", "Price:")
                .put("text_value", "Value")
                .put("text_quality", "Quality")
                .put("text_login", TEXT_LOGIN);

        JSONArray products = new JSONArray();
        JSONArray reviews = new JSONArray();
        for (JSONObject product : products(server, seller)) {
            String productId = product.getString("product_id");
            String rating = rating(server, productId);
            products.put(Catalog.card(server, session, product)
                    .put("description", product.optString("description"))
                    .put("hasOption", hasOptions(server, productId) ? "true" : "false")
                    .put("rating", rating == null ? "0" : rating)
                    .put("stock", product.optInt("quantity") > 0 ? "true" : "false"));
            for (JSONObject review : productReviews(server, productId)) {
                reviews.put(new JSONObject().put("author", review.getString("author"))
                        .put("date_added", review.getString("date_added"))
                        .put("text", review.getString("text"))
                        .put("rating", String.valueOf(review.getInt("rating"))));
            }
        }
        reply.put("products", products).put("reviews", reviews);

        JSONArray feedbacks = new JSONArray();
        double sum = 0;
        JSONArray given = ShopServer.array(seller, "feedbacks");
        for (int i = 0; i < given.length(); i++) {
            JSONObject feedback = given.getJSONObject(i);
            feedbacks.put(new JSONObject().put("nickname", feedback.getString("nickname"))
                    .put("createdate", feedback.getString("createdate"))
                    .put("review", feedback.getString("review"))
                    .put("feedprice", String.valueOf(feedback.getInt("feedprice")))
                    .put("feedvalue", String.valueOf(feedback.getInt("feedvalue")))
                    .put("feedquality", String.valueOf(feedback.getInt("feedquality"))));
            sum += (feedback.getInt("feedprice") + feedback.getInt("feedvalue") + feedback.getInt("feedquality")) / 3.0;
        }
        reply.put("feedbacks", feedbacks);
        if (feedbacks.length() > 0) {
            reply.put("average_rating", String.format(Locale.US, "%.1f", sum / feedbacks.length()));
        }
        return reply;
    }

    /** A logged-in customer's message to the seller; the seller finds it in the seller's messages. */
    static JSONObject contact(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        if (session.customer == null) {
            return reply("1", TEXT_LOGIN);
        }
        JSONObject seller = seller(server.data, String.valueOf(form.get("seller_id")));
        String subject = form.get("subject") == null ? "" : form.get("subject").trim();
        String message = form.get("message") == null ? "" : form.get("message").trim();
        if (seller == null) {
            return reply("1", "Warning: Seller not found!");
        }
        if (subject.isEmpty() || message.isEmpty()) {
            return reply("1", "Warning: Please enter a subject and a message!");
        }
        if (!seller.has("messages")) {
            seller.put("messages", new JSONArray());
        }
        seller.getJSONArray("messages").put(new JSONObject()
                .put("customer_id", session.customer.getString("customer_id"))
                .put("subject", subject).put("message", message).put("date_added", today()));
        return reply("0", "Your message has been sent to the seller.");
    }

    /** A logged-in customer's feedback on the seller: a name, a text and the three ratings (1 to 5). */
    static JSONObject review(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        String warning = null;
        JSONObject seller = seller(server.data, String.valueOf(form.get("seller_id")));
        String name = form.get("name") == null ? "" : form.get("name").trim();
        String text = form.get("text") == null ? "" : form.get("text").trim();
        int[] ratings = {stars(form.get("price_rating")), stars(form.get("value_rating")), stars(form.get("quality_rating"))};
        if (session.customer == null) {
            warning = TEXT_LOGIN;
        } else if (seller == null) {
            warning = "Warning: Seller not found!";
        } else if (name.isEmpty() || text.isEmpty()) {
            warning = "Warning: Please enter your name and your review!";
        } else if (ratings[0] == 0 || ratings[1] == 0 || ratings[2] == 0) {
            warning = "Warning: Please rate the price, the value and the quality!";
        }
        if (warning != null) {
            return new JSONObject().put("error", "1").put("data", new JSONObject().put("text", warning));
        }
        if (!seller.has("feedbacks")) {
            seller.put("feedbacks", new JSONArray());
        }
        seller.getJSONArray("feedbacks").put(new JSONObject()
                .put("customer_id", session.customer.getString("customer_id"))
                .put("nickname", name).put("createdate", today()).put("review", text)
                .put("feedprice", ratings[0]).put("feedvalue", ratings[1]).put("feedquality", ratings[2]));
        return new JSONObject().put("error", "0").put("data", new JSONObject().put("text", "Thank you for your review."));
    }

    /** 1 to 5 stars from "4.0"; 0 for an unrated bar ("null", "0.0") or anything else. */
    private static int stars(String value) {
        try {
            int stars = Math.round(Float.parseFloat(value));
            return stars >= 1 && stars <= 5 ? stars : 0;
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    // ---- the seller's orders ----

    /** One order as the seller sees it: just the lines of the seller's products. */
    private static final class SellerOrder {
        final JSONObject order;
        final List<JSONObject> lines = new ArrayList<>();
        final Date date;

        SellerOrder(JSONObject order) {
            this.order = order;
            this.date = date(order.optString("date_added"));
        }

        double amount() throws JSONException {
            double amount = 0;
            for (JSONObject line : lines) {
                amount += line.getDouble("price") * line.getInt("quantity");
            }
            return amount;
        }

        String customerName() throws JSONException {
            return order.getString("firstname") + " " + order.getString("lastname");
        }

        String country() {
            JSONObject address = order.optJSONObject("payment_address");
            return address == null ? "" : address.optString("country");
        }
    }

    /** The orders holding the seller's products, newest first. */
    private static List<SellerOrder> sellerOrders(ShopServer server, String sellerId) throws JSONException {
        List<SellerOrder> orders = new ArrayList<>();
        JSONArray all = ShopServer.array(server.data, "orders");
        for (int i = 0; i < all.length(); i++) {
            SellerOrder sellerOrder = new SellerOrder(all.getJSONObject(i));
            JSONArray lines = ShopServer.array(sellerOrder.order, "products");
            for (int j = 0; j < lines.length(); j++) {
                if (sellerId.equals(lines.getJSONObject(j).optString("seller_id"))) {
                    sellerOrder.lines.add(lines.getJSONObject(j));
                }
            }
            if (!sellerOrder.lines.isEmpty()) {
                orders.add(sellerOrder);
            }
        }
        orders.sort((a, b) -> {
            int byDate = b.date.compareTo(a.date);
            return byDate != 0 ? byDate : Integer.compare(Integer.parseInt(b.order.optString("order_id", "0")),
                    Integer.parseInt(a.order.optString("order_id", "0")));
        });
        return orders;
    }

    /** The seller's orders a page at a time, narrowed by order id, date (yyyy-MM-dd), customer name and status. */
    static JSONObject orders(ShopServer server, ShopServer.Session session, Map<String, String> form) throws JSONException {
        JSONObject seller = sessionSeller(server, session);
        if (seller == null) {
            return reply("1", session.customer == null ? "Please log in to your account first." : "Warning: You are not a seller!");
        }
        String orderId = form.getOrDefault("filter_order", "").trim();
        String date = form.getOrDefault("filter_date", "").trim();
        String name = form.getOrDefault("filter_name", "").trim().toLowerCase(Locale.US);
        String status = form.getOrDefault("filter_status", "").trim();
        List<SellerOrder> matching = new ArrayList<>();
        for (SellerOrder order : sellerOrders(server, seller.getString("seller_id"))) {
            if ((orderId.isEmpty() || orderId.equals(order.order.getString("order_id")))
                    && (date.isEmpty() || date.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(order.date)))
                    && (name.isEmpty() || order.customerName().toLowerCase(Locale.US).contains(name))
                    && (status.isEmpty() || status.equalsIgnoreCase(order.order.getString("status")))) {
                matching.add(order);
            }
        }
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(form.get("page")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(matching.size(), page * PAGE_SIZE); i++) {
            SellerOrder order = matching.get(i);
            StringBuilder productNames = new StringBuilder();
            for (JSONObject line : order.lines) {
                productNames.append(productNames.length() == 0 ? "" : ", ").append(line.getString("name")).append(" x ").append(line.getInt("quantity"));
            }
            rows.put(new JSONObject().put("order_id", order.order.getString("order_id"))
                    .put("date_added", order.order.getString("date_added"))
                    .put("name", order.customerName())
                    .put("orderstatus", order.order.getString("status"))
                    .put("total", Catalog.price(server, session, order.amount()))
                    .put("productname", productNames.toString()));
        }
        JSONArray statuses = new JSONArray();
        JSONArray given = ShopServer.array(server.data, "order_statuses");
        for (int i = 0; i < given.length(); i++) {
            statuses.put(new JSONObject().put("name", given.getJSONObject(i).getString("name")));
        }
        return new JSONObject().put("error", "0").put("data", new JSONObject()
                .put("orders", rows)
                .put("order_statuses", statuses)
                .put("orderTotals", String.valueOf(matching.size())));
    }

    // ---- the seller's dashboard ----

    /**
     * The totals (orders, sales, customers, each with today's change against yesterday in percent),
     * the chart of orders and customers over the range (today by hour, this week by day, this month
     * by day, this year by month), the orders per country for the map and the latest orders.
     */
    static JSONObject dashboard(ShopServer server, ShopServer.Session session, String range) throws JSONException {
        JSONObject seller = sessionSeller(server, session);
        if (seller == null) {
            return reply("1", session.customer == null ? "Please log in to your account first." : "Warning: You are not a seller!");
        }
        List<SellerOrder> orders = sellerOrders(server, seller.getString("seller_id"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());

        double sales = 0;
        double[] salesOn = new double[2];
        int[] ordersOn = new int[2];
        Set<String> customers = new HashSet<>();
        List<Set<String>> customersOn = new ArrayList<>();
        customersOn.add(new HashSet<>());
        customersOn.add(new HashSet<>());
        Map<String, double[]> countries = new LinkedHashMap<>();
        for (SellerOrder order : orders) {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(order.date);
            int on = day.equals(today) ? 0 : day.equals(yesterday) ? 1 : -1;
            sales += order.amount();
            customers.add(order.order.getString("customer_id"));
            if (on >= 0) {
                ordersOn[on]++;
                salesOn[on] += order.amount();
                customersOn.get(on).add(order.order.getString("customer_id"));
            }
            double[] country = countries.get(order.country());
            if (country == null) {
                countries.put(order.country(), country = new double[2]);
            }
            country[0]++;
            country[1] += order.amount();
        }

        JSONObject data = new JSONObject()
                .put("order", card("Total Orders", ordersOn[0], ordersOn[1], String.valueOf(orders.size())))
                .put("sale", card("Total Sales", salesOn[0], salesOn[1], Catalog.price(server, session, sales)))
                .put("customer", card("Total Customers", customersOn.get(0).size(), customersOn.get(1).size(), String.valueOf(customers.size())))
                .put("chart", new JSONObject().put("text_day", "Today").put("text_week", "Week")
                        .put("text_month", "Month").put("text_year", "Year"))
                .put("chartdata", chart(orders, range));

        JSONArray mapdata = new JSONArray();
        for (Map.Entry<String, double[]> country : countries.entrySet()) {
            mapdata.put(new JSONObject().put("country", country.getKey())
                    .put("total", (int) country.getValue()[0])
                    .put("amount", Catalog.price(server, session, country.getValue()[1])));
        }
        data.put("mapdata", mapdata);

        JSONArray latest = new JSONArray();
        for (SellerOrder order : orders.subList(0, Math.min(LATEST_ORDERS, orders.size()))) {
            latest.put(new JSONObject().put("order_id", order.order.getString("order_id"))
                    .put("date_added", order.order.getString("date_added"))
                    .put("customer", order.customerName())
                    .put("total", Catalog.price(server, session, order.amount()))
                    .put("status", order.order.getString("status")));
        }
        data.put("orders", latest);
        return new JSONObject().put("error", "0").put("data", data);
    }

    /** A totals card; the percentage is today's change against yesterday, 0 when yesterday had nothing. */
    private static JSONObject card(String heading, double today, double yesterday, String total) throws JSONException {
        long percentage = yesterday > 0 ? Math.round((today - yesterday) / yesterday * 100) : 0;
        return new JSONObject().put("heading_title", heading).put("percentage", String.valueOf(percentage)).put("total", total);
    }

    /** xaxis [[i, label]] with order.data and customer.data [[i, count]] per point of the range. */
    private static JSONObject chart(List<SellerOrder> orders, String asked) throws JSONException {
        String range = asked == null ? "month" : asked.trim().toLowerCase(Locale.US);
        if (!range.equals("today") && !range.equals("week") && !range.equals("year")) {
            range = "month";
        }
        Calendar now = Calendar.getInstance();
        List<String> labels = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (range.equals("today")) {
            for (int hour = 0; hour < 24; hour++) {
                labels.add(String.valueOf(hour));
                keys.add(day.format(now.getTime()) + " " + hour);
            }
        } else if (range.equals("week")) {
            Calendar start = (Calendar) now.clone();
            start.add(Calendar.DAY_OF_MONTH, -(now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
            for (int i = 0; i < 7; i++) {
                labels.add(new SimpleDateFormat("EEE", Locale.US).format(start.getTime()));
                keys.add(day.format(start.getTime()));
                start.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (range.equals("month")) {
            Calendar start = (Calendar) now.clone();
            for (int i = 1; i <= now.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                start.set(Calendar.DAY_OF_MONTH, i);
                labels.add(String.valueOf(i));
                keys.add(day.format(start.getTime()));
            }
        } else {
            Calendar start = (Calendar) now.clone();
            start.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < 12; i++) {
                start.set(Calendar.MONTH, i);
                labels.add(new SimpleDateFormat("MMM", Locale.US).format(start.getTime()));
                keys.add(new SimpleDateFormat("yyyy-MM", Locale.US).format(start.getTime()));
            }
        }
        int[] orderCounts = new int[keys.size()];
        List<Set<String>> buyers = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            buyers.add(new HashSet<>());
        }
        for (SellerOrder order : orders) {
            Calendar when = Calendar.getInstance();
            when.setTime(order.date);
            String key = range.equals("today") ? day.format(order.date) + " " + when.get(Calendar.HOUR_OF_DAY)
                    : range.equals("year") ? new SimpleDateFormat("yyyy-MM", Locale.US).format(order.date) : day.format(order.date);
            int index = keys.indexOf(key);
            if (index >= 0) {
                orderCounts[index]++;
                buyers.get(index).add(order.order.getString("customer_id"));
            }
        }
        JSONArray xaxis = new JSONArray();
        JSONArray orderData = new JSONArray();
        JSONArray customerData = new JSONArray();
        for (int i = 0; i < keys.size(); i++) {
            xaxis.put(new JSONArray().put(i).put(labels.get(i)));
            orderData.put(new JSONArray().put(i).put(orderCounts[i]));
            customerData.put(new JSONArray().put(i).put(buyers.get(i).size()));
        }
        return new JSONObject().put("range", range).put("xaxis", xaxis)
                .put("order", new JSONObject().put("label", "Orders").put("data", orderData))
                .put("customer", new JSONObject().put("label", "Customers").put("data", customerData));
    }

    // ---- geocoding (maps.googleapis.com / maps.google.com: /maps/api/geocode/json?address=...) ----

    /** Google's geocoding answer for the place named by the query's address, from data.places. */
    static JSONObject geocode(ShopServer server, String rawQuery) throws JSONException {
        // Only the address parameter is read, and any key or other parameter is ignored, whereas
        // Google's geocoding service answers REQUEST_DENIED to a request without a valid API key.
        String address = "";
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            if (pair.startsWith("address=")) {
                try {
                    address = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8.name()).trim();
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        JSONArray places = ShopServer.array(server.data, "places");
        // A place is found only when its name equals, ignoring case, the whole address or the part
        // before its first comma, so "Paris, France" matches a place named "Paris". Google's
        // service resolves free-form addresses and can return several results that also carry
        // address_components, place_id and types, whereas this returns one result with
        // formatted_address and geometry.location.
        for (String name : new String[]{address, address.split(",")[0].trim()}) {
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                if (!name.isEmpty() && place.getString("name").equalsIgnoreCase(name)) {
                    return new JSONObject().put("status", "OK").put("results", new JSONArray().put(new JSONObject()
                            .put("formatted_address", place.getString("name"))
                            .put("geometry", new JSONObject().put("location", new JSONObject()
                                    .put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"))))));
                }
            }
        }
        // A missing or empty address also ends here as ZERO_RESULTS, whereas Google answers
        // INVALID_REQUEST when the address parameter is missing.
        return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
    }

    // ---- helpers ----

    /** A date the shop keeps ("dd/MM/yyyy", optionally with a time, or "yyyy-MM-dd ..."); the epoch if none. */
    static Date date(String value) {
        for (String pattern : new String[]{"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return new Date(0);
    }

    private static String today() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    private static String escape(String html) {
        return html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The text of a description, without its markup (the home screen's cards show it as is). */
    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", "").trim();
    }
}
