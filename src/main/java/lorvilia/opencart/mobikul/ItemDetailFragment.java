/*
 * Builds the checkbox list for one filter group and keeps it in step with the shared
 * CategoryActivity.selectedFilters map. onCreate turns the "item_id" argument into a group index
 * through FilterGroups.indexById. onCreateView then reads that group's "filter" array from
 * LayeredNavigation.filters and adds one checkbox, followed by a divider, for each filter. Ticking
 * a box adds its filter_id to the shared map and unticking removes it, so the selection outlives
 * this fragment and is read wherever that map is used.
 */
package lorvilia.opencart.mobikul;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the filters of one filter group as checkboxes.
 */
public class ItemDetailFragment extends Fragment {

    /**
     * Position of the shown filter group in LayeredNavigation.filters.
     */
    private Integer itemIndex;


    public View createDivider(int color)
    {
        View view = new View(getActivity());
        view.setBackgroundColor(color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(0, 5, 0, 5);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle, or getArguments() is null and
        // this line throws. Without "item_id", itemIndex stays null and the view is left empty.
        if (getArguments().containsKey("item_id")) {
            itemIndex = FilterGroups.indexById.get(getArguments().getString("item_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_detail, container, false);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.item_detail_layout);

        // With no resolved index, the inflated layout is returned with no checkboxes.
        if (itemIndex != null)
        {
            try {
                // Each group object must hold a "filter" array whose entries have "name" and
                // "filter_id". A missing key throws JSONException, which stops the loop but keeps
                // the checkboxes already added.
                JSONArray filterArray = LayeredNavigation.filters.getJSONObject(itemIndex).getJSONArray("filter");
                for (int i=0; i < filterArray.length(); i++)
                {
                    JSONObject filter = filterArray.getJSONObject(i);
                    final CheckBox checkBox = new CheckBox(getActivity());
                    checkBox.setTextColor(Color.parseColor("#000000"));
                    checkBox.setText(filter.getString("name"));
                    // The tag carries the filter_id so the shared listener can tell which filter
                    // changed.
                    checkBox.setTag(filter.getString("filter_id"));
                    // Restores the earlier choice from the shared map, so reopening a group shows
                    // its filters still ticked and in bold.
                    if(CategoryActivity.selectedFilters.containsKey(filter.getString("filter_id")))
                    {
                        checkBox.setChecked(true);
                        checkBox.setTypeface(null, Typeface.BOLD);
                    }
                    // The listener is attached after the restore above, so restoring the checked
                    // state does not fire it.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            String filterId = (String) buttonView.getTag();
                            if(isChecked)
                            {
                                // The map is used as a set, with key and value both the id, so
                                // ticking the same filter twice leaves one entry.
                                CategoryActivity.selectedFilters.put(filterId, filterId);
                                checkBox.setTypeface(null, Typeface.BOLD);
                            }
                            else
                            {
                                CategoryActivity.selectedFilters.remove(filterId);
                                checkBox.setTypeface(null, Typeface.NORMAL);
                            }
                            Log.d("filter data", "" + CategoryActivity.selectedFilters);
                        }
                    });
                    layout.addView(checkBox);
                    layout.addView(createDivider(getResources().getColor(R.color.border_color)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }
}
