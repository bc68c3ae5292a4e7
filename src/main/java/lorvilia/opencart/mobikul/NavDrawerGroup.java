/*
 * Holds one drawer entry: its title, an image URL, a numeric type that NavDrawerAdapter switches
 * on for look and click target, and an optional list of LinkItem children.
 */
package lorvilia.opencart.mobikul;

import java.util.List;

/**
 * Parent item of the navigation drawer; its children are {@link LinkItem}s.
 */
public class NavDrawerGroup implements com.bignerdranch.expandablerecyclerview.Model.ParentListItem
{

    /**
     * A null list marks a leaf entry that opens a screen; a non-null list makes the group
     * expandable.
     */
    private List<LinkItem> items;
    private String title;
    private int type;
    private String imageUrl;
    /**
     * The drawable that types 2, 4 to 12 and 16 show as their icon.
     */
    private int iconResId;

    /**
     * iconResId is not set here and stays 0 until setIconResId runs.
     */
    public NavDrawerGroup(String title, List<LinkItem> childItems, String imageUrl, int type)
    {
        this.title = title;
        this.items = childItems;
        this.imageUrl = imageUrl;
        this.type = type;
    }

    @Override
    public List<?> getChildItemList()
    {
        return items;
    }

    @Override
    public boolean isInitiallyExpanded()
    {
        // Every group starts collapsed, which matches the down arrow the adapter draws at bind
        // time.
        return false;
    }

    public String getTitle()
    {
        return title;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public int getType()
    {
        return type;
    }

    public int getIconResId()
    {
        return iconResId;
    }

    public void setIconResId(int iconResId)
    {
        this.iconResId = iconResId;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
