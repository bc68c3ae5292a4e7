/*
 * Robolectric tests run the splash screen against a stub shop server, with the network faked
 * through the shadow ConnectivityManager. Online, the splash fetches the home page, caches the
 * reply under "getHomepage" and starts MainActivity with that reply as "mainResponseAsString". A
 * newer server version first shows an update dialog. Offline, the splash replays the cached page
 * or shows a retry dialog. One test checks the SOAP session login.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import lorvilia.opencart.mobikul.config.AppConfig;
import lorvilia.opencart.mobikul.data.local.DatabaseHelper;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private ShopServer server;
    private Context app;

    @Before
    public void startServer() {
        server = ShopServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A null active network makes the app see no connection, and a connected Wi-Fi network info
     * makes it see one.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        }
    }

    @Test
    public void onlineStartCachesHomePageAndOpensMainActivity() throws Exception {
        // The assertions below expect theme_type 3 to be stored as CyanAppTheme.
        server.data.put("theme_type", 3);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();

        Intent next = nextStarted(splash.get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String reply = next.getStringExtra("mainResponseAsString");
        assertEquals("en", new JSONObject(reply).getJSONObject("languages").getString("code"));
        // The splash finishes itself after starting MainActivity, so it does not stay on the back
        // stack.
        assertTrue(splash.get().isFinishing());
        assertEquals(AppConfig.URL, app.getSharedPreferences("configureView", 0).getString("URL", null));
        assertEquals(R.style.CyanAppTheme, app.getSharedPreferences("theme1", 0).getInt("theme", 0));
        assertEquals("en", Locale.getDefault().getLanguage());
        Cursor cached = new DatabaseHelper(app).fetchData("getHomepage", null);
        cached.moveToFirst();
        // The cached row must match the reply passed to MainActivity character for character.
        assertEquals(reply, cached.getString(0));
        assertNotNull(app.getSharedPreferences("customerData", 0).getString("wk_token", null));
    }

    /**
     * The server's version "2.5" is ahead of the installed one, so the update dialog must appear
     * before any screen is started.
     */
    @Test
    public void newerVersionOnServerOffersUpdateAndRemindLaterOpensMainActivity() throws Exception {
        server.data.put("versionCode", "2.5");
        final ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.new_version_available), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // The negative button is "remind later", and pressing it continues to MainActivity with
        // the same reply.
        Button remindLater = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.remind_later), remindLater.getText().toString());
        remindLater.performClick();
        Intent next = nextStarted(splash.get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("mainResponseAsString").contains("\"versionCode\":\"2.5\""));
    }

    @Test
    public void installedVersionOfThreePartsIsComparedPartByPart() throws Exception {
        // The installed and server versions differ only in their third part, so the update is
        // offered only if that part is compared too.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
        server.data.put("versionCode", "1.0.2");
        Robolectric.buildActivity(SplashScreen.class).setup();

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.new_version_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void homePageWithoutLanguageCodeStillOpensMainActivity() throws Exception {
        // A language call without a code leaves the shop's home page without languages.code.
        new ShopCalls(app).call("language", new JSONObject());
        // A missing language code must not stop the start.
        Intent next = nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new JSONObject(next.getStringExtra("mainResponseAsString")).getJSONObject("languages").has("code"));
    }

    @Test
    public void cachedHomePageWithoutThemeTypeStillOffersTheUpdate() throws Exception {
        // The cached page has a versionCode but no theme_type, and the update check must still run
        // on it.
        new DatabaseHelper(app).insertData("getHomepage", "{\"languages\":{\"code\":\"en\"},\"versionCode\":\"2.5\",\"categories\":[]}", null);
        setOnline(false);
        Robolectric.buildActivity(SplashScreen.class).setup();

        // The dialog is read without waiting, so offline start shows it during setup.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.new_version_available), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void offlineStartReplaysCachedHomePage() throws Exception {
        String cached = "{\"languages\":{\"code\":\"fr\"},\"theme_type\":0,\"categories\":[]}";
        new DatabaseHelper(app).insertData("getHomepage", cached, null);
        setOnline(false);

        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();

        // No waiting is needed here, since replaying the cache starts MainActivity during setup.
        // The extra is the cached string unchanged.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(cached, next.getStringExtra("mainResponseAsString"));
        // The assertions expect theme_type 0 to map to AppTheme1, and the cached language code
        // "fr" to become the default locale.
        assertEquals(R.style.AppTheme1, app.getSharedPreferences("theme1", 0).getInt("theme", 0));
        assertEquals("fr", Locale.getDefault().getLanguage());
    }

    @Test
    public void offlineStartWithoutCacheOffersRetryThatLoadsOnceOnline() throws Exception {
        setOnline(false);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.intenet_unavailable), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be dismissed, so the only way on is the retry button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // The network is restored before the retry so that the retry can reach the server.
        setOnline(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted(splash.get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void soapSessionOpensWithTheAppLoginAndIsRefusedWithAWrongOne() throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // The static appSession is created while the splash is set up, and a working login returns
        // a non-empty session id.
        String sessionId = SplashScreen.appSession.createSession(new HttpTransportSE(AppConfig.URL, 60000));
        assertFalse(sessionId.isEmpty());

        // commit() writes the wrong password before the next session is created. The AppSession
        // built afterwards is refused with a SoapFault whose text is checked below.
        app.getSharedPreferences("configureView", 0).edit().putString("soapPassword", "wrong").commit();
        try {
            new AppSession(app).createSession(new HttpTransportSE(AppConfig.URL, 60000));
            throw new AssertionError("a wrong SOAP login was accepted");
        } catch (SoapFault expected) {
            assertEquals("Access denied.", expected.faultstring);
        }
    }
}
