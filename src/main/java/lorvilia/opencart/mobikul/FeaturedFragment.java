/*
 * Builds a specification table from a JSON array of groups: each group becomes a bold header
 * followed by rows that pair an attribute name with its text, side by side. The array comes
 * through the constructor and is also saved as a string argument so a copy recreated through the
 * empty constructor can parse it again in onCreateView. All views are made in code and appended to
 * featureContentLayout; an empty array instead reveals the no_featured_list view.
 */
package lorvilia.opencart.mobikul;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
@SuppressLint("ValidFragment")
public class FeaturedFragment extends Fragment {

    /**
     * Expected shape: [{"name": ..., "attribute": [{"name": ..., "text": ...}]}]; null until
     * restored from the arguments after recreation.
     */
    JSONArray featured;

    /**
     * Used when the system recreates the fragment; featured then comes back from the arguments.
     */
    public FeaturedFragment()
    {

    }

    @SuppressLint("ValidFragment")
    public FeaturedFragment(JSONArray featured)
    {
        this.featured=featured;
        Bundle arguments = new Bundle();
        // String.valueOf turns the array into its JSON text, which onCreateView parses back with
        // new JSONArray.
        arguments.putString("featured", String.valueOf(featured));
        setArguments(arguments);
        Log.d("FeaturedData",""+featured);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=null;

        try {

            view= inflater.inflate(R.layout.activity_featured_tab, container, false);
            // Restores the array after recreation through the empty constructor; if that fails,
            // the outer catch only logs it.
            if (featured == null)
                featured = new JSONArray(getArguments().getString("featured"));
            LinearLayout specificationContentLayout=(LinearLayout)view.findViewById(R.id.featureContentLayout);

            if(featured.length()>0) {

                JSONObject specificationdata;
                for (int i=0; i<featured.length();i++){

                    // Each group has its own try, so a group with bad JSON is reported and the
                    // loop goes on to later groups; views already added for that group stay.
                    try {
                        specificationdata=featured.getJSONObject(i);

                        Log.d("FeaturedData","specificationdata"+specificationdata);

                        TextView specificationGroupHeader = new TextView(getActivity());
                        // The header spans the full width; the padding values are in pixels, not
                        // dp.
                        specificationGroupHeader.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        specificationGroupHeader.setBackgroundResource(R.drawable.rect_shape);
                        specificationGroupHeader.setText(specificationdata.getString("name"));
                        specificationGroupHeader.setTextSize(18);
                        specificationGroupHeader.setTypeface(null,Typeface.BOLD);
                        specificationGroupHeader.setPadding(20,5,5,10);


                        //create linear layout for each group of attributes

                        LinearLayout linearLayoutForEachAttributeGroup = new LinearLayout(getActivity());
                        // Vertical container for this group's rows, added right after the header
                        // so the rows appear beneath it.
                        linearLayoutForEachAttributeGroup.setOrientation(LinearLayout.VERTICAL);
                        linearLayoutForEachAttributeGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        //add linear layout in the main linear layout

                        specificationContentLayout.addView(specificationGroupHeader);
                        specificationContentLayout.addView(linearLayoutForEachAttributeGroup);

                        //add a group of each attributes
                        for(int j = 0; j<specificationdata.getJSONArray("attribute").length(); j++) {

                            // A group without an "attribute" array throws in the loop test, after
                            // its header and empty container are already shown.
                            JSONObject attribute = specificationdata.getJSONArray("attribute").getJSONObject(j);

                            LinearLayout linearLayoutForEachAttributeIndexes = new LinearLayout(getActivity());
                            linearLayoutForEachAttributeIndexes.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayoutForEachAttributeIndexes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            //add text views for names and values linearly

                            TextView attributeName = new TextView(getActivity());
                            attributeName.setText(attribute.getString("name"));
                            // Width 0 with weight 1 on both cells splits each row into two equal
                            // halves.
                            attributeName.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            attributeName.setBackgroundResource(R.drawable.rect_shape);
                            attributeName.setPadding(20, 5, 5, 10);

                            TextView attributeText = new TextView(getActivity());
                            attributeText.setText(attribute.getString("text"));
                            attributeText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            attributeText.setBackgroundResource(R.drawable.rect_shape);
                            attributeText.setPadding(20, 5, 5, 10);


                            //add each attribute layout in the linear layout
                            linearLayoutForEachAttributeGroup.addView(linearLayoutForEachAttributeIndexes);

                            // The name is added first so it takes the left half and the text the
                            // right.
                            linearLayoutForEachAttributeIndexes.addView(attributeName);
                            linearLayoutForEachAttributeIndexes.addView(attributeText);

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                        // Reports the failure through BaseActivity.showError with the hosting
                        // activity, then the loop moves on to the next group.
                        new BaseActivity().showError(e,getActivity());
                    }

                }

            }
            else
            {
                // Shown only when the array has no groups; the view is part of the inflated
                // layout.
                view.findViewById(R.id.no_featured_list).setVisibility(View.VISIBLE);
            }

        }catch (Exception e){
            // Any other failure, inflation included, is only logged; if inflation failed, view is
            // still null and null is returned.
            e.printStackTrace();
        }
        return view;
    }
}
