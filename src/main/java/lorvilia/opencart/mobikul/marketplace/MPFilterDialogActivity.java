/*
 * Lets the user edit four order-list filters (order id, from date, customer, order status) and
 * hands them back to the calling activity as a result. onCreate fills the fields and spinner from
 * an incoming "orderFilterArray" extra and attaches a date picker to the date field. addFilters
 * reads the fields back into the same four-slot array and finishes with RESULT_OK. resetFilters
 * empties the fields and finishes with RESULT_OK but no data.
 */
package lorvilia.opencart.mobikul.marketplace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.krushikendra.android.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class MPFilterDialogActivity extends Activity{
    /**
     * Filled from the order list's order_statuses; until then it holds only the empty "no status
     * filter" entry. onCreate builds the spinner from it and addFilters indexes it by spinner
     * position.
     */
    public static String[] statusOptions = {""};

    /**
     * Slots are order id, from date, customer and status text, in that order; onCreate and
     * addFilters both rely on this order.
     */
    String[] filterValues = {"","","",""};

    public void addFilters(View view){
        Spinner orderStatus = (Spinner) findViewById(R.id.orderStatusSpinner);
        int statusPosition = orderStatus.getSelectedItemPosition();
        filterValues[0] = ((TextView)findViewById(R.id.orderId)).getText().toString();
        filterValues[1] = ((TextView)findViewById(R.id.fromDate)).getText().toString();
        filterValues[2] = ((TextView)findViewById(R.id.customer)).getText().toString();
        // The status is stored as its option text rather than its position, and onCreate finds it
        // again with indexOf.
        filterValues[3] = statusOptions[statusPosition];
        Intent returnIntent = new Intent();
        returnIntent.putExtra("orderFilterArray",filterValues);
        // The array goes back under the same key onCreate reads, so the caller can pass it in
        // again to reopen the dialog with these values.
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Tapping the date field opens the picker instead of editing the text, so only this handler or
     * resetFilters can empty it.
     */
    public void clearFromDate(View view){
        ((TextView)findViewById(R.id.fromDate)).setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.filter_text));
        setContentView(R.layout.activity_seller_order_filter);
        if(getIntent().getExtras()!=null){
            if(getIntent().getExtras().containsKey("orderFilterArray")){
                Log.d("DEBUG","contains orderFilterArray");
                // This replaces the defaults wholesale, and indexes 0 to 3 are read below, so the
                // incoming array needs at least four entries.
                filterValues = getIntent().getExtras().getStringArray("orderFilterArray");
            }
        }

        ((TextView)findViewById(R.id.orderId)).setText(filterValues[0]);
        ((TextView)findViewById(R.id.fromDate)).setText(filterValues[1]);
        ((TextView)findViewById(R.id.customer)).setText(filterValues[2]);
        Spinner orderStatus = (Spinner) findViewById(R.id.orderStatusSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item, statusOptions);
        orderStatus.setAdapter(adapter);
        String savedStatus = filterValues[3];
        orderStatus.setAdapter(adapter);
        // An empty saved status leaves the spinner on its first entry.
        if ( ! savedStatus.equals("")){
            int pos = Arrays.asList(statusOptions).indexOf(savedStatus);
            orderStatus.setSelection(pos);
        }



        // Both the date listener and the click handler use this calendar, so the picker reopens at
        // the last chosen date; it starts at the current date.
        final Calendar myCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // monthOfYear is zero-based like Calendar.MONTH, so March arrives as 2 and is
                // printed as 03. Locale.US keeps the digits ASCII.
                String myFormat = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                ((TextView)findViewById(R.id.fromDate)).setText(sdf.format(myCalendar.getTime()));
            }

        };
        findViewById(R.id.fromDate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(MPFilterDialogActivity.this, dateSetListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

    }

    public void resetFilters(View view){
        ((TextView)findViewById(R.id.orderId)).setText("");
        ((TextView)findViewById(R.id.fromDate)).setText("");
        ((TextView)findViewById(R.id.customer)).setText("");
        Spinner orderStatus = (Spinner) findViewById(R.id.orderStatusSpinner);
        orderStatus.setSelection(0);
        // No extras are attached here, so the caller receives RESULT_OK without an
        // orderFilterArray, unlike after addFilters.
        setResult(RESULT_OK);
        finish();
    }
}
