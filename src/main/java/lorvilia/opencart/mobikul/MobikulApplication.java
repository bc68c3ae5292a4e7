package lorvilia.opencart.mobikul;

import android.app.Application;

/**
 * The app's Application: tells the shared screens which activity opens each part of the shop.
 */
public class MobikulApplication extends Application {

    public Class<?> getHomeActivityClass() {
        return MainActivity.class;
    }
}
