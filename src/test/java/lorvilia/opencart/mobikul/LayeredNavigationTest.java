/*
 * Checks the filter picker, which takes filter groups as JSON in the "product" extra. It lists the
 * groups, shows the chosen group's values as checkboxes, and records ticked filter ids in the
 * static CategoryActivity.selectedFilters map. That map is shared state, so the test clears it
 * before starting. Values are read back after switching groups to show that check states come from
 * the map.
 */
package lorvilia.opencart.mobikul;

import static lorvilia.opencart.mobikul.ShopTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LayeredNavigationTest {

    /**
     * Two groups: Colour with filter ids 1 and 2, and Screen size with filter id 4; these ids are
     * the keys looked for in selectedFilters.
     */
    private static final String GROUPS = "[{\"filter_group_id\":\"1\",\"name\":\"Colour\",\"filter\":["
            + "{\"filter_id\":\"1\",\"name\":\"Silver\"},{\"filter_id\":\"2\",\"name\":\"Black\"}]},"
            + "{\"filter_group_id\":\"2\",\"name\":\"Screen size\",\"filter\":[{\"filter_id\":\"4\",\"name\":\"13 inch\"}]}]";

    /**
     * Polls until the detail layout's first checkbox carries the expected label, which shows that
     * the wanted group's values are on screen; callers pass the first value of that group.
     */
    private static LinearLayout valuesShownFor(final LayeredNavigation activity, final String firstValue) throws Exception {
        waitUntil(() -> {
            LinearLayout values = (LinearLayout) activity.findViewById(R.id.item_detail_layout);
            return values != null && values.getChildCount() > 0
                    && firstValue.equals(((CheckBox) values.getChildAt(0)).getText().toString());
        });
        return (LinearLayout) activity.findViewById(R.id.item_detail_layout);
    }

    @Test
    public void eachGroupShowsItsFiltersAndPicksStayChecked() throws Exception {
        CategoryActivity.selectedFilters.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayeredNavigation.class).putExtra("product", GROUPS);
        ActivityController<LayeredNavigation> controller = Robolectric.buildActivity(LayeredNavigation.class, intent).setup();
        LayeredNavigation activity = controller.get();
        ListView groups = ((ItemListFragment) activity.getFragmentManager().findFragmentById(R.id.item_list)).getListView();
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("Colour", groups.getAdapter().getItem(0).toString());

        LinearLayout colours = valuesShownFor(activity, "Silver");
        // Silver is child 0 and Black is child 2, so value indices in this layout skip a child.
        assertEquals("Black", ((CheckBox) colours.getChildAt(2)).getText().toString());
        ((CheckBox) colours.getChildAt(2)).performClick();
        // Key "2" is Black's filter_id from the JSON above.
        assertTrue(CategoryActivity.selectedFilters.containsKey("2"));

        groups.performItemClick(null, 1, 0);
        LinearLayout sizes = valuesShownFor(activity, "13 inch");
        ((CheckBox) sizes.getChildAt(0)).performClick();
        ((CheckBox) sizes.getChildAt(0)).performClick();
        assertFalse(CategoryActivity.selectedFilters.containsKey("4"));

        // Going back to Colour rebuilds its rows; Black must still be ticked and Silver not.
        groups.performItemClick(null, 0, 0);
        colours = valuesShownFor(activity, "Silver");
        assertFalse(((CheckBox) colours.getChildAt(0)).isChecked());
        assertTrue(((CheckBox) colours.getChildAt(2)).isChecked());
        // Runs the rest of the lifecycle so the activity is torn down at the end of the test.
        controller.pause().stop().destroy();
    }
}
