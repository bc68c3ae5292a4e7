/*
 * Runs an OAuth 2.0 authorization-code sign-in inside a WebView and hands the resulting access
 * token back to the caller. onCreate binds the WebView, and setupWebView loads the authorization
 * page. When the provider redirects to the callback prefix, the WebViewClient checks the state
 * value, takes the code and passes it to requestAccessToken, which posts it to the token endpoint.
 * onTaskCompleted reads the JSON reply and finishes with RESULT_OK and an "accessToken" extra,
 * while each failure path shows a sign-in error toast or cancels, then finishes.
 */
package lorvilia.opencart.mobikul;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

//This activity provide all necessary access token for login with linkedin account
public class LinkedinLoginActivity extends BaseActivity {

	private WebView webView;
	private ProgressDialog progressDialog;

	/**
	 * Builds the profile request for callers that already hold a token; the token goes in the
	 * query string and the reply is asked for as JSON.
	 */
	public static String buildProfileUrl(String accessToken) {
		return "https://api.linkedin.com/v1/people/~:" +
				"(firstName,lastName,emailAddress,picture-url)?oauth2_access_token="
				+ accessToken +"&format=json";
	}

	private void requestAccessToken(String url) {
		if (url != null) {
			// The url must contain '?'. For base?a=1&b=2, the request goes to base with the body
			// a=1&b=2, and Volley sends that body with its default form-urlencoded content type.
			RequestQueue requestQueue = Volley.newRequestQueue(this);
			// The parameters, the client secret among them, go in the form body, not in the address.
			final String form = url.substring(url.indexOf('?') + 1);

			// Request a string response from the provided URL.
			StringRequest request = new StringRequest(Request.Method.POST, url.substring(0, url.indexOf('?')),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							onTaskCompleted(response);
						}
					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Network or HTTP errors end the sign-in after the progress dialog is closed.
					progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), getString(R.string.sigin_error), Toast.LENGTH_SHORT).show();
					finish();
				}
			}) {
				@Override
				public byte[] getBody() {
					return form.getBytes();
				}
			};
			// Add the request to the RequestQueue.
			requestQueue.add(request);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.sigin_error), Toast.LENGTH_SHORT).show();
		}
	}

	private static String buildAccessTokenUrl(String authToken) {
		String authUrl = "https://www.linkedin.com/oauth/v2/accessToken?grant_type=authorization_code" +
				"&code=" + authToken +
				"&client_id=" + "YOUR_LINKEDIN_CLIENT_ID" +
				"&redirect_uri=" + "http://shop.example/app/auth/linkedin/" +
				"&client_secret=" + "YOUR_LINKEDIN_CLIENT_SECRET";
		return authUrl;
	}

	private void bindViews() {
		webView = (WebView) findViewById(R.id.webView);
	}

	private void setupWebView() {
		webView.requestFocus(View.FOCUS_DOWN);
		progressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.please_wait),
				getResources().getString(R.string.processing_request_response),
				true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// The dialog opened in setupWebView closes once the first page finishes; later
				// pages find it already hidden.
				if(progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				if (url.startsWith("http://shop.example/app/auth/linkedin/")) {
					Log.i("Authorize", "");
					Uri uri = Uri.parse(url);
					Log.d("", "shouldOverrideUrlLoading: Linkedin Uri:" + uri.buildUpon().clearQuery().build());
					String stateToken = uri.getQueryParameter("state");
					// A callback whose state does not match the value sent in
					// buildAuthorizationUrl is swallowed, and the WebView stays where it was.
					if (stateToken == null
							|| !stateToken.equals("E3ZYKC1T6H2yP4z123654")) {
						Log.d("", "shouldOverrideUrlLoading: State token doesn't match");
						return true;
					}

					// If the user doesn't allow authorization to your
					// application, the authorizationToken Parameter is not in
					// the callback url.
					String authorizationToken = uri
							.getQueryParameter("code");
					if (authorizationToken == null) {
						Log.d("", "shouldOverrideUrlLoading: The user doesn't allow authorization.");
						Intent intent = new Intent();
						intent.setData(Uri.parse("The user doesn't allow authorization."));
						setResult(RESULT_CANCELED, intent);
						finish();
						return true;
					}
					Log.d("", "shouldOverrideUrlLoading: Auth token received");
					String authUrl = buildAccessTokenUrl(authorizationToken);
					requestAccessToken(authUrl);
				} else {
					Log.d("", "shouldOverrideUrlLoading: Redirecting to: " + url);
					// Any other navigation loads in this same WebView, and returning true keeps
					// the system from opening it elsewhere.
					webView.loadUrl(url);
				}
				return true;
			}
		});

		String authUrl = buildAuthorizationUrl();
		Log.d("", "init: Linkedin Auth Url:" + authUrl);
		// Clearing cookies before loading forces a fresh sign-in instead of reusing a session from
		// an earlier run; removeAllCookies exists only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().removeAllCookies(null);
		} else {
			CookieManager.getInstance().removeAllCookie();
		}
		webView.loadUrl(authUrl);
	}

	private static String buildAuthorizationUrl() {
		return "https://www.linkedin.com/oauth/v2/authorization"
				+ "?response_type="
				+ "code"
				+ "&client_id="
				+ "YOUR_LINKEDIN_CLIENT_ID"
				+ "&scope="
                + "r_emailaddress%20r_basicprofile"
				+ "&state=" + "E3ZYKC1T6H2yP4z123654"
				+ "&redirect_uri=" + "http://shop.example/app/auth/linkedin/";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_linkedin_login);
		bindViews();
		setupWebView();
	}

	public void onTaskCompleted(String response) {
		try {
			progressDialog.dismiss();
			JSONObject jObject = new JSONObject(response);
			// Both values start as failure markers, so a reply that lacks either key falls through
			// to the error toast below.
			int expiresIn = 0;
			String accessToken = null;

			// Returns the object associated with the key if the key is
			// found.
			if (jObject.has("expires_in")) {
				expiresIn = jObject.getInt("expires_in");
			}
			if (jObject.has("access_token")) {
				accessToken = jObject.getString("access_token");
			}
			Log.e("Tokenm", "access token present: " + (accessToken != null));

			// Makes sure the token and its expiration time are received.
			if (expiresIn > 0 && accessToken != null) {
				Log.d("", "Access token received. It will "
						+ "expires in " + expiresIn + " secs");
				Intent intent = new Intent();
				intent.putExtra("accessToken",accessToken);
				setResult(RESULT_OK, intent);
				finish();
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on a malformed reply, a missing token or an expiry that is not positive; the
		// activity then finishes with the default RESULT_CANCELED.
		Toast.makeText(getApplicationContext(), getString(R.string.sigin_error), Toast.LENGTH_SHORT).show();
		finish();

	}

}
