package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * The shop as the cart and checkout tests reach it outside the screen under test: a call by route
 * name through the app's own ApiRequest (same session as the screens), whose reply is kept, and
 * logging in on the login screen.
 */
public class ShopCalls extends ContextWrapper {

    private final Map<String, String> replies = new HashMap<>();

    public ShopCalls(Context base) {
        super(base);
    }

    /** Puts a product in the session's cart, as its card's add-to-cart button does. */
    void add(String productId, String quantity) throws Exception {
        assertEquals("0", call("addToCart", params("product_id", productId, "quantity", quantity)).getString("error"));
    }

    JSONObject call(final String route, JSONObject params) throws Exception {
        replies.remove(route);
        new ApiRequest(this).sendRequest(1, route, params.toString());
        waitUntil(() -> replies.containsKey(route));
        return new JSONObject(replies.get(route));
    }

    static JSONObject params(String... keysAndValues) throws JSONException {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }


    public void languageResponse(String reply) {
        replies.put("language", reply);
    }

    public void addToCartResponse(String reply) {
        replies.put("addToCart", reply);
    }

    public void addMoneyResponse(String reply) {
        replies.put("addMoney", reply);
    }

    public void viewCartResponse(String reply) {
        replies.put("viewCart", reply);
    }

    public void getOrdersResponse(String reply) {
        replies.put("getOrders", reply);
    }

    public void confirmOrderResponse(String reply) {
        replies.put("confirmOrder", reply);
    }
}
