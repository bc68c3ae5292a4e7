package lorvilia.opencart.mobikul;

import android.content.Intent;
import android.net.Uri;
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
 * Lists the files the customer bought; tapping one opens its address to download it.
 */
public class MyDownloadsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sendToLoginIfLoggedOut()) {
            return;
        }
        setContentView(R.layout.activity_my_downloads);
        setUpToolbar();
        new ApiRequest(this).sendRequest(Request.Method.POST, "getDownloads", new JSONObject().toString());
    }

    public void getDownloadsResponse(String response) {
        findViewById(R.id.downloads_progress).setVisibility(View.GONE);
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("error").equals("1")) {
                TextView empty = (TextView) findViewById(R.id.downloads_empty);
                empty.setText(json.getString("message"));
                empty.setVisibility(View.VISIBLE);
                return;
            }
            LinearLayout list = (LinearLayout) findViewById(R.id.downloads_list);
            JSONArray downloads = json.getJSONArray("downloadData");
            for (int i = 0; i < downloads.length(); i++) {
                JSONObject download = downloads.getJSONObject(i);
                View row = getLayoutInflater().inflate(R.layout.item_download, list, false);
                ((TextView) row.findViewById(R.id.download_name)).setText(download.getString("name"));
                ((TextView) row.findViewById(R.id.download_order)).setText(getResources().getString(R.string.order_id) + " #" + download.getString("order_id"));
                ((TextView) row.findViewById(R.id.download_date)).setText(getResources().getString(R.string.date) + ": " + download.getString("date_added"));
                ((TextView) row.findViewById(R.id.download_size)).setText(download.getString("size"));
                row.setTag(download.getString("href"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag())));
                    }
                });
                list.addView(row);
            }
        } catch (JSONException e) {
            showError(e, this);
        }
    }
}
