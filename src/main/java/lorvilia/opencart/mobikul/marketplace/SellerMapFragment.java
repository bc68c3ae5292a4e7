/*
 * Shows sales per country on a Google map. onCreateView inflates the MapView, forwards onCreate
 * and onResume to it, initialises the maps library and asks for the map; onMapReady then parses
 * mapdata from the arguments and starts one AsyncTask per country. Each task geocodes the country
 * name over HTTP in the background, then, on the UI thread, parseCoordinates writes the static
 * latitude and longitude and a marker with the country's total and amount is placed there. The
 * coordinate fields are static, so they are shared by all instances, and each marker reads them
 * straight after its own parse. The remaining lifecycle methods forward to the MapView.
 */
package lorvilia.opencart.mobikul.marketplace;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.krushikendra.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts a marker on the map for each country in mapdata that geocoding the country name over
 * HTTP finds.
 */
public class SellerMapFragment extends Fragment implements OnMapReadyCallback {

    private static Context context;
    private JSONObject mapData;
    /**
     * Written only by parseCoordinates and read right after it inside onPostExecute, so both steps
     * for one country run on the UI thread with nothing else between them.
     */
    private static double longitude;
    private static double latitude;
    MapView mapView;
    private GoogleMap googleMap;

    //google map http request for jsondata
    public static JSONObject geocodeAddress(String address) {
        // Collects the body line by line with the line breaks dropped; an IOException leaves it
        // empty or partial, and text that does not parse gives an empty JSONObject, so the result
        // is never null.
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            // URL-encodes the name for the query string; for example, "United States" becomes
            // "United+States".
            address = URLEncoder.encode(address, "UTF-8");

            URL url = new URL("http://maps.google.com/maps/api/geocode/json?address=" + address + "&sensor=false");
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (conn != null) {
                // Runs whether the read succeeded or failed, so the connection is released in both
                // cases.
                conn.disconnect();
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.d("jsonObject", "" + jsonObject);
        return jsonObject;
    }

    public static SellerMapFragment newInstance(JSONObject jsonObject, Context context) {
        SellerMapFragment fragment = new SellerMapFragment();
        // Kept in the arguments, so a fragment the system re-creates still has its data.
        Bundle args = new Bundle();
        args.putString("mapData", jsonObject.toString());
        fragment.setArguments(args);
        Log.d("jordan", "fragmentone");
        SellerMapFragment.context = context;
        return fragment;
    }

    /**
     * Uses only the first entry of results. It returns true only when both lng and lat are read;
     * an empty results array or a missing key throws JSONException and gives false. Longitude is
     * written first, so a failure on lat can leave a new longitude next to the previous latitude.
     */
    public static boolean parseCoordinates(JSONObject json) {
        Log.d("f2", "mapActivity");
        boolean status = false;
        try {
            longitude = ((JSONArray) json.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");

            latitude = ((JSONArray) json.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");

            status = true;

        } catch (JSONException e) {


        }
        return status;
    }

    @Override
    public void onMapReady(GoogleMap mGoogleMap) {
        this.googleMap = mGoogleMap;


        try {
            // The arguments are parsed again each time the map becomes ready.
            mapData = new JSONObject(getArguments().getString("mapData"));
        Log.d("string", "" + mapData);
            JSONArray mapDataArray = mapData.getJSONArray("mapdata");
            for (int i = 0; i < mapDataArray.length(); i++) {
                JSONObject obj = mapDataArray.getJSONObject(i);
                final String countryName = obj.getString("country");
                // For example, total 5 and amount "120.00" give "total: 5, amount: 120.00"; a bad
                // entry throws and stops the loop, but tasks already started still run.
                final String mapInfo = "total: " + obj.getInt("total") + ", amount: " + obj.getString("amount");
                // Geocoding goes over the network, so it runs off the UI thread; the marker is
                // added back on it, one country after the other.
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        return geocodeAddress(countryName);
                    }

                    @Override
                    protected void onPostExecute(JSONObject json) {
                        // A country that could not be located gets no marker.
                        if (!parseCoordinates(json)) {
                            return;
                        }

                        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude))
                                .title(countryName).snippet(mapInfo);
                        Marker marker = googleMap.addMarker(markerOptions);
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                        boundsBuilder.include(marker.getPosition());
                        // Each marker moves the camera to itself at zoom 3, so the view ends on
                        // whichever country was placed last.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(markerOptions.getPosition(), 3.0f);
                        googleMap.moveCamera(cameraUpdate);
                    }
                }.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_two, container, false);

        mapView = (MapView) rootView.findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before any other use.
        mapView.onCreate(savedInstanceState);
        // This policy allows network access on the UI thread instead of StrictMode rejecting it.
        // It stays in force for this thread after the fragment is gone.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
         }
        // The MapView is resumed here and again in onResume.
        mapView.onResume();

        try {
            // Sets up the maps library before CameraUpdateFactory is used in onMapReady; a failure
            // here is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onMapReady is called later, on the main thread, once the map is ready.
        mapView.getMapAsync(this);
        return rootView;
    }

    /**
     * MapView needs its host to pass on these lifecycle calls, which is why each override below
     * forwards to it after calling super.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
