/*
 * Tests the review details screen against a stub shop server started and stopped around each test.
 * Both tests first run SplashScreen, then open ReviewDetails with a review id in the "id" extra
 * and wait for the load to end. A good load is known by the content container becoming visible. A
 * failed load is known by the progress bar being gone, with a toast and the container still
 * hidden.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ReviewDetailsTest {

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
    public void expiredSessionLogsInAgainAndTheReviewShowsEachRating() throws Exception {
        // The app's start writes the SOAP address and login that ReviewDetails reads.
        Robolectric.buildActivity(SplashScreen.class).setup();
        // A session id the stub does not accept makes the screen log in again before it loads. The
        // later check shows that a new id replaced this one.
        SessionManager.sessionId = "expired";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewDetails.class).putExtra("id", "1");
        final ReviewDetails activity = Robolectric.buildActivity(ReviewDetails.class, intent).setup().get();

        // The container turns visible only after a successful load, so it marks the end of all the
        // requests.
        waitUntil(() -> activity.findViewById(R.id.layoutContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.signupprogress).getVisibility());
        assertNotEquals("expired", SessionManager.sessionId);
        assertEquals("MacBook", ((TextView) activity.findViewById(R.id.reviewProductHeading)).getText().toString());
        assertEquals("02/03/2024", ((TextView) activity.findViewById(R.id.reviewDate)).getText().toString());
        assertEquals("Light and fast, the battery lasts all day.", ((TextView) activity.findViewById(R.id.reviewDetail)).getText().toString());
        TableLayout ratings = (TableLayout) activity.findViewById(R.id.tableLayout);
        // The table holds two rows; the Price rating is the one at index 1.
        assertEquals(2, ratings.getChildCount());
        TableRow price = (TableRow) ratings.getChildAt(1);
        assertEquals("Price", ((TextView) price.getChildAt(0)).getText().toString());
        // A delta of 0 makes the rating comparison exact.
        assertEquals(4f, ((RatingBar) price.getChildAt(1)).getRating(), 0f);
        assertEquals(5f, ((RatingBar) activity.findViewById(R.id.averageRating)).getRating(), 0f);
    }

    @Test
    public void aReviewThatCannotBeLoadedStopsTheSpinnerAndSaysSo() throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Review 4 is one the stub cannot serve, which drives the error path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewDetails.class).putExtra("id", "4");
        final ReviewDetails activity = Robolectric.buildActivity(ReviewDetails.class, intent).setup().get();

        // On failure the container never shows, so the only signal to wait on is the spinner being
        // hidden.
        waitUntil(() -> activity.findViewById(R.id.signupprogress).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutContainer).getVisibility());
    }
}
