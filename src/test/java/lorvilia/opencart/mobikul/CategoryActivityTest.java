/*
 * Robolectric tests for CategoryActivity, the product listing, with a ShopServer started for each
 * test. The listing is chosen by extras: ID with CATEGORY_NAME for a category, searchTerm for a
 * search, or manufacturer_id with imageTitle for a brand. open builds the activity and waits for
 * the progress bar to go, then the tests read the RecyclerView rows, follow the started intents
 * and check preferences. One test carries a filter through a full round trip to LayeredNavigation
 * and back, and another adds products to server.data to force a second page.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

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

    private CategoryActivity open(Intent intent) throws Exception {
        final CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        // Products load asynchronously; the list is read only after the progress bar is GONE.
        waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private Intent category(String path, String name) {
        return new Intent(app, CategoryActivity.class).putExtra("ID", path).putExtra("CATEGORY_NAME", name);
    }

    private static String nameAt(final RecyclerView list, final int position) throws Exception {
        // A RecyclerView binds holders only for positions it has laid out, so this waits for the
        // holder before reading its productName text.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.productName)).getText().toString();
    }

    @Test
    public void categoryListsItsProductsAndATapOpensTheProductPage() throws Exception {
        CategoryActivity activity = open(category("18", "Laptops"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.productList);

        assertEquals("Laptops", activity.getSupportActionBar().getTitle().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("MacBook", nameAt(list, 0));
        assertEquals("Sony VAIO", nameAt(list, 1));
        View vaio = list.findViewHolderForAdapterPosition(1).itemView;
        // The second row's specialPrice view shows that product's $900.00 special price.
        assertEquals("$900.00", ((TextView) vaio.findViewById(R.id.specialPrice)).getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = nextStarted(activity);
        // The product page class is taken from the application, so the expected class is asked for
        // at runtime and not named here.
        assertEquals(((MobikulApplication) app).getProductActivityClass().getName(), next.getComponent().getClassName());
        assertEquals("43", next.getStringExtra("idOfProduct"));
        assertEquals("MacBook", next.getStringExtra("nameOfProduct"));
    }

    @Test
    public void searchTermAndBrandListTheirProducts() throws Exception {
        // A search for "mac" matches one product, while manufacturer "8" lists two products with
        // the title taken from imageTitle.
        CategoryActivity search = open(new Intent(app, CategoryActivity.class).putExtra("searchTerm", "mac"));
        RecyclerView found = (RecyclerView) search.findViewById(R.id.productList);
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("MacBook", nameAt(found, 0));

        CategoryActivity brand = open(new Intent(app, CategoryActivity.class).putExtra("manufacturer_id", "8").putExtra("imageTitle", "Apple"));
        RecyclerView apple = (RecyclerView) brand.findViewById(R.id.productList);
        assertEquals("Apple", brand.getSupportActionBar().getTitle().toString());
        assertEquals(2, apple.getAdapter().getItemCount());
        assertEquals("iPhone", nameAt(apple, 1));
    }

    @Test
    public void searchWithoutMatchesSaysSo() throws Exception {
        CategoryActivity activity = open(new Intent(app, CategoryActivity.class).putExtra("searchTerm", "toaster"));
        TextView empty = (TextView) activity.findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.no_products_found), empty.getText().toString());
        // With no products, the empty view shows the no-products text and the filter button is
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.filterButton).getVisibility());
    }

    @Test
    public void offlineListingAsksForTheInternet() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; the activity is built directly
        // because the no-internet text is set without any loading step to wait for.
        shadowOf(cm).setActiveNetworkInfo(null);
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, category("18", "Laptops")).setup().get();
        TextView empty = (TextView) activity.findViewById(R.id.emptyView);
        assertEquals(app.getString(R.string.intenet_unavailable), empty.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void gridSwitchIsKeptForTheNextListing() throws Exception {
        CategoryActivity activity = open(category("18", "Laptops"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.productList);
        TextView switcher = (TextView) activity.findViewById(R.id.viewSwitcher);
        assertEquals(app.getString(R.string.grid_view), switcher.getText().toString());

        // The switcher's label always names the view you would switch to, so it reads list_view
        // once the grid is on.
        switcher.performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(app.getString(R.string.list_view), switcher.getText().toString());
        assertEquals("MacBook", nameAt(list, 0));
        // The choice is stored in the categoryView preferences, which is why the next listing
        // opened below starts as a grid too.
        assertTrue(app.getSharedPreferences("categoryView", 0).getBoolean("isGridView", false));

        CategoryActivity next = open(category("24", "Phones"));
        assertTrue(((RecyclerView) next.findViewById(R.id.productList)).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void pickedFilterNarrowsTheList() throws Exception {
        CategoryActivity activity = open(category("18", "Laptops"));
        activity.findViewById(R.id.filterButton).performClick();
        Intent filterIntent = nextStarted(activity);
        assertEquals(LayeredNavigation.class.getName(), filterIntent.getComponent().getClassName());
        // The filter groups travel to LayeredNavigation as a JSON string in the "product" extra.
        JSONArray groups = new JSONArray(filterIntent.getStringExtra("product"));
        assertEquals("Colour", groups.getJSONObject(0).getString("name"));

        ActivityController<LayeredNavigation> filters = Robolectric.buildActivity(LayeredNavigation.class, filterIntent).setup();
        LayeredNavigation navigation = filters.get();
        // The filter values are built after setup, so the test waits for their layout to exist
        // before reading the first check box.
        waitUntil(() -> navigation.findViewById(R.id.item_detail_layout) != null);
        LinearLayout values = (LinearLayout) navigation.findViewById(R.id.item_detail_layout);
        CheckBox silver = (CheckBox) values.getChildAt(0);
        assertEquals("Silver", silver.getText().toString());
        silver.performClick();
        navigation.findViewById(R.id.applyFilter).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(navigation).getResultCode());
        // The filter screen is torn down through its controller before its result is handed back.
        filters.pause().stop().destroy();

        // receiveResult delivers RESULT_OK to the listing with an empty intent, after which the
        // list is expected to shrink to one product.
        shadowOf(activity).receiveResult(filterIntent, Activity.RESULT_OK, new Intent());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.productList);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("MacBook", nameAt(list, 0));
    }

    @Test
    public void laterPagesLoadWhenTheListIsScrolledToItsEnd() throws Exception {
        JSONArray products = server.data.getJSONArray("products");
        // Eleven more laptops, "900" up to "9010", bring category 18 to 13 products, more than a
        // first page holds.
        for (int i = 0; i < 11; i++) {
            products.put(new JSONObject().put("product_id", "90" + i).put("name", "Netbook " + i).put("price", 200.0 + i)
                    .put("special", "false").put("categories", new JSONArray().put("18"))
                    .put("image", "https://shop.example/image/product/netbook.png"));
        }
        CategoryActivity activity = open(category("18", "Laptops"));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.productList);
        // Only PAGE_SIZE products come in the first reply.
        assertEquals(CategoryActivity.PAGE_SIZE, list.getAdapter().getItemCount());

        // Scrolling to the last loaded row makes the listing fetch the rest, up to all 13.
        list.scrollToPosition(CategoryActivity.PAGE_SIZE - 1);
        waitUntil(() -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(12);
        // Position 12 holds the last added product: 2 original rows plus Netbook 0 to 10 gives
        // indexes 0 to 12.
        assertEquals("Netbook 10", nameAt(list, 12));
    }
}
