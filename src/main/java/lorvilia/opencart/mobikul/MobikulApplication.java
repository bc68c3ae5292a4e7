package lorvilia.opencart.mobikul;

import android.app.Application;

import lorvilia.opencart.mobikul.helper.TargetActivityProvider;
import lorvilia.opencart.mobikul.marketplace.SellerProfile;

/**
 * The app's Application: tells the shared screens which activity opens each part of the shop.
 */
public class MobikulApplication extends Application implements TargetActivityProvider {

    public Class getCategoryActivityClass() {
        return CategoryActivity.class;
    }

    public Class getProductActivityClass() {
        return ViewProductSimple.class;
    }

    public Class<?> getHomeActivityClass() {
        return MainActivity.class;
    }

    public Class<?> getSellerDashboardClass() {
        return null;
    }

    public Class<?> getSellerOrderHistoryClass() {
        return null;
    }

    public Class getSellerProfileActivity() {
        return SellerProfile.class;
    }

    @Override
    public Class<?> getTargetActivity() {
        return getCategoryActivityClass();
    }

    @Override
    public Class<?> getGridActivity() {
        return getCategoryActivityClass();
    }

    @Override
    public Class<?> getListActivity() {
        return getCategoryActivityClass();
    }
}
