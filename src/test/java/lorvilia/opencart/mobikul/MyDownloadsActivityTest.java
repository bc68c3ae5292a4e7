/*
 * Checks the customer's downloads screen against the stub shop server, which is started and
 * stopped around each test. One account has a single download: its row shows the name and size,
 * and tapping it must fire an ACTION_VIEW intent for the file's URL. A second account has none,
 * and the screen must reveal its empty-state text instead of rows.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.AccountTestSupport.logIn;
import static lorvilia.opencart.mobikul.AccountTestSupport.text;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadsActivityTest {

    private ShopServer server;

    @Before
    public void startServer() {
        server = ShopServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theCustomersDownloadsAreListedAndOpen() throws Exception {
        logIn("john@example.com", "secret1");
        MyDownloadsActivity downloads = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
        final LinearLayout list = (LinearLayout) downloads.findViewById(R.id.downloads_list);

        // Rows are added to the list only after the shop answers, so the test waits for exactly
        // one child before reading it.
        waitUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("MacBook user guide", ((TextView) row.findViewById(R.id.download_name)).getText().toString());
        assertEquals("1.2 MB", ((TextView) row.findViewById(R.id.download_size)).getText().toString());
        // Tapping the row hands the file's URL to whatever app handles ACTION_VIEW, rather than
        // opening a screen of this app.
        row.performClick();
        Intent open = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://shop.example/download/macbook-guide.pdf", open.getDataString());
    }

    @Test
    public void aCustomerWithoutDownloadsIsTold() throws Exception {
        // The seller account is used because it has no downloadable orders on the stub.
        logIn("seller@example.com", "seller1");
        final MyDownloadsActivity downloads = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();

        // The empty message starts hidden and becomes visible only after the shop reports no
        // downloads.
        waitUntil(() -> downloads.findViewById(R.id.downloads_empty).getVisibility() == View.VISIBLE);
        assertEquals("You have not made any previous downloadable orders!", text(downloads, R.id.downloads_empty));
    }
}
