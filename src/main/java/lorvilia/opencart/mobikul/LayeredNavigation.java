/*
 * Shows a filter list and a detail pane side by side. The filters arrive as a JSON string in the
 * "product" extra and are kept in the static filters array. ItemListFragment reports each chosen
 * group id, and a fresh ItemDetailFragment is then shown for it. applyFilter ends the screen with
 * RESULT_OK.
 */
package lorvilia.opencart.mobikul;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import org.json.JSONArray;

//This activity displays category filters and product filters
public class LayeredNavigation extends BaseActivity
		implements ItemListFragment.ItemSelectionCallbacks {

	private boolean twoPaneMode;
	public static JSONArray filters;
	MobikulApplication app;
	
	public void applyFilter(View v)
	{
		setResult(RESULT_OK,new Intent());
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_twopane);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		app = (MobikulApplication) getApplication();

		try{
			// Parsing happens here in onCreate, before the list fragment's onStart refreshes its
			// adapter from FilterGroups.groups. If parsing fails, the title stays unset and
			// filters keeps whatever it held before.
			filters = new JSONArray(getIntent().getStringExtra("product"));
			getSupportActionBar().setTitle(R.string.filter_by);
			new FilterGroups();
		}catch (Exception e)
		{
			Log.d("Exception",e.toString());
		}

		// The filter list and its details are always shown side by side.
		twoPaneMode = true;

		// In two-pane mode, list items should be given the
		// 'activated' state when touched.
		((ItemListFragment) getFragmentManager().findFragmentById(R.id.item_list))
				.setActivateOnItemClick(true);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.action_cart).setVisible(false);
		menu.findItem(R.id.action_bell).setVisible(false);
		menu.findItem(R.id.search).setVisible(false);
		menu.findItem(R.id.action_settings).setVisible(false);
		return true;
	}


	@Override
	public void onItemSelected(String id) {
		// Each selection replaces the detail pane with a new fragment whose "item_id" argument is
		// the selected group id.
		if (twoPaneMode) {
			Bundle arguments = new Bundle();
			arguments.putString("item_id", id);
			ItemDetailFragment fragment = new ItemDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.replace(R.id.item_detail_container, fragment)
					.commit();
		} 
	}
}
