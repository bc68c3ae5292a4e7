/*
 * Posts one call of the shop's API through a shared Volley queue and routes the reply back to the
 * calling context by reflection. sendRequest turns a JSON parameter object into form fields and
 * adds the session token from the customerData preferences. On a reply it saves any new token
 * before calling deliver, which picks a public handler by name. A screen that sends method "x"
 * must declare xResponse(String), and also xResponseLazyLoad(String) if it loads later pages.
 */
package lorvilia.opencart.mobikul.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lorvilia.opencart.mobikul.config.AppConfig;
import lorvilia.opencart.mobikul.util.RequestUtils;

/**
 * Sends one call of the shop's API and hands the reply to the context's
 * public {@code <name>Response(String)} (or {@code <name>ResponseLazyLoad(String)} for a later page).
 */
public class ApiRequest {

    /**
     * Shared by every ApiRequest; queue() rebuilds it whenever the application context it was made
     * for changes.
     */
    private static RequestQueue requestQueue;
    private static Context queueContext;
    private final Context context;

    public ApiRequest(Context context) {
        this.context = context;
    }

    public void sendRequest(int method, final String name, String jsonParams) {
        final SharedPreferences customerPrefs = context.getSharedPreferences("customerData", Context.MODE_PRIVATE);
        final Map<String, String> params = new LinkedHashMap<>();
        boolean laterPage = false;
        try {
            JSONObject json = new JSONObject(jsonParams);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys go into the LinkedHashMap in the order the JSON yields them, and the body
                // lists fields in that order.
                params.put(key, RequestUtils.nullToEmpty(json.get(key)).toString());
            }
            // A page above 1, as in {"page":2}, marks a later page; a missing page counts as 1.
            laterPage = json.optInt("page", 1) > 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Added after the loop, so it overrides any wk_token in the parameters; with no stored
        // token the fixed placeholder is sent.
        params.put("wk_token", customerPrefs.getString("wk_token", "Session_Not_Loggin"));
        final boolean lazyLoad = laterPage;

        StringRequest request = new StringRequest(method, AppConfig.URL + name, new Response.Listener<String>() {
            @Override
            public void onResponse(String reply) {
                try {
                    JSONObject replyJson = new JSONObject(reply);
                    // The token is stored so the next request carries it; a reply that is not a
                    // JSON object is still delivered unchanged.
                    if (replyJson.has("wk_token")) {
                        customerPrefs.edit().putString("wk_token", replyJson.getString("wk_token")).apply();
                    }
                } catch (JSONException e) {
                    Log.d("ApiRequest", name + " reply is not a JSON object");
                }
                deliver(name, reply, lazyLoad);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failed calls are only logged, so no handler of the context runs for them.
                Log.d("ApiRequest", name + " failed: " + error);
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                StringBuilder body = new StringBuilder();
                try {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // Each value is URL-encoded as UTF-8 before RequestUtils.buildParam pairs
                        // it with its key.
                        body.append(RequestUtils.buildParam(param.getKey(), URLEncoder.encode(param.getValue(), "UTF-8")));
                    }
                    return body.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new AuthFailureError(e.getMessage());
                }
            }
        };
        // A 60-second timeout and zero retries, so a slow call is not posted a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue(context).add(request);
    }

    /**
     * For a later page the lazy-load handler is tried first, and the plain handler is used when
     * the context has none. A handler that throws surfaces as a RuntimeException around its own
     * exception, not the reflection wrapper.
     */
    private void deliver(String name, String reply, boolean lazyLoad) {
        Method handler = null;
        try {
            if (lazyLoad) {
                handler = findHandler(name + "ResponseLazyLoad");
            }
            if (handler == null) {
                handler = findHandler(name + "Response");
            }
            if (handler == null) {
                Log.d("ApiRequest", context.getClass().getSimpleName() + " has no handler for " + name);
                return;
            }
            handler.invoke(context, reply);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private Method findHandler(String methodName) {
        try {
            // getMethod finds only public methods taking one String, inherited ones included.
            return context.getClass().getMethod(methodName, String.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Synchronized so that two threads cannot build two queues; the old queue is stopped before a
     * new one replaces it.
     */
    private static synchronized RequestQueue queue(Context context) {
        if (queueContext != context.getApplicationContext()) {
            if (requestQueue != null) {
                requestQueue.stop();
            }
            queueContext = context.getApplicationContext();
            requestQueue = Volley.newRequestQueue(queueContext);
        }
        return requestQueue;
    }
}
