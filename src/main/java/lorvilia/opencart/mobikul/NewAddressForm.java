package lorvilia.opencart.mobikul;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Adds an address to the address book, or changes the one of the extra addressId, with the
 * shop's countries and their zones to choose from; "use my location" fills the form from where
 * the device is (FetchAddressIntentService). Finishes with RESULT_OK once the shop has saved it.
 */
public class NewAddressForm extends BaseActivity {

    static final int LOCATION_PERMISSION_REQUEST = 1;

    private String addressId;
    private JSONArray countries;
    private JSONArray zones;
    private int shownCountry = -1;
    private Spinner countrySpinner;
    private Spinner zoneSpinner;
    private EditText firstName;
    private EditText lastName;
    private EditText company;
    private EditText address1;
    private EditText address2;
    private EditText city;
    private EditText postcode;
    private CheckBox defaultAddress;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sendToLoginIfLoggedOut()) {
            return;
        }
        setContentView(R.layout.activity_new_address_form);
        setUpToolbar();
        if (getIntent().getStringExtra("activity_title") != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("activity_title"));
        }
        addressId = getIntent().getStringExtra("addressId");
        firstName = (EditText) findViewById(R.id.address_firstname);
        lastName = (EditText) findViewById(R.id.address_lastname);
        company = (EditText) findViewById(R.id.address_company);
        address1 = (EditText) findViewById(R.id.address_1);
        address2 = (EditText) findViewById(R.id.address_2);
        city = (EditText) findViewById(R.id.address_city);
        postcode = (EditText) findViewById(R.id.address_postcode);
        defaultAddress = (CheckBox) findViewById(R.id.address_default);
        countrySpinner = (Spinner) findViewById(R.id.address_country);
        zoneSpinner = (Spinner) findViewById(R.id.address_zone);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showZones(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.address_form).setVisibility(View.GONE);
        new ApiRequest(this).sendRequest(Request.Method.POST, "getCountries", new JSONObject().toString());
    }

    public void getCountriesResponse(String response) {
        try {
            countries = new JSONObject(response).getJSONArray("countries");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < countries.length(); i++) {
                names.add(countries.getJSONObject(i).getString("name"));
            }
            countrySpinner.setAdapter(spinnerAdapter(names));
            showZones(0);
            if (addressId != null) {
                JSONObject params = new JSONObject();
                params.put("address_id", addressId);
                new ApiRequest(this).sendRequest(Request.Method.POST, "getAddress", params.toString());
            } else {
                showForm();
            }
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    public void getAddressResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("error").equals("1")) {
                Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            JSONObject address = json.getJSONObject("address");
            firstName.setText(address.getString("firstname"));
            lastName.setText(address.getString("lastname"));
            company.setText(address.getString("company"));
            address1.setText(address.getString("address_1"));
            address2.setText(address.getString("address_2"));
            city.setText(address.getString("city"));
            postcode.setText(address.getString("postcode"));
            defaultAddress.setChecked(address.getBoolean("default"));
            selectCountry("country_id", address.getString("country_id"));
            selectZone(address.getString("zone_id"));
            showForm();
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    private void showForm() {
        findViewById(R.id.address_progress).setVisibility(View.GONE);
        findViewById(R.id.address_form).setVisibility(View.VISIBLE);
    }

    private ArrayAdapter<String> spinnerAdapter(List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** Lists the zones of the country at this position, unless they are already shown. */
    private void showZones(int position) {
        if (position == shownCountry || countries == null || position >= countries.length()) {
            return;
        }
        try {
            shownCountry = position;
            zones = countries.getJSONObject(position).getJSONArray("zones");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < zones.length(); i++) {
                names.add(zones.getJSONObject(i).getString("name"));
            }
            zoneSpinner.setAdapter(spinnerAdapter(names));
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    /** Selects the country whose key (country_id or iso_code_2) has this value, and shows its zones. */
    private void selectCountry(String key, String value) throws JSONException {
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString(key).equalsIgnoreCase(value)) {
                countrySpinner.setSelection(i);
                showZones(i);
                return;
            }
        }
    }

    /** Selects the shown country's zone with this id or name. */
    private void selectZone(String zone) throws JSONException {
        for (int i = 0; zone != null && i < zones.length(); i++) {
            if (zones.getJSONObject(i).getString("zone_id").equals(zone) || zones.getJSONObject(i).getString("name").equalsIgnoreCase(zone)) {
                zoneSpinner.setSelection(i);
                return;
            }
        }
    }

    public void saveAddress(View view) {
        boolean valid = true;
        for (EditText field : new EditText[]{firstName, lastName, address1, city}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(field.getHint() + " " + getResources().getString(R.string.is_require_text));
                valid = false;
            }
        }
        if (!valid || countrySpinner.getSelectedItemPosition() < 0 || zoneSpinner.getSelectedItemPosition() < 0) {
            return;
        }
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.please_wait),
                getResources().getString(R.string.processing_request_response), true);
        progressDialog.setCanceledOnTouchOutside(false);
        JSONObject params = new JSONObject();
        try {
            if (addressId != null) {
                params.put("address_id", addressId);
            }
            params.put("firstname", firstName.getText().toString().trim());
            params.put("lastname", lastName.getText().toString().trim());
            params.put("company", company.getText().toString().trim());
            params.put("address_1", address1.getText().toString().trim());
            params.put("address_2", address2.getText().toString().trim());
            params.put("city", city.getText().toString().trim());
            params.put("postcode", postcode.getText().toString().trim());
            params.put("country_id", countries.getJSONObject(countrySpinner.getSelectedItemPosition()).getString("country_id"));
            params.put("zone_id", zones.getJSONObject(zoneSpinner.getSelectedItemPosition()).getString("zone_id"));
            params.put("default", defaultAddress.isChecked() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).sendRequest(Request.Method.POST, addressId == null ? "addAddress" : "editAddress", params.toString());
    }

    public void addAddressResponse(String response) {
        addressSaved(response);
    }

    public void editAddressResponse(String response) {
        addressSaved(response);
    }

    private void addressSaved(String response) {
        progressDialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("error").equals("1")) {
                showShopMessage(json.getString("message"));
                return;
            }
            Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    /** Fills the form from the device's last known location, asking for the permission first. */
    public void fillFromLocation(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            Toast.makeText(this, getResources().getString(R.string.location_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("lorvilia.opencart.mobikul.RECEIVER", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                addressFetched(resultCode, resultData);
            }
        });
        intent.putExtra("lorvilia.opencart.mobikul.LOCATION_DATA_EXTRA", location);
        startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fillFromLocation(null);
        }
    }

    /** The service's answer: 0 with the address found, or 1 with what went wrong. */
    void addressFetched(int resultCode, Bundle resultData) {
        if (resultCode != 0) {
            Toast.makeText(this, resultData.getString("lorvilia.opencart.mobikul.RESULT_DATA_KEY"), Toast.LENGTH_SHORT).show();
            return;
        }
        Address address = resultData.getParcelable("lorvilia.opencart.mobikul.RESULT_ADDRESS");
        try {
            address1.setText(address.getAddressLine(0));
            city.setText(address.getLocality());
            postcode.setText(address.getPostalCode());
            selectCountry("iso_code_2", address.getCountryCode());
            selectZone(address.getAdminArea());
        } catch (JSONException e) {
            showError(e, this);
        }
    }
}
