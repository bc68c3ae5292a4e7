/*
 * Loads and shows one return. onCreate posts the return id as getReturnInfo, and
 * getReturnInfoResponse parses the JSON reply into labelled texts plus one plain text line per
 * history entry. The details block becomes visible only after every field is set, so a reply
 * missing any key leaves it hidden and calls showError. A logged-out user is redirected before any
 * layout is set.
 */
package lorvilia.opencart.mobikul;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * One return's details (extra returnId): its order, product, reason, state and history.
 */
public class ViewMyReturnActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView when the base check sends the user to login, so no view of
        // this page exists afterwards.
        if (sendToLoginIfLoggedOut()) {
            return;
        }
        setContentView(R.layout.activity_view_my_return);
        setUpToolbar();
        String returnId = getIntent().getStringExtra("returnId");
        getSupportActionBar().setTitle(getResources().getString(R.string.return_id) + " #" + returnId);
        JSONObject params = new JSONObject();
        try {
            params.put("return_id", returnId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).sendRequest(Request.Method.POST, "getReturnInfo", params.toString());
    }

    public void getReturnInfoResponse(String response) {
        // Hidden before parsing so both the error reply and the filled page end the loading state.
        findViewById(R.id.return_progress).setVisibility(View.GONE);
        try {
            JSONObject json = new JSONObject(response);
            // An error other than "1" falls through to the fields; on success the product line
            // reads like "3 x Shirt (M-1)" from quantity, product and model.
            if (json.getString("error").equals("1")) {
                TextView error = (TextView) findViewById(R.id.return_error);
                error.setText(json.getString("message"));
                error.setVisibility(View.VISIBLE);
                return;
            }
            ((TextView) findViewById(R.id.return_order)).setText(getResources().getString(R.string.order_id) + " #" + json.getString("order_id")
                    + " (" + json.getString("date_ordered") + ")");
            ((TextView) findViewById(R.id.return_date)).setText(getResources().getString(R.string.date) + ": " + json.getString("date_added"));
            ((TextView) findViewById(R.id.return_status)).setText(getResources().getString(R.string.status) + ": " + json.getString("status"));
            ((TextView) findViewById(R.id.return_product)).setText(json.getString("quantity") + " x " + json.getString("product") + " (" + json.getString("model") + ")");
            ((TextView) findViewById(R.id.return_reason)).setText(json.getString("reason"));
            ((TextView) findViewById(R.id.return_opened)).setText(json.getString("opened"));
            ((TextView) findViewById(R.id.return_action)).setText(json.getString("action"));
            ((TextView) findViewById(R.id.return_comment)).setText(json.getString("comment"));
            LinearLayout historyList = (LinearLayout) findViewById(R.id.return_history);
            JSONArray histories = json.getJSONArray("histories");
            for (int i = 0; i < histories.length(); i++) {
                JSONObject history = histories.getJSONObject(i);
                TextView line = new TextView(this);
                // An empty comment leaves out the colon: "date status" instead of "date status:
                // comment".
                line.setText(history.getString("date_added") + " " + history.getString("status")
                        + (history.getString("comment").isEmpty() ? "" : ": " + history.getString("comment")));
                historyList.addView(line);
            }
            findViewById(R.id.return_details).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            showError(e, this);
        }
    }
}
