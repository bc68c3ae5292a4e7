/*
 * Binds the navigation drawer's expandable list: each NavDrawerGroup becomes a parent row, and
 * each LinkItem in its child list becomes a child row. Parent rows are styled by their numeric
 * type. A parent with no child list opens an activity when clicked, and one with children toggles
 * expansion through GroupViewHolder.onClick. Child rows switch the store language or currency:
 * they save the choice in the "configurationPreference" preferences and post it to the API. The
 * adapter remembers the last clicked parent row in selectedTitle and selectedLayout, so the next
 * parent click can clear that row's highlight before marking its own.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Adapter for navigation drawer.
 */
public class NavDrawerAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter<NavDrawerAdapter.GroupViewHolder, NavDrawerAdapter.ChildViewHolder>
{

    /**
     * The click handlers cast this to MainActivity to close the drawer, so the adapter must be
     * built from that activity.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final SharedPreferences customerPrefs;
    private final android.support.v4.app.FragmentManager fragmentManager;
    /**
     * A single editor is kept for the adapter's life; the language branch writes three keys
     * through it and applies them together.
     */
    private final SharedPreferences.Editor configEditor;
    private final SharedPreferences configPrefs;
    /**
     * These hold the title and layout of the parent row clicked last. Both start null and are
     * always assigned together in the two parent click handlers.
     */
    private TextView selectedTitle;
    private LinearLayout selectedLayout;

