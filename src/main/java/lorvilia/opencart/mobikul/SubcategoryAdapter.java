/*
 * Drives the expandable subcategory list for one top-level category, picked by parentIndex in
 * MainActivity.categoriesJSON. Group 0 is a view-all header with no children; group i maps to that
 * category's children[i-1], whose child 0 is a view-all row and child k maps to
 * children[i-1].children[k-1]. Headers with nothing to expand open CategoryActivity directly,
 * others highlight and toggle; child rows open the host provider's target activity. Each launch
 * passes the JSON "path" as ID and "name" as CATEGORY_NAME. selectedView is shared by all headers,
 * so only the last toggled one stays highlighted.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;

import lorvilia.opencart.mobikul.helper.TargetActivityProvider;

public class SubcategoryAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Index of the top-level category in MainActivity.categoriesJSON; every JSON lookup here
     * starts from it.
     */
    private int parentIndex;
    private TargetActivityProvider targetProvider = null;
    /**
     * Header label highlighted by the last toggle click; set back to transparent with secondary
     * text color when another header is toggled.
     */
    public TextView selectedView;

    public class ChildViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder {
        public TextView label;

        public ChildViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.lblListItem);
        }
    }

    public class GroupViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder {
        public TextView headerLabel;

        public GroupViewHolder(View itemView) {
            super(itemView);
            headerLabel = (TextView) itemView.findViewById(R.id.lblListHeader);
            // New holders start with the up arrow, which is the collapsed state.
            headerLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.up_green_arrow, 0);
        }

        @Override
        public void onClick(View v) {
            // The arrow shows the state after the toggle: down means expanded, up means collapsed.
            if (isExpanded()) {
                headerLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.up_green_arrow, 0);
                collapseView();
            } else {
                headerLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_green_arrow, 0);
                expandView();
            }
        }

    }

    @Override
    public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder holder, int flatPosition, Object child) {
        // The library calls these with its base types; the casts assume holders were made by the
        // create methods below and children are SubcategoryItem objects.
        bindChildViewHolder((ChildViewHolder) holder, flatPosition, child);
    }

    @Override
    public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder holder, int flatPosition, com.bignerdranch.expandablerecyclerview.Model.ParentListItem group) {
        bindGroupViewHolder((GroupViewHolder) holder, flatPosition, group);
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
        return createChildViewHolder(viewGroup);
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
        return createGroupViewHolder(viewGroup);
    }

    public SubcategoryAdapter(Context context, List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> groups, int parentIndex) {
        super(groups);
        this.context = context;
        // The cast fails unless the context is a Subcategory activity.
        targetProvider = ((Subcategory) context).targetProvider;
        this.inflater = LayoutInflater.from(context);
        this.parentIndex = parentIndex;
    }

    public ChildViewHolder createChildViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_subcategory_fragment_elv_child, parent, false);
        return new ChildViewHolder(view);
    }

    public GroupViewHolder createGroupViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_subcategory_fragment_elv_group, parent, false);
        return new GroupViewHolder(view);
    }

    public void bindGroupViewHolder(GroupViewHolder holder, final int position, com.bignerdranch.expandablerecyclerview.Model.ParentListItem group) {
        final CategoryGroup categoryGroup = (CategoryGroup) group;
        holder.headerLabel.setText(Html.fromHtml(categoryGroup.getTitle()));

        // Group 0 has no children, so it is always flat row 0, the view-all header. A group whose
        // only child is its own view-all row has nothing to expand; e.g. a category with no
        // subcategories has the list [View all B] of size 1. Both cases get no arrow.
        if (position == 0 || (categoryGroup.getChildItemList() != null && categoryGroup.getChildItemList().size() == 1)) {
            holder.headerLabel.setCompoundDrawables(null, null, null, null);
        } else {
            // A reused holder may come from a header that lost its arrow.
            holder.headerLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, holder.isExpanded() ? R.drawable.down_green_arrow : R.drawable.up_green_arrow, 0);
        }

        holder.headerLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CategoryActivity.class);
                // position is the flat position captured at bind time; row 0 opens the whole
                // top-level category.
                if (position == 0) {
                    try {
                        intent.putExtra("ID", MainActivity.categoriesJSON.getJSONObject(parentIndex).getString("path"));
                        intent.putExtra("CATEGORY_NAME", MainActivity.categoriesJSON.getJSONObject(parentIndex).getString("name"));
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (categoryGroup.getChildItemList() != null && categoryGroup.getChildItemList().size() == 1) {
                    try {
                        // The group's index minus 1 skips the view-all header, e.g. group 2 reads children[1].
                        intent.putExtra("ID", MainActivity.categoriesJSON.getJSONObject(parentIndex).getJSONArray("children").getJSONObject(getParentItemList().indexOf(categoryGroup) - 1).getString("path"));
                        intent.putExtra("CATEGORY_NAME", MainActivity.categoriesJSON.getJSONObject(parentIndex).getJSONArray("children").getJSONObject(getParentItemList().indexOf(categoryGroup) - 1).getString("name"));
                        context.startActivity(intent);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                } else {
                    // Only headers with more than one child reach here: unhighlight the previous
                    // header, highlight this one, then toggle through the holder's onClick so the
                    // arrow follows.
                    if (selectedView != null) {
                        selectedView.setBackgroundResource(android.R.color.transparent);
                        selectedView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
                    }
                    holder.headerLabel.setBackgroundResource(R.color.view_switcher_color);
                    holder.headerLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                    selectedView = holder.headerLabel;
                    holder.onClick(view);
                }
            }
        });
    }

    /**
     * groupIndex and childIndex were stored by SubcategoryFragment's loader and are used instead
     * of the flat position, which shifts as groups above expand or collapse.
     */
    public void bindChildViewHolder(ChildViewHolder holder, int position, Object child) {
        final SubcategoryItem subcategoryItem = (SubcategoryItem) child;
        final int groupIndex = subcategoryItem.getGroupIndex();
        final int childIndex = subcategoryItem.getChildIndex();
        holder.label.setText(Html.fromHtml(subcategoryItem.getTitle()));
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The target activity comes from the host's provider, while headers always
                    // open CategoryActivity. On a JSONException the trace is printed and nothing
                    // is started.
                    Intent intent = new Intent(context, targetProvider.getTargetActivity());
                    // Child 0 is the group's view-all row and opens the group's own category.
                    if (childIndex == 0) {
                        intent.putExtra("ID", MainActivity.categoriesJSON.getJSONObject(parentIndex).getJSONArray("children").getJSONObject(groupIndex - 1).getString("path"));
                        intent.putExtra("CATEGORY_NAME", MainActivity.categoriesJSON.getJSONObject(parentIndex).getJSONArray("children").getJSONObject(groupIndex - 1).getString("name"));
                    } else {
                        // Both indices are offset by 1 for the view-all entries: groupIndex 2 and
                        // childIndex 3 read children[1].children[2].
                        intent.putExtra("ID", MainActivity.categoriesJSON.getJSONObject(parentIndex).getJSONArray("children").getJSONObject(groupIndex - 1).getJSONArray("children").getJSONObject(childIndex - 1).getString("path"));
                        intent.putExtra("CATEGORY_NAME", MainActivity.categoriesJSON.getJSONObject(parentIndex).getJSONArray("children").getJSONObject(groupIndex - 1).getJSONArray("children").getJSONObject(childIndex - 1).getString("name"));
                    }
                    context.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
