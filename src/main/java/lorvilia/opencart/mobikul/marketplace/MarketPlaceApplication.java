/*
 * Supplies the marketplace build's activity classes to the shared application base class:
 * categories, product pages, home, seller dashboard and seller order history. Each override
 * returns one fixed class, so shared code opens the marketplace versions of these screens.
 */
package lorvilia.opencart.mobikul.marketplace;

import lorvilia.opencart.mobikul.CategoryActivity;
import lorvilia.opencart.mobikul.MobikulApplication;

public class MarketPlaceApplication extends MobikulApplication {
    @Override
    public Class getCategoryActivityClass() {
        return CategoryActivity.class;
    }

    @Override
    public Class getProductActivityClass() {
        return ViewProductSimpleMP.class;
    }

    @Override
    public Class<?> getHomeActivityClass() {
        return MarketPlaceHome.class;
    }

    @Override
    public Class<?> getSellerDashboardClass() {
        return SellerDashboard.class;
    }

    @Override
    public Class<?> getSellerOrderHistoryClass() {
        return SellerOrderHistory.class;
    }
}