    /**
     * groups become the parent rows; each parent's child rows come from that group's
     * getChildItemList().
     */
    public NavDrawerAdapter(List<? extends com.bignerdranch.expandablerecyclerview.Model.ParentListItem> groups, Context context, android.support.v4.app.FragmentManager fragmentManager)
    {
        super(groups);
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.configPrefs = this.context.getSharedPreferences("configurationPreference", Context.MODE_PRIVATE);
        this.configEditor = configPrefs.edit();
        this.customerPrefs = this.context.getSharedPreferences("customerPreference", Context.MODE_PRIVATE);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup)
    {
        // Delegates to createChildViewHolder, which inflates list_nav_drawer_child.
        return createChildViewHolder(childViewGroup);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int flatPosition, Object child)
    {
        // Child objects are LinkItems, the type NavDrawerGroup stores in its child list.
        final LinkItem item = (LinkItem) child;
        if (item != null)
        {
            holder.titleText.setText(item.getName());
            // Highlights the child whose icon (the code a language click saves) equals the saved
            // "storeCode"; a recycled row loses an earlier highlight.
            if (item.getIcon().equals(configPrefs.getString("storeCode", "")))
                holder.itemView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.light_gray_color1));
            else
                holder.itemView.setBackgroundResource(android.R.color.transparent);
            // A new listener is attached on every bind, so a recycled row always acts for the item
            // bound last.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((MainActivity) context).closeDrawer();
                    // The item's id is compared with the localized language and currency strings
                    // to tell which kind of child was clicked; any other id only closes the
                    // drawer.
                    if (item.getId().equals(context.getString(R.string.language)))
                    {
                        // For a language row, url carries the store id, name the language name,
                        // and icon the language code. For example, a row whose icon is "fr" saves
                        // storeCode "fr".
                        configEditor.putString("storeId", item.getUrl());
                        configEditor.putString("storeLanguage", item.getName());
                        configEditor.putString("storeCode", item.getIcon());
                        configEditor.apply();

                        // apply() updates the in-memory preferences at once, so reading back here
                        // yields the code just put.
                        String code = configPrefs.getString("storeCode", "");
                        // This makes the chosen language the default Locale and pushes it into the
                        // resources' configuration, so strings loaded afterwards use it. The
                        // Configuration passed in carries only the new locale.
                        Locale locale = new Locale(code);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                        // The server receives the code as {"code": ...}; if put fails, the catch
                        // only prints the trace and an empty object is posted.
                        JSONObject jsonObject = new JSONObject();
                        try
                        {
                            jsonObject.put("code", code);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        new ApiRequest(context).sendRequest(Request.Method.POST, "language", jsonObject.toString());
                    }
                    else if (item.getId().equals(context.getString(R.string.currency)))
                    {
                        // For a currency row, the icon field carries the currency code. It is
                        // saved under "currencyCode" and posted to "currency" in the same {"code":
                        // ...} shape.
                        String currencyCode = item.getIcon();
                        SharedPreferences.Editor editor = configPrefs.edit();
                        editor.putString("currencyCode", currencyCode);
                        editor.apply();
                        JSONObject jsonObject = new JSONObject();
                        try
                        {
                            jsonObject.put("code", currencyCode);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        new ApiRequest(context).sendRequest(Request.Method.POST, "currency", jsonObject.toString());
                    }
                }
            });
        }
    }

    @Override
    public GroupViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup)
    {
        // Delegates to createParentViewHolder, which inflates list_nav_drawer_parent.
        return createParentViewHolder(parentViewGroup);
    }

    @Override
    public void onBindParentViewHolder(final GroupViewHolder holder, final int flatPosition, com.bignerdranch.expandablerecyclerview.Model.ParentListItem group)
    {
        final NavDrawerGroup navDrawerGroup = (NavDrawerGroup) group;
        holder.titleText.setText(navDrawerGroup.getTitle());
        // A white DST_ATOP filter keeps the image's own pixels and paints white wherever the image
        // is transparent.
        holder.iconView.setColorFilter(Color.WHITE, PorterDuff.Mode.DST_ATOP);
        // A recycled row may still carry a header's or an expandable group's look, so each bind
        // starts from the plain row that the cases below change.
        ((LinearLayout) holder.iconView.getParent()).setVisibility(View.VISIBLE);
        holder.titleText.setTypeface(Typeface.DEFAULT);
        holder.dividerView.setVisibility(View.GONE);
        holder.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Type 1 loads a remote image. Type 2 shows a local icon plus a down arrow marking an
        // expandable group. Types 4 to 12 and 16 show a local icon. Type 15 is a bold header with
        // a divider and no icon.
        switch (navDrawerGroup.getType())
        {
            case 1:
                // An empty URL loads the placeholder directly; a non-empty one shows the
                // placeholder until the download finishes.
                if (navDrawerGroup.getImageUrl().equals(""))
                {
                    com.squareup.picasso.Picasso.with(context).load(R.drawable.placeholder).into(holder.iconView);
                }
                else
                {
                    com.squareup.picasso.Picasso.with(context).load(navDrawerGroup.getImageUrl()).placeholder(R.drawable.placeholder).into(holder.iconView);
                }
                break;

            case 2:
                holder.iconView.setImageResource(navDrawerGroup.getIconResId());
                // The arrow goes on the end side of the text: the right for left-to-right layouts,
                // the left when is_right_to_left is true.
                if (!context.getResources().getBoolean(R.bool.is_right_to_left))
                    holder.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_green_arrow, 0);
                else
                    holder.titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_green_arrow, 0, 0, 0);
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
                holder.iconView.setImageResource(navDrawerGroup.getIconResId());
                break;

            case 15:
                ((LinearLayout) holder.iconView.getParent()).setVisibility(View.GONE);
                holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
                holder.dividerView.setVisibility(View.VISIBLE);
                break;
        }
        // A null list, not an empty one, marks a leaf entry that navigates; any non-null list,
        // even an empty one, makes the row toggle expansion instead.
        if (navDrawerGroup.getChildItemList() == null)
        {
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = null;
                    // Types without a case here, such as 4, 5 or 15, leave intent null. The drawer
                    // then stays open and only the highlight moves.
                    switch (navDrawerGroup.getType())
                    {
                        case 1:
                            try
                            {
                                Log.d("DEBUG", "category item");
                                intent = new Intent(context, Subcategory.class);
                                Log.d("DEBUG", "" + flatPosition);
                                // Subcategory gets an index one less than the row's flat position;
                                // for example, flatPosition 3 sends 2.
                                intent.putExtra("mDrawerIdentifier", flatPosition - 1);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            break;
                        case 6:
                            intent = new Intent(context, MainActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an instance already in the back
                            // stack and finishes the activities above it, instead of stacking a
                            // new copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            break;
                        case 7:
                            intent = new Intent(context, AddrBookActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            break;
                        case 8:
                            intent = new Intent(context, MyorderActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            break;
                        case 9:
                            intent = new Intent(context, NewsLetterSubsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            break;

                        case 10:
                            intent = new Intent(context, AccountinfoActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // This extra marks the account screen as opened for editing account
                            // info.
                            intent.putExtra("changeAccountInfo", "1");
                            break;
                        case 11:
                            intent = new Intent(context, DashboardActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            break;
                        case 12:
                            intent = new Intent(context, MyDownloadsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            break;
                        case 16:
                            intent = new Intent(context, MyWishlistActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            break;
                    }
                    if (intent != null)
                    {
                        ((MainActivity) context).closeDrawer();
                        context.startActivity(intent);
                    }
                    fragmentManager.beginTransaction().commit();
                    // Only selectedTitle is checked, which is enough because it is set together
                    // with selectedLayout. The old row is cleared before this one takes the accent
                    // colour.
                    if (selectedTitle != null)
                        selectedLayout.setBackgroundResource(android.R.color.transparent);
                    holder.parentLayout.setBackgroundResource(R.color.colorAccent_purple);
                    selectedTitle = holder.titleText;
                    selectedLayout = holder.parentLayout;
                }
            });
        }
        else
        {
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Calling the holder's own onClick keeps the arrow icon and the expansion
                    // state changing together.
                    holder.onClick(holder.titleText);

                    // Clicking an expandable group also moves the highlight, the same way a leaf
                    // click does.
                    if (selectedTitle != null)
                    {
                        selectedLayout.setBackgroundResource(android.R.color.transparent);

                    }
                    holder.parentLayout.setBackgroundResource(R.color.colorAccent_purple);
                    selectedTitle = holder.titleText;
                    selectedLayout = holder.parentLayout;
                }
            }
            );
        }
    }

    public GroupViewHolder createParentViewHolder(ViewGroup parent)
    {
        // attachToRoot is false, so the RecyclerView adds the inflated row itself.
        View parentView = inflater.inflate(R.layout.list_nav_drawer_parent, parent, false);
        return new GroupViewHolder(parentView);
    }

    public ChildViewHolder createChildViewHolder(ViewGroup parent)
    {
        Log.d("Expendable Adapter", "onCreateChildViewHolder: ");
        View view = inflater.inflate(R.layout.list_nav_drawer_child, parent, false);
        return new ChildViewHolder(view);
    }

    /**
     * Holds only the child's title view; onBindChildViewHolder sets the text, background and click
     * listener.
     */
    public class ChildViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder
    {

        public TextView titleText;

        public ChildViewHolder(View itemView)
        {
            super(itemView);
            titleText = ((TextView) itemView.findViewById(R.id.nav_drawer_child_title));
        }
    }

    /**
     * Views are looked up once in the constructor and reused on every bind of a recycled row.
     */
    public class GroupViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder
    {

        public TextView titleText;
        public View dividerView;
        public CircleImageView iconView;
        public LinearLayout parentLayout;

        public GroupViewHolder(View itemView)
        {
            super(itemView);
            itemView.setClickable(true);
            titleText = ((TextView) itemView.findViewById(R.id.nav_drawer_parent_title));
            parentLayout = ((LinearLayout) itemView.findViewById(R.id.parent_view));
            iconView = (CircleImageView) itemView.findViewById(R.id.nav_drawer_parent_image);
            dividerView = itemView.findViewById(R.id.line_view);
        }

        // Expand or collapse the child if parent is clicked.
        @Override
        public void onClick(View v)
        {
            // The arrow sits at the start of the text for right-to-left layouts and at the end
            // otherwise, as in onBindParentViewHolder. The arrow changes before the state flips:
            // up once expanded, down once collapsed.
            if (context.getResources().getBoolean(R.bool.is_right_to_left))
            {
                if (isExpanded())
                {
                    titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_green_arrow, 0, 0, 0);
                    collapseView();
                }
                else
                {
                    titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_green_arrow, 0, 0, 0);
                    expandView();
                }
            }
            else
            {
                if (isExpanded())
                {
                    titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_green_arrow, 0);
                    collapseView();
                }
                else
                {
                    titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.up_green_arrow, 0);
                    expandView();
                }
            }
        }
    }
}
