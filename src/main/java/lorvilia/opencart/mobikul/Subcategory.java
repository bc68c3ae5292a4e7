/*
 * Opens the subcategory page for one top-level category: the index from the intent picks the
 * category in MainActivity's shared categoriesJSON for the toolbar title, and the same index goes
 * to a SubcategoryFragment that fills the container.
 */
package lorvilia.opencart.mobikul;

import android.os.Bundle;

import org.json.JSONException;

import lorvilia.opencart.mobikul.helper.TargetActivityProvider;

/**
 * Shows the subcategory tree of the home page's category at index mDrawerIdentifier.
 */
public class Subcategory extends BaseActivity {

    TargetActivityProvider targetProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetProvider = (TargetActivityProvider) getApplication();
        setContentView(R.layout.activity_subcategory);
        setUpToolbar();
        // A missing extra falls back to index 0, the first category.
        int index = getIntent().getIntExtra("mDrawerIdentifier", 0);
        try {
            getSupportActionBar().setTitle(MainActivity.categoriesJSON.getJSONObject(index).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Added only on a first start, because after recreation the fragment manager restores the
        // fragment and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.subcategory_container, SubcategoryFragment.newInstance(index)).commit();
        }
    }
}
