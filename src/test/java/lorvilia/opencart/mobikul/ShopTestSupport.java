package lorvilia.opencart.mobikul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.Callable;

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

    /** The user scrolls to the list's last row and the list comes to rest there. */
    static void scrollToEnd(final ListView list, final int lastRow) throws Exception {
        list.setSelection(lastRow);
        waitUntil(() -> list.getLastVisiblePosition() == lastRow);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
