package lorvilia.opencart.mobikul.CCAvenue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import lorvilia.opencart.mobikul.R;
import lorvilia.opencart.mobikul.util.ProgressDialogHelper;
import lorvilia.opencart.mobikul.util.RsaEncryptor;

/**
 * The card-payment page Checkout starts for a result with the order's 16 extras. It gets the
 * gateway's RSA key from rsa_key_url, encrypts the amount and currency with it and opens the
 * gateway in a WebView with the payment form. When the gateway comes back to redirect_url the
 * order is paid (result 200), to cancel_url it is not (result 300). Without a key nothing was
 * paid and the page closes with RESULT_CANCELED.
 */
public class WebViewActivity extends AppCompatActivity {

    static final String TRANS_URL = "https://secure.ccavenue.com/transaction/initTrans";
    /** The extras that go into the payment form as they are; amount and currency go encrypted. */
    static final String[] FORM_FIELDS = {"access_code", "merchant_id", "order_id", "redirect_url", "cancel_url",
            "billing_name", "billing_address", "billing_country", "billing_state", "billing_city", "billing_zip",
            "billing_tel", "billing_email"};

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The gateway sends the buyer back to one of the shop's two addresses.
                String redirectUrl = getIntent().getStringExtra("redirect_url");
                String cancelUrl = getIntent().getStringExtra("cancel_url");
                if (redirectUrl != null && url.startsWith(redirectUrl)) {
                    setResult(200);
                    finish();
                } else if (cancelUrl != null && url.startsWith(cancelUrl)) {
                    setResult(300);
                    finish();
                }
            }
        });
        String keyUrl = getIntent().getStringExtra("rsa_key_url");
        if (keyUrl == null) {
            noGateway();
            return;
        }
        ProgressDialogHelper.show(this, getString(R.string.loading));
        StringRequest keyRequest = new StringRequest(Request.Method.POST, keyUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String key) {
                ProgressDialogHelper.dismiss();
                openGateway(key.trim());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressDialogHelper.dismiss();
                Log.d("WebViewActivity", "RSA key: " + error);
                noGateway();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("access_code", "" + getIntent().getStringExtra("access_code"));
                params.put("order_id", "" + getIntent().getStringExtra("order_id"));
                return params;
            }
        };
        Volley.newRequestQueue(this).add(keyRequest);
    }

    /**
     * Posts the payment form to the gateway: the extras as they are and, encrypted with the
     * gateway's key, "amount=...&currency=...".
     */
    void openGateway(String key) {
        String encVal = key.isEmpty() || key.contains("ERROR") ? null : RsaEncryptor.encrypt(
                "amount=" + getIntent().getStringExtra("amount") + "&currency=" + getIntent().getStringExtra("currency"), key);
        if (encVal == null) {
            Log.d("WebViewActivity", "RSA key not usable: " + key);
            noGateway();
            return;
        }
        StringBuilder page = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
                .append(TRANS_URL).append("\">");
        for (String field : FORM_FIELDS) {
            page.append(hidden(field, getIntent().getStringExtra(field)));
        }
        page.append(hidden("enc_val", encVal)).append("</form></body></html>");
        webView.loadDataWithBaseURL(TRANS_URL, page.toString(), "text/html", "UTF-8", null);
    }

    static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + TextUtils.htmlEncode(value == null ? "" : value) + "\">";
    }

    /** The gateway could not be reached: nothing was paid, and the buyer is back at the order review. */
    void noGateway() {
        Toast.makeText(this, getString(R.string.payment_gateway_unavailable), Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
