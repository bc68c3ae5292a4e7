/*
 * Tests the add and edit address form against a stub shop server, with a customer logged in before
 * each test. Robolectric's Geocoder is replaced by PlaceGeocoder, which answers from a static list
 * that beAt fills, while beAt also sets the device's last known location. Editing starts from the
 * address book, where the edit button opens the form with the address id. Saving and refusals are
 * checked on the server's stored addresses and in the alert. For "my location" the test runs the
 * address service the form starts, then waits for the fields and spinners to change.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.alertMessage;
import static lorvilia.opencart.mobikul.AccountTestSupport.customer;
import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.AccountTestSupport.text;
import static lorvilia.opencart.mobikul.AccountTestSupport.type;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewAddressFormTest.PlaceGeocoder.class)
public class NewAddressFormTest {

    /** The device's geocoder: it knows the places a test puts here. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static, so the test and the shadow share it. It is reset in setup, so places from one
         * test do not leak into the next.
         */
        static List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored: whatever places the test put in the list
            // are returned, and an empty list means no address was found.
            return places;
        }
    }

    private ShopServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
        app = RuntimeEnvironment.getApplication();
        // A fresh list for each test is needed because the field outlives the test instance.
        PlaceGeocoder.places = new ArrayList<>();
        logIn("john@example.com", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private NewAddressForm open(Intent intent) throws Exception {
        final NewAddressForm form = Robolectric.buildActivity(NewAddressForm.class, intent).setup().get();
        // The form becomes visible only after its data (countries, and for an edit the address)
        // has loaded.
        waitUntil(() -> form.findViewById(R.id.address_form).getVisibility() == View.VISIBLE);
        return form;
    }

    private NewAddressForm newForm() throws Exception {
        // A new form is opened with only its title extra and no addressId.
        return open(new Intent(app, NewAddressForm.class).putExtra("activity_title", app.getString(R.string.add_new_add)));
    }

    private static String selected(NewAddressForm form, int spinner) {
        // The spinner items are Strings, so the selected item is read as a country or zone name.
        return (String) ((Spinner) form.findViewById(spinner)).getSelectedItem();
    }

    private JSONObject address(String addressId) throws Exception {
        JSONArray addresses = customer(server, "john@example.com").getJSONArray("addresses");
        for (int i = 0; i < addresses.length(); i++) {
            if (addresses.getJSONObject(i).getString("address_id").equals(addressId)) {
                return addresses.getJSONObject(i);
            }
        }
        // Returns null when no stored address has the id.
        return null;
    }

    @Test
    public void editingAnAddressStartsFromItsValuesAndSavesTheChange() throws Exception {
        final AddrBookActivity book = Robolectric.buildActivity(AddrBookActivity.class).setup().get();
        final LinearLayout rows = (LinearLayout) book.findViewById(R.id.addrbookitemslayout);
        // The customer has two stored addresses, so two rows mean the book has loaded.
        waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).findViewById(R.id.editBtn).performClick();
        Intent toForm = shadowOf(book).getNextStartedActivity();
        // The first row's address id is passed to the form as a string extra, and the same intent
        // opens the form below.
        assertEquals("1", toForm.getStringExtra("addressId"));

        NewAddressForm form = open(toForm);
        assertEquals("John", text(form, R.id.address_firstname));
        assertEquals("12 Market Street", text(form, R.id.address_1));
        assertEquals("United States", selected(form, R.id.address_country));
        assertEquals("California", selected(form, R.id.address_zone));
        assertTrue(((CheckBox) form.findViewById(R.id.address_default)).isChecked());
        type(form, R.id.address_city, "Oakland");
        form.findViewById(R.id.save_address).performClick();

        // Saving closes the form once the shop accepts the address, so finishing marks the save as
        // done.
        waitUntil(form::isFinishing);
        assertEquals("Oakland", address("1").getString("city"));
        // The zone chosen in the form is stored as zone_id, next to the changed city.
        assertEquals("3624", address("1").getString("zone_id"));
    }

    @Test
    public void requiredFieldsAreCheckedBeforeSending() throws Exception {
        NewAddressForm form = newForm();

        form.findViewById(R.id.save_address).performClick();

        // Both empty required fields get an error set on their EditText.
        assertNotNull(((EditText) form.findViewById(R.id.address_firstname)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.address_1)).getError());
        // No alert is shown, which means nothing was sent to the shop.
        assertNull(alertMessage());
    }

    @Test
    public void theShopsRefusalIsShown() throws Exception {
        NewAddressForm form = newForm();
        type(form, R.id.address_firstname, "John");
        type(form, R.id.address_lastname, "Doe");
        // "8B" has only two characters, so it passes the form's own check but is below the shop's
        // three-character minimum.
        type(form, R.id.address_1, "8B");
        type(form, R.id.address_city, "Austin");
        form.findViewById(R.id.save_address).performClick();

        waitUntil(() -> alertMessage() != null);
        assertEquals("Address must be between 3 and 128 characters!", alertMessage());
        // After the refusal the customer still has just the two stored addresses.
        assertEquals(2, customer(server, "john@example.com").getJSONArray("addresses").length());
    }

    /** The device is at this place; the geocoder knows its address. */
    private void beAt(String line, String city, String postcode, String region, String countryCode) {
        // Only the location's existence matters; the stub geocoder ignores the coordinates.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(37.42);
        location.setLongitude(-122.08);
        // The shadow LocationManager reports this as the last known network location, so the form
        // has a place to geocode.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLocality(city);
        address.setPostalCode(postcode);
        address.setAdminArea(region);
        address.setCountryCode(countryCode);
        // The address is added to the shared list that PlaceGeocoder returns.
        PlaceGeocoder.places.add(address);
    }

    /** Runs the address service the form started, as the system would. */
    private void runStartedService() {
        Intent service = shadowOf(app).getNextStartedService();
        // The started service must be the address fetcher. Robolectric records started services
        // but does not run them.
        assertEquals(FetchAddressIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work synchronously, and the form receives its result
        // afterwards.
        Robolectric.buildIntentService(FetchAddressIntentService.class, service).create().handleIntent();
    }

    @Test
    public void myLocationFillsTheForm() throws Exception {
        // With the permission already granted, the tap starts the service directly, without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        beAt("1600 Amphitheatre Parkway", "Mountain View", "94043", "California", "US");
        final NewAddressForm form = newForm();
        ((Spinner) form.findViewById(R.id.address_country)).setSelection(2);
        // Zones load after a country change, so the test waits for the new zone list.
        waitUntil(() -> "Delhi".equals(selected(form, R.id.address_zone)));

        form.findViewById(R.id.fill_from_location).performClick();
        runStartedService();

        waitUntil(() -> "1600 Amphitheatre Parkway".equals(text(form, R.id.address_1)));
        assertEquals("Mountain View", text(form, R.id.address_city));
        assertEquals("94043", text(form, R.id.address_postcode));
        assertEquals("United States", selected(form, R.id.address_country));
        // The zone spinner refills after the country changes to United States, so California needs
        // its own wait.
        waitUntil(() -> "California".equals(selected(form, R.id.address_zone)));
    }

    @Test
    public void withoutPermissionTheFormAsksForItFirst() throws Exception {
        beAt("1600 Amphitheatre Parkway", "Mountain View", "94043", "California", "US");
        NewAddressForm form = newForm();

        form.findViewById(R.id.fill_from_location).performClick();
        // Without the permission, the tap asks for fine location, and no service is started yet.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The system's answer is simulated by calling the callback with the form's request code
        // and a granted result.
        form.onRequestPermissionsResult(NewAddressForm.LOCATION_PERMISSION_REQUEST,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // peek checks for the service without removing it from the queue of started services.
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aPlaceWithoutAddressIsExplained() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        beAt("1600 Amphitheatre Parkway", "Mountain View", "94043", "California", "US");
        // The location is kept but the geocoder's list is emptied, so the lookup returns no
        // address.
        PlaceGeocoder.places.clear();
        final NewAddressForm form = newForm();

        form.findViewById(R.id.fill_from_location).performClick();
        runStartedService();

        // The form explains the failure with a toast.
        waitUntil(() -> app.getString(R.string.no_address_found).equals(ShadowToast.getTextOfLatestToast()));
        // The address line stays empty when no address is found.
        assertEquals("", text(form, R.id.address_1));
    }
}
