/*
 * Drives the app screen by screen under Robolectric against a local ShopServer. It builds the
 * first activity, then for each screen advances the main looper until that activity starts
 * another. It saves a PNG of the window's decor view and follows the started intent to the next
 * screen. The walk ends after ten screens, when nothing is started within the polling window, or
 * when the started intent names no component. The server is stopped in the finally block whatever
 * happens.
 */
package lorvilia.opencart.mobikul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import shopstub.ShopServer;

/**
 * The app's start command (not a test): runs the launcher activity, or -Dstart.activity=<class>,
 * under Robolectric against the stand-in server and writes a PNG of each screen it reaches to
 * target/screenshots. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShopServer server = ShopServer.start();
        try {
            // An empty value means the package's launch intent is used; any other value must be a
            // loadable class name, or Class.forName throws before the first screen.
            String start = System.getProperty("start.activity", "");
            // getLaunchIntentForPackage returns null when the package has no launcher entry, and a
            // null intent makes the loop below run zero times.
            Intent intent = start.isEmpty()
                    ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("lorvilia.opencart.mobikul")
                    : new Intent(RuntimeEnvironment.getApplication(), Class.forName(start));
            File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
            // The result of mkdirs is ignored; if the directory cannot be made, the
            // FileOutputStream in save throws instead.
            dir.mkdirs();
            // The ten-screen cap keeps two activities that start each other from looping forever.
            for (int screen = 1; intent != null && screen <= 10; screen++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                Intent next = null;
                // Up to 300 rounds, each advancing the looper 10 ms and sleeping 10 ms of real
                // time, so background replies can post back; that is about 3 s of waiting per
                // screen.
                for (int i = 0; i < 300 && next == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    Thread.sleep(10);
                    // getNextStartedActivity removes the intent from the shadow's queue, so each
                    // started intent is seen once.
                    next = shadowOf(activity).getNextStartedActivity();
                }
                // The screen number comes first so files sort in visiting order, for example
                // "2-Cart.png" for a Cart reached second.
                File png = new File(dir, screen + "-" + cls.getSimpleName() + ".png");
                save(activity.getWindow().getDecorView(), png);
                System.out.println("screen " + screen + ": " + cls.getName() + " -> " + png);
                // An intent without a component cannot be turned into a class by name, so the walk
                // stops there.
                intent = next != null && next.getComponent() != null ? next : null;
            }
        } finally {
            server.stop();
        }
    }

    private static void save(View view, File png) throws Exception {
        // A view that was never laid out reports a width or height of 0, and createBitmap rejects
        // 0, hence the floor of 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
