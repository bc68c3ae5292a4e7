/*
 * Drives the home screen against a stub shop, starting from the splash screen. It covers the
 * category, product and brand lists, the theme colour, and the drawer with its expandable language
 * and currency groups. It also covers the category tree, brand listings, product card buttons, the
 * long-press preview, and the search fragment's stored history. RecyclerViews are measured and
 * laid out by hand so their rows exist as view holders; after anything that adds rows, the list is
 * laid out again before rows are looked up by position. Screen launches are read from intents
 * recorded by Robolectric instead of running the next screen.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.nextStarted;
import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ShopServer server;

    @Before
    public void startServer() {
        server = ShopServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app as the launcher does and lands on the home screen. */
    private MainActivity startHome() throws Exception {
        // The splash screen's launch intent starts MainActivity, so home gets whatever extras the
        // splash screen passes.
        Intent home = nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Drains queued main-thread work so posted UI updates are done before any assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    private static RecyclerView list(MainActivity main, int id) {
        return laidOut((RecyclerView) main.findViewById(id));
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // An exact 4000-pixel square is large enough that every row used in these tests is bound
        // to a view holder.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // must lay the list out first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String cachedHomepage(MainActivity main) {
        // Reads the home page reply cached in the local database under "getHomepage"; the value is
        // the first column of the first row.
        android.database.Cursor cached = new lorvilia.opencart.mobikul.data.local.DatabaseHelper(main).fetchData("getHomepage", null);
        cached.moveToFirst();
        return cached.getString(0);
    }

    @Test
    public void homeShowsCategoriesProductsAndBrandsFromTheShop() throws Exception {
        MainActivity main = startHome();

        RecyclerView categories = list(main, R.id.home_categories);
        assertEquals(2, categories.getAdapter().getItemCount());
        assertEquals("Laptops", text(row(categories, 0), R.id.categories_name));
        RecyclerView products = list(main, R.id.home_products);
        assertEquals(3, products.getAdapter().getItemCount());
        assertEquals("MacBook", text(row(products, 0), R.id.productName));
        assertEquals("$500.00", text(row(products, 0), R.id.productPrice));
        // The second product's special price goes in its own view, apart from productPrice.
        assertEquals("$900.00", text(row(products, 1), R.id.specialPrice));
        RecyclerView brands = list(main, R.id.home_brands);
        assertEquals("Apple", text(row(brands, 0), R.id.categories_name));
        // Building home also fills the static categoriesJSON, which holds the same two categories.
        assertEquals(2, MainActivity.categoriesJSON.length());
    }

    @Test
    public void homeToolbarTakesTheShopsStoredTheme() throws Exception {
        // theme_type must be set before home starts, because the toolbar colour is read while the
        // screen is created.
        server.data.put("theme_type", 5);
        MainActivity main = startHome();
        ColorDrawable toolbar = (ColorDrawable) main.findViewById(R.id.toolbar).getBackground();
        assertEquals(main.getResources().getColor(R.color.blue_primary), toolbar.getColor());
    }

    @Test
    public void drawerExpandsGroupsAndOpensEntries() throws Exception {
        MainActivity main = startHome();
        RecyclerView drawer = list(main, R.id.nav_drawer_list);
        // home, 2 categories, language, currency, account header + 7 entries
        assertEquals(13, drawer.getAdapter().getItemCount());
        // Row 0 is home and rows 1 and 2 are the categories, so Language is row 3 and Currency row
        // 4.
        assertEquals("Language", text(row(drawer, 3), R.id.nav_drawer_parent_title));

        // Expanding Language inserts its two children below it, so 13 rows become 15 and the list
        // is laid out again; row 5 is the second child.
        row(drawer, 3).performClick();
        laidOut(drawer);
        assertEquals(15, drawer.getAdapter().getItemCount());
        assertEquals("Francais", text(row(drawer, 5), R.id.nav_drawer_child_title));

        // With two rows inserted, every entry below moves down by 2, and row 10 is now the address
        // book entry.
        row(drawer, 10).performClick();
        Intent addressBook = shadowOf(main).getNextStartedActivity();
        assertEquals(AddrBookActivity.class.getName(), addressBook.getComponent().getClassName());

        row(drawer, 2).performClick();
        Intent phones = shadowOf(main).getNextStartedActivity();
        assertEquals(Subcategory.class.getName(), phones.getComponent().getClassName());
        // mDrawerIdentifier is the category's index, one less than its drawer row: row 2 gives 1.
        assertEquals(1, phones.getIntExtra("mDrawerIdentifier", -1));
    }

    @Test
    public void categoryTileOpensTheTreeAndItsRowsOpenListings() throws Exception {
        MainActivity main = startHome();
        row(list(main, R.id.home_categories), 0).findViewById(R.id.categories_circular_image).performClick();
        Intent tree = shadowOf(main).getNextStartedActivity();
        // The first category tile passes index 0, matching the drawer numbering.
        assertEquals(0, tree.getIntExtra("mDrawerIdentifier", -1));

        Subcategory subcategory = Robolectric.buildActivity(Subcategory.class, tree).setup().get();
        // The tree list is the first child of the subcategory container.
        RecyclerView groups = (RecyclerView) ((android.view.ViewGroup) subcategory.findViewById(R.id.subcategory_container)).getChildAt(0);
        laidOut(groups);
        // View all Laptops, Windows (expandable), Mac (leaf)
        assertEquals(3, groups.getAdapter().getItemCount());
        // Expanding Windows adds its two children, so 3 rows become 5 and Mac moves from index 2
        // to index 4.
        row(groups, 1).findViewById(R.id.lblListHeader).performClick();
        laidOut(groups);
        assertEquals(5, groups.getAdapter().getItemCount());

        // The leaf group below an expanded one still opens its own category.
        row(groups, 4).findViewById(R.id.lblListHeader).performClick();
        Intent mac = shadowOf(subcategory).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), mac.getComponent().getClassName());
        // The ID joins ancestor ids with underscores: Mac under category 18 gives "18_45".
        assertEquals("18_45", mac.getStringExtra("ID"));

        // Row 3 is Windows' second child, so its ID has three parts and its name travels in
        // CATEGORY_NAME.
        row(groups, 3).findViewById(R.id.lblListItem).performClick();
        Intent gaming = shadowOf(subcategory).getNextStartedActivity();
        assertEquals("18_46_60", gaming.getStringExtra("ID"));
        assertEquals("Gaming", gaming.getStringExtra("CATEGORY_NAME"));
    }

    @Test
    public void brandOpensTheListingOfItsManufacturer() throws Exception {
        MainActivity main = startHome();
        row(list(main, R.id.home_brands), 1).findViewById(R.id.categories_circular_image).performClick();
        Intent listing = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), listing.getComponent().getClassName());
        // Brand row 1 is Canon, which must pass its manufacturer id and its title.
        assertEquals("9", listing.getStringExtra("manufacturer_id"));
        assertEquals("Canon", listing.getStringExtra("imageTitle"));
    }

    @Test
    public void languageAndCurrencyChangesReloadTheHomePage() throws Exception {
        final MainActivity main = startHome();
        RecyclerView drawer = list(main, R.id.nav_drawer_list);
        // Row 4 expands Currency; its second child is then row 6, and choosing it reloads home
        // with prices in EUR.
        row(drawer, 4).performClick();
        laidOut(drawer);
        row(drawer, 6).performClick();
        waitUntil(() -> text(row(list(main, R.id.home_products), 0), R.id.productPrice).equals("EUR 450.00"));
        assertEquals("EUR", main.getSharedPreferences("configurationPreference", 0).getString("currencyCode", null));

        drawer = list(main, R.id.nav_drawer_list);
        // The drawer is fetched again after the reload; Language's second child ends up at row 5
        // once the group is expanded.
        row(drawer, 3).performClick();
        laidOut(drawer);
        row(drawer, 5).performClick();
        // Waits on the cached home page, because a language change refetches it and stores the new
        // reply.
        waitUntil(() -> cachedHomepage(main).contains("\"code\":\"fr\""));
        assertEquals("fr", main.getSharedPreferences("configurationPreference", 0).getString("storeCode", null));
    }

    @Test
    public void productCardOpensAddsToCartAndAsksLoggedOutUsersToLogIn() throws Exception {
        final MainActivity main = startHome();
        RecyclerView products = list(main, R.id.home_products);

        row(products, 0).findViewById(R.id.productImage).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewProductSimple.class.getName(), page.getComponent().getClassName());
        // The product page gets the product id as a string extra.
        assertEquals("43", page.getStringExtra("idOfProduct"));

        row(products, 0).findViewById(R.id.addtocart_btn).performClick();
        // Adding works while logged out: the stored cart count becomes "1" and a toast names the
        // product.
        waitUntil(() -> "1".equals(main.getSharedPreferences("customerData", 0).getString("cartItems", "0")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("MacBook"));

        row(products, 1).findViewById(R.id.addtocart_btn).performClick();
        // The second product's cart button opens its page instead of adding to the cart.
        assertEquals(ViewProductSimple.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        row(products, 0).findViewById(R.id.wishlist_btn).performClick();
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // A logged-out wishlist tap raises a dialog, and its negative button leads to login.
        prompt.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void loggedInCustomerAddsAProductCardToTheWishlist() throws Exception {
        // Logging in before home starts makes the wishlist request go out as this customer.
        AccountTestSupport.logIn("john@example.com", "secret1");
        MainActivity main = startHome();
        row(list(main, R.id.home_products), 2).findViewById(R.id.wishlist_btn).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("iPhone"));
        // The server's wishlist for the customer must now hold product id "40".
        assertTrue(AccountTestSupport.customer(server, "john@example.com").getJSONArray("wishlist").toString().contains("\"40\""));
    }

    @Test
    public void longPressShowsAPreviewOfTheProduct() throws Exception {
        MainActivity main = startHome();
        row(list(main, R.id.home_products), 2).findViewById(R.id.productImage).performLongClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertEquals("iPhone", ((TextView) preview.findViewById(R.id.product_name)).getText().toString());
    }

    @Test
    public void searchStoresTermsListsThemAndDeletesThem() throws Exception {
        // The "key" extra set to "search" opens the search fragment instead of plain home.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("key", "search")).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.search_container);
        android.support.v7.widget.Toolbar searchBar = (android.support.v7.widget.Toolbar) search.getView().findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) searchBar.getMenu().findItem(R.id.search).getActionView();
        searchView.setQuery("mac", true);
        // Submitting a query starts a listing that carries the term as searchTerm.
        Intent listing = shadowOf(main).getNextStartedActivity();
        assertEquals("mac", listing.getStringExtra("searchTerm"));
        searchView.setQuery("phone", true);
        // Each submitted term is kept in a string set under "search" in SearchResult preferences.
        Set<String> stored = main.getSharedPreferences("SearchResult", 0).getStringSet("search", null);
        assertTrue(stored.contains("mac") && stored.contains("phone"));

        // onResume is called directly so the recent list reads the stored terms again.
        search.onResume();
        RecyclerView recent = (RecyclerView) search.getView().findViewById(R.id.search_recylerview);
        laidOut(recent);
        assertEquals(2, recent.getAdapter().getItemCount());
        // A row's delete button removes that one term, so two stored terms become one.
        row(recent, 0).findViewById(R.id.recent_del).performClick();
        assertEquals(1, main.getSharedPreferences("SearchResult", 0).getStringSet("search", null).size());

        // The clear-all button removes the "search" key entirely and shows the no-history text.
        search.getView().findViewById(R.id.recent_search_del_btn).performClick();
        assertFalse(main.getSharedPreferences("SearchResult", 0).contains("search"));
        assertEquals(main.getString(R.string.no_search_history),
                ((TextView) search.getView().findViewById(R.id.recent)).getText().toString());
    }
}
