/*
 * Shows a customer's debit history as cards, one per entry in the "debits" array of a JSON object,
 * each with order id, amount, date and description. The object is passed to the constructor and
 * also stored as a string argument so a recreated instance can parse it in onCreateView.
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
public class DebitHistoryFragment extends Fragment {


    View view;
    /**
     * Null after recreation through the empty constructor until onCreateView parses the "data"
     * argument.
     */
    private JSONObject data;
    private LinearLayout layout;

    public DebitHistoryFragment(JSONObject data) {
        this.data = data;
        Bundle arguments = new Bundle();
        arguments.putString("data", data.toString());
        setArguments(arguments);
    }

    // The system recreates the fragment with this one, and its data comes back from the arguments.
    public DebitHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_debit_history, container, false);
        layout = (LinearLayout) view.findViewById(R.id.debit_history_layout);

        try {
            // Parsing is skipped when the constructor already set data, so the argument string is
            // only read after recreation.
            if (data == null) {
                data = new JSONObject(getArguments().getString("data"));
            }
            JSONArray debits=data.getJSONArray("debits");
            for(int i=0;i<debits.length();i++)
            {
                // Inflated without attaching, using the container's layout params; it joins the
                // list only through addView below.
                CardView cardView= (CardView) inflater.inflate(R.layout.debit_wallet_history_layout,container,false);
                TextView orderId=(TextView)cardView.findViewById(R.id.order_id);
                TextView orderDate=(TextView)cardView.findViewById(R.id.order_date);
                TextView orderAmount=(TextView)cardView.findViewById(R.id.order_amt);
                TextView orderDescription=(TextView)cardView.findViewById(R.id.order_description);
                JSONObject debitItem=debits.getJSONObject(i);
                // order_id, amount, date and desc are all required; a missing one throws and stops
                // further cards, leaving earlier ones shown.
                orderId.setText(getString(R.string.order_id)+" "+debitItem.getString("order_id"));
                orderAmount.setText(debitItem.getString("amount"));
                orderDate.setText(getString(R.string.date)+": "+debitItem.getString("date"));
                orderDescription.setText(debitItem.getString("desc"));
                layout.addView(cardView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

}
