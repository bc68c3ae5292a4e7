package lorvilia.opencart.mobikul;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//Intent service class for fetching address by latitude and longitude
public class FetchAddressIntentService extends IntentService {

	protected ResultReceiver resultReceiver;

	/**
	 * Tag for the service
	 */
	private static final String TAG = "FetchAddressIS";

	public FetchAddressIntentService() {
		// Use the TAG to name the worker thread.
		super(TAG);
	}

	private void deliverResult(int resultCode, String message, Address address) {
		Bundle bundle = new Bundle();
		bundle.putString("lorvilia.opencart.mobikul.RESULT_DATA_KEY", message);
		bundle.putParcelable("lorvilia.opencart.mobikul.RESULT_ADDRESS", address);
		resultReceiver.send(resultCode, bundle);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		resultReceiver = intent.getParcelableExtra("lorvilia.opencart.mobikul.RECEIVER");
		// Check if receiver was properly registered.
		if (resultReceiver == null) {
			Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
			return;
		}

		Location location = intent.getParcelableExtra("lorvilia.opencart.mobikul.LOCATION_DATA_EXTRA");
		if (location == null) {
			String errorMessage=getString(R.string.no_location_data_provided);
			Log.wtf(TAG, errorMessage);
			deliverResult(1, errorMessage, null);
			return;
		}

		// Errors could still arise from using the Geocoder (for example, if there is no
		// connectivity, or if the Geocoder is given illegal location data). Or, the Geocoder may
		// simply not have an address for a location. In all these cases, we communicate with the
		// receiver using a resultCode indicating failure. If an address is found, we use a
		// resultCode indicating success.


		List<Address> addresses = null;
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());

		String errorMessage = "";

		// Try to get an address for the given latitude and longitude.
		try {
			addresses = geocoder.getFromLocation(
					location.getLatitude(),
					location.getLongitude(),
					// Only a single address is requested.
					1);
		} catch (IOException ioException) {
			// Catch network or other I/O problems.
			errorMessage = getString(R.string.service_not_available);
			Log.e(TAG, errorMessage, ioException);
		} catch (IllegalArgumentException illegalArgumentException) {
			// Catch invalid latitude or longitude values.
			errorMessage = getString(R.string.invalid_lat_long_used);
			Log.e(TAG, errorMessage + ". " +
					"Latitude = " + location.getLatitude() +
					", Longitude = " +
					location.getLongitude(), illegalArgumentException);
		}

		// Handle case where no address was found.
		if (addresses == null || addresses.size() == 0) {
			if (errorMessage.isEmpty()) {
				errorMessage = getString(R.string.no_address_found);
				Log.e(TAG, errorMessage);
			}
			deliverResult(1, errorMessage, null);
		} else {
			Address address = addresses.get(0);
			ArrayList<String> addressFragments = new ArrayList<String>();

			// Fetch the address lines using getAddressLine,
			// join them, and send them to the thread.
			for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				addressFragments.add(address.getAddressLine(i));
			}
			Log.i(TAG, getString(R.string.address_found));
			deliverResult(0,
					TextUtils.join(System.getProperty("line.separator"), addressFragments), address);
		}
	}
}
