/*
 * Shows a customer's credit history as a vertical list of cards, one per entry in the "credits"
 * array of a JSON object. The object comes in through the constructor and is also saved as a
 * string in the fragment arguments, so a copy rebuilt through the empty constructor can parse it
 * again in onCreateView. Each entry fills a card with its amount, order id, date, status and
 * description.
 */
package lorvilia.opencart.mobikul;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */

@SuppressLint("ValidFragment")
public class CreditHistoryFragment extends Fragment {
    /**
     * Set by the constructor, or parsed from the "data" argument on the first onCreateView when
     * still null.
     */
    private JSONObject data;
    private View view;
    private LinearLayout layout;

    @SuppressLint("ValidFragment")
    public CreditHistoryFragment(JSONObject data)
    {
        this.data=data;
        Bundle arguments = new Bundle();
        // The JSON is kept as text because a Bundle cannot hold a JSONObject; onCreateView parses
        // it back.
        arguments.putString("data", data.toString());
        setArguments(arguments);
    }

    // The system recreates the fragment with this one, and its data comes back from the arguments.
    public CreditHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_credit_history, container, false);

        layout = (LinearLayout) view.findViewById(R.id.credit_history_layout);

        try {
            if (data == null) {
                data = new JSONObject(getArguments().getString("data"));
            }
            // A missing "credits" key or any missing field below throws JSONException, which ends
            // the loop; cards added before it stay on screen.
            JSONArray credits=data.getJSONArray("credits");
            for(int i=0;i<credits.length();i++)
            {
                JSONObject credit=credits.getJSONObject(i);
                // attachToRoot false keeps the card detached but sized with the container's
                // params, so it can be added to the list layout below.
                CardView cardView= (CardView) inflater.inflate(R.layout.credit_wallet_history_layout,container,false);

                TextView orderId=(TextView) cardView.findViewById(R.id.order_id);
                TextView orderAmount=(TextView) cardView.findViewById(R.id.order_amt);
                TextView orderDate=(TextView) cardView.findViewById(R.id.order_date);
                TextView orderStatus=(TextView) cardView.findViewById(R.id.order_transactions);
                TextView orderDescription=(TextView) cardView.findViewById(R.id.order_description);

                orderAmount.setText(credit.getString("amount"));
                orderId.setText(getString(R.string.order_id)+" "+credit.getString("order_id"));
                orderDate.setText(getString(R.string.date)+": "+credit.getString("date"));
                orderStatus.setText(getString(R.string.status)+": "+credit.getString("status"));
                orderDescription.setText(credit.getString("desc"));
                layout.addView(cardView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

}
