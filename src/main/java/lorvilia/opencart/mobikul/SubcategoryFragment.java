/*
 * Builds the group list for one top-level category out of MainActivity.categoriesJSON and shows it
 * through a SubcategoryAdapter in a RecyclerView. newInstance stores the category index in the
 * arguments; onCreateView inflates the RecyclerView, and onActivityCreated then reads the index,
 * casts the host to Subcategory, runs loadCategories and attaches the adapter.
 */
package lorvilia.opencart.mobikul;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SubcategoryFragment extends Fragment {
    private RecyclerView recyclerView;
    private Subcategory activity;
    private int index;
    private List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> groups;

    /**
     * Use this factory: onActivityCreated reads index from the arguments, which a plain
     * constructor would leave null.
     */
    public static SubcategoryFragment newInstance(int index) {
        SubcategoryFragment myFragment = new SubcategoryFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Example: a category Top with children A (children x, y) and B gives groups [View all Top],
     * [A: View all A (1,0), x (1,1), y (1,2)] and [B: View all B (2,0)]. Group 0 never gets
     * children. A JSONException in the second block stops the build there, keeping the groups
     * already added.
     */
    private void loadCategories() {
        groups = new ArrayList<>();
        List<CategoryGroup> categoryGroups = new ArrayList<>();
        String mainCategoryName = null;
        try {
            mainCategoryName = MainActivity.categoriesJSON.getJSONObject(index).getString("name");
            CategoryGroup group = new CategoryGroup(activity.getResources().getString(R.string.view_all_) + " " + mainCategoryName);
            categoryGroups.add(group);
            groups.add(group);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        try {

            Log.d("categoriesJSONObject", "" + MainActivity.categoriesJSON);
            JSONArray categoriesJSONArray = MainActivity.categoriesJSON.getJSONObject(index).getJSONArray("children");
            for (int i = 0; i < categoriesJSONArray.length(); i++) {
                categoryGroups.add(new CategoryGroup(categoriesJSONArray.getJSONObject(i).getString("name")));
            }
            Log.d("DEBUG", "" + categoryGroups.size());
            for (int i = 1; i < categoryGroups.size(); i++) {
                CategoryGroup group = categoryGroups.get(i);
                List<SubcategoryItem> subcategoryItems = new ArrayList<>();
                // Group i reads children[i-1] because slot 0 of categoryGroups holds the view-all
                // group.
                subcategoryItems.add(new SubcategoryItem(activity.getResources().getString(R.string.view_all_) + " " + categoriesJSONArray.getJSONObject(i - 1).getString("name"), i, 0));
                if (categoriesJSONArray.getJSONObject(i - 1).has("children")) {
                    for (int j = 0; j < categoriesJSONArray.getJSONObject(i - 1).getJSONArray("children").length(); j++) {
                        subcategoryItems.add(new SubcategoryItem(categoriesJSONArray.getJSONObject(i - 1).getJSONArray("children").getJSONObject(j).getString("name"), i, j + 1));
                    }
                }
                group.setChildren(subcategoryItems);
                groups.add(group);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        index = getArguments().getInt("index");
        // activity must be assigned before loadCategories, which reads its resources.
        activity = (Subcategory) getActivity();
        loadCategories();
        recyclerView.setAdapter(new SubcategoryAdapter(activity, groups, index));
        recyclerView.setSelected(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root must be a RecyclerView, because the inflated view is cast and returned
        // as the fragment's view.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.subcategory_fragment_list, container, false);
        return recyclerView;
    }
}
