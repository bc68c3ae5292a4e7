package lorvilia.opencart.mobikul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shopstub.ShopServer;

/** Waits for the app's replies the way the idle loop delivers them. */
final class ShopTestSupport {

    private ShopTestSupport() {
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Starts the screen while the server holds its answers back, lets the first answer through and
     * waits, without handing it over, until it is in; from then on the network is slow: the server
     * answers nothing for the given time.
     */
    static <T extends Activity> T startThenSlowNetwork(ShopServer server, Class<T> screen, Intent intent, long millis) throws Exception {
        CountDownLatch firstAnswer = holdAnswers(server, 15000);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        firstAnswer.countDown();
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        holdAnswers(server, millis);
        return activity;
    }

    /** The server answers nothing until the returned latch is counted down or the time is up. */
    static CountDownLatch holdAnswers(final ShopServer server, final long millis) throws InterruptedException {
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (server) {
                held.countDown();
                try {
                    release.await(millis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // answers again
                }
            }
        }).start();
        held.await();
        return release;
    }

    /** The user scrolls to the list's last row and the list comes to rest there. */
    static void scrollToEnd(final ListView list, final int lastRow) throws Exception {
        list.setSelection(lastRow);
        waitUntil(() -> list.getLastVisiblePosition() == lastRow);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
