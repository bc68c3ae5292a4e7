/*
 * Builds a seller dashboard from one JSON reply: three summary cards (orders, sales, customers)
 * and a horizontal bar chart of order and customer counts per x-axis point. onCreateView parses
 * the argument text into dashboardJson, measures the screen, fills the cards, reads four range
 * labels, wires the range spinner and then builds the chart data, in that order, because each step
 * reads fields the previous ones set. Picking a range shows a progress dialog held in
 * SellerDashboard and posts the lowercased label to getDashbordData through ApiRequest; this class
 * does not handle the reply. The class also acts as the chart's value formatter, printing values
 * as whole numbers.
 */
package lorvilia.opencart.mobikul.marketplace;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.krushikendra.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * The ValueFormatter side of this class uses no fields, so a fresh, unattached instance can format
 * chart values.
 */
public class SellerDashboardFragment extends Fragment implements ValueFormatter {



    private Context context;
    private JSONObject dashboardJson;
    /**
     * Static, so it counts onCreateView calls across every instance of this fragment; it is only
     * written to the log.
     */
    static int createCount = 0;
    /**
     * Display width in pixels, taken in onCreateView; below 1200 the week and year labels are
     * wrapped.
     */
    private int screenWidth;
    private MySpinner chartSpinner;
    private String[] rangeLabels;
    /**
     * Highest x index of the chart, set by buildXAxisLabels; a value above 12 (14 or more points)
     * widens the space between bar groups.
     */
    private int lastIndex;
    /**
     * Refers to the same JSONObject as dashboardJson; addTotalCards reads the data through this
     * field.
     */
    private JSONObject jsonSource;

