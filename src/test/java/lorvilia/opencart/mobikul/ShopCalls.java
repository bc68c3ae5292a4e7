package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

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

    /** The customer logs in on the login screen, which keeps them in the customerData prefs. */
    static void logIn(String email, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.login(null);
        waitUntil(login::isFinishing);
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
