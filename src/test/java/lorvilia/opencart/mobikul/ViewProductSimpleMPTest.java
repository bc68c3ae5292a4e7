/*
 * Robolectric tests of the marketplace product page. openProduct builds ViewProductSimpleMP with
 * idOfProduct and nameOfProduct extras and waits until productContent is visible. A test then
 * checks the sellerInfo block filled for that product. A product sold by a marketplace seller gets
 * one child there, and tapping the seller's name starts SellerProfile; the shop's own product
 * leaves it empty.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.MarketplaceTestSupport.text;
import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lorvilia.opencart.mobikul.marketplace.SellerProfile;
import lorvilia.opencart.mobikul.marketplace.ViewProductSimpleMP;
import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ViewProductSimpleMPTest {

    private ShopServer server;

    @Before
    public void startServer() {
        server = ShopServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ViewProductSimpleMP openProduct(String productId, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewProductSimpleMP.class)
                .putExtra("idOfProduct", productId).putExtra("nameOfProduct", name);
        final ViewProductSimpleMP page = Robolectric.buildActivity(ViewProductSimpleMP.class, intent).setup().get();
        // Callers read sellerInfo straight after this returns, so they rely on it being filled by
        // the time productContent shows.
        waitUntil(() -> page.findViewById(R.id.productContent).getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void aSellersProductShowsTheSellerWhoOpensOnTap() throws Exception {
        ViewProductSimpleMP page = openProduct("46", "Sony VAIO");

        ViewGroup sellerInfo = (ViewGroup) page.findViewById(R.id.sellerInfo);
        assertEquals(1, sellerInfo.getChildCount());
        assertEquals("Sara Seller", text(sellerInfo, R.id.sellerName));
        assertEquals("From: United States", text(sellerInfo, R.id.sellerLocation));
        // Name, location and product count all come from one block, the single child counted
        // above.
        assertEquals("Total Products 2", text(sellerInfo, R.id.sellerTotalProducts));

        sellerInfo.findViewById(R.id.sellerName).performClick();
        // nextStarted gives the intent the page started after the click. Its id extra, "2", is the
        // seller's id, not the product's 46.
        Intent profile = nextStarted(page);
        assertEquals(SellerProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("id"));
    }

    @Test
    public void theShopsOwnProductHasNoSellerBlock() throws Exception {
        ViewProductSimpleMP page = openProduct("43", "MacBook");

        // Product 43 has no marketplace seller, so the container exists but holds no children.
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.sellerInfo)).getChildCount());
    }
}