    /**
     * The JSON goes into this instance's arguments as text (SellerDashboard puts a later reply
     * there), so each instance keeps its own data and a recreated one finds it again; the view is
     * built with the activity it is attached to.
     */
    public static SellerDashboardFragment newInstance(JSONObject dashboardData, Context context) {
        SellerDashboardFragment fragment = new SellerDashboardFragment();
        Bundle arguments = new Bundle();
        arguments.putString("dashboardJson", dashboardData.toString());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one, container, false);
        context = getActivity();
        try {
            // A parse failure is only logged, so the steps below run with whatever these fields
            // already hold.
            jsonSource = dashboardJson = new JSONObject(getArguments().getString("dashboardJson"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // size.x is the width of the default display in pixels, in the current orientation.
        screenWidth = size.x;


        // Must come after the parse above, since the cards read jsonSource.
        addTotalCards(view);

        Log.d("@@@@@", "" + createCount++);

        HorizontalBarChart chart = (HorizontalBarChart) view.findViewById(R.id.chart);

        try {
            // Fixed order day, week, month, year: a spinner position indexes this array, and the
            // same text, lowercased, becomes the request's range value.
            rangeLabels = new String[]{dashboardJson.getJSONObject("chart").getString("text_day"), dashboardJson.getJSONObject("chart").getString("text_week"),
                    dashboardJson.getJSONObject("chart").getString("text_month"), dashboardJson.getJSONObject("chart").getString("text_year")};
        } catch (JSONException e) {
            e.printStackTrace();
        }

        chartSpinner = (MySpinner) view.findViewById(R.id.chartSpinner);
        // The adapter shows rangeLabels as they are, so spinner position i is rangeLabels[i].
        ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, rangeLabels);


        chartSpinner.setAdapter(arrayAdapter);
        setupRangeSpinner(view);

        // Java evaluates the arguments left to right, so buildXAxisLabels sets lastIndex before
        // the check below reads it; each x label gets one order bar and one customer bar.
        BarData data = new BarData(buildXAxisLabels(), buildBarDataSets());
        data.setDrawValues(true);
        data.setValueFormatter(new SellerDashboardFragment());
        // For example, 31 points for a month give lastIndex 30, so the groups are spaced 3.0
        // apart.
        if (lastIndex > 12) {
            data.setGroupSpace(3.0f);
        }

        chart.setData(data);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(true);
        // With touch turned off the chart takes no gestures, so the zoom settings above do not act
        // while it stays off.
        chart.setTouchEnabled(false);
        chart.setClickable(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);

        chart.setDescription("Analysis");
        chart.invalidate();

        return view;
    }

    /**
     * Fills three cards whose title, icon and colour arrays line up by index i. Each card is added
     * to the layout before its JSON is read, so a missing key leaves that card empty and stops the
     * loop at that card. For example, a heading "Total Orders" shows on two lines, and a
     * 1080-pixel-wide display gives each card 1080 / 3 - 10 = 350 pixels.
     */
    private void addTotalCards(View view) {
        try {
            LinearLayout parent = (LinearLayout) view.findViewById(R.id.yourIncomeLayout);
            String[] title = new String[]{"order", "sale", "customer"};
            int[] bgHeader = new int[]{R.drawable.icon_orders, R.drawable.icon_sales, R.drawable.icon_buyers};
            int[] headerColor = new int[]{0xff2471a3, 0xff42a145, 0xff15bbaf};
            int[] bgLeft = new int[]{0xff1f618d, 0xff419847, 0xff22afa6};
            for (int i = 0; i < 3; i++) {
                LayoutInflater inflater;
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.dashboard_all_total_layout, null);
                parent.addView(rowView);
                JSONObject jsonObject = jsonSource.getJSONObject(title[i]);
                ((TextView) rowView.findViewById(R.id.totalHeading)).setText(jsonObject.getString("heading_title").replace(' ', '\n'));
                ((TextView) rowView.findViewById(R.id.totalHeadingValue)).setText(jsonObject.getString("percentage") + "%");
                ((TextView) rowView.findViewById(R.id.totalValue)).setText(jsonObject.getString("total"));
                rowView.findViewById(R.id.icon).setBackgroundResource(bgHeader[i]);
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 3 - 10, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowView.setLayoutParams(params);
                rowView.findViewById(R.id.heading).setBackgroundColor(headerColor[i]);
                rowView.findViewById(R.id.iconPart).setBackgroundColor(bgLeft[i]);
                rowView.findViewById(R.id.viewMore).setBackgroundColor(headerColor[i]);

                // The button on each of the three cards opens the same SellerOrderHistory screen.
                rowView.findViewById(R.id.viewMore).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent orderHistoryIntent = new Intent(context, SellerOrderHistory.class);
                        startActivity(orderHistoryIntent);

                    }
                });
            }
        } catch (JSONException ignored) {

        }
    }


    /**
     * Reads chartdata.order.data and chartdata.customer.data, each an array of pairs whose element
     * 1 is the count. The loops run from the last pair to the first, but each entry keeps its own
     * index i, so bar i lines up with x label i. A JSONException keeps the entries added so far,
     * and if it comes from the order data the customer loop never runs.
     */
    private ArrayList<BarDataSet> buildBarDataSets() {
        ArrayList<BarEntry> orderEntries = new ArrayList<>();
        ArrayList<BarEntry> customerEntries = new ArrayList<>();

        try {
            JSONArray orderDataArray = dashboardJson.getJSONObject("chartdata").getJSONObject("order").getJSONArray("data");
            for (int i = orderDataArray.length() - 1; i >= 0; i--) {
                orderEntries.add(new BarEntry(orderDataArray.getJSONArray(i).getInt(1), i));
            }
            orderDataArray = dashboardJson.getJSONObject("chartdata").getJSONObject("customer").getJSONArray("data");
            for (int i = orderDataArray.length() - 1; i >= 0; i--) {
                customerEntries.add(new BarEntry(orderDataArray.getJSONArray(i).getInt(1), i));
            }


        } catch (JSONException e) {

        }

        // The data set labels are fixed English text, not taken from the reply.
        BarDataSet barDataSet1 = new BarDataSet(orderEntries, "Orders");
        barDataSet1.setColor(Color.rgb(0xff, 0xe0, 0xb1));
        BarDataSet barDataSet2 = new BarDataSet(customerEntries, "Customer");
        barDataSet2.setColor(Color.rgb(0xf5, 0x7c, 0x1f));

        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet1);
        dataSets.add(barDataSet2);

        return dataSets;
    }

    private void setupRangeSpinner(View view) {
        Toast.makeText(context, "draw a graph", Toast.LENGTH_SHORT);
        try {
            JSONArray xAxisArray = dashboardJson.getJSONObject("chartdata").getJSONArray("xaxis");
            String[] xAxisLabels = new String[xAxisArray.length()];
            for (int i = 0; i < xAxisLabels.length; i++) {
                String label = xAxisArray.getJSONArray(i).getString(1);
                if ((dashboardJson.getJSONObject("chartdata").getString("range").equalsIgnoreCase("week")
                        || dashboardJson.getJSONObject("chartdata").getString("range").equalsIgnoreCase("year")) && screenWidth < 1200) {
                    label = label.replaceAll("(.{1})", "$1\n");
                }
                xAxisLabels[i] = label;
            }

            final int[] selectedRange = new int[]{0};

            // Compares each label, ignoring case, with the reply's chartdata.range; if nothing
            // matches, the spinner stays at position 0.
            for (int i = 0; i < rangeLabels.length; i++) {
                if (rangeLabels[i].equalsIgnoreCase(dashboardJson.getJSONObject("chartdata").getString("range"))) {
                    // Shows the range of this reply. No listener is set yet, so this asks for nothing.
                    chartSpinner.setSelection(i);
                    break;
                }
            }
            chartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view1, int position, long l) {
                    // The dialog is stored in SellerDashboard's static field, not in this
                    // fragment, so code outside this class can reach it.
                    SellerDashboard.progressDialog = ProgressDialog.show(context, getResources().getString(R.string.please_wait),
                            getResources().getString(R.string.processing_request_response), true);
                    SellerDashboard.progressDialog.setCanceledOnTouchOutside(false);
                    JSONObject requestParams = new JSONObject();
                    try {
                        // For example, choosing the label "Week" sends {"range":"week"}.
                        requestParams.put("range", rangeLabels[position].toLowerCase());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ApiRequest apiRequest = new ApiRequest(context);
                    // The body is the JSON text of requestParams; the reply goes to ApiRequest and
                    // is not read here.
                    apiRequest.sendRequest(Request.Method.POST, "getDashbordData", requestParams.toString());

                    Log.d("data yes", "" + rangeLabels[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets lastIndex to the point count minus one, which is -1 for an empty xaxis, and returns
     * labels in array order, so label i belongs to the bars of x index i.
     */
    private ArrayList<String> buildXAxisLabels() {
        ArrayList<String> xAxis = new ArrayList<>();
        try {
            JSONArray xAxisArray = dashboardJson.getJSONObject("chartdata").getJSONArray("xaxis");
            Log.d("xAxis", "" + xAxisArray);
            lastIndex = xAxisArray.length() - 1;
            for (int i = 0; i <= lastIndex; i++) {
                // For the "today" range, element 1 is read as an int and turned back into text, so
                // an hour such as 9 becomes "9"; other ranges use element 1 as a string.
                if(dashboardJson.getJSONObject("chartdata").getString("range").compareToIgnoreCase("today")==0) {
                    xAxis.add("" + xAxisArray.getJSONArray(i).getInt(1));
                } else
                    xAxis.add(xAxisArray.getJSONArray(i).getString(1));
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return xAxis;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    // Math.round rounds half up, so 4.6 gives "5" and 2.5 gives "3".
                    return "" + Math.round(value);
        }
}
