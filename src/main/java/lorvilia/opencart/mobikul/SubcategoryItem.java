/*
 * One child row of a subcategory group: its text plus the group and child positions the adapter
 * uses to find the matching JSON entry on click.
 */
package lorvilia.opencart.mobikul;

public class SubcategoryItem {
    private String title;
    private int childIndex, groupIndex;

    /**
     * Arguments come group first, then child. groupIndex starts at 1 since group 0 is the view-all
     * header; childIndex 0 marks the view-all row.
     */
    public SubcategoryItem(String title, int groupIndex, int childIndex) {
        this.title = title;
        this.groupIndex = groupIndex;
        this.childIndex = childIndex;
    }

    public int getChildIndex() {
        return childIndex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Same effect as setTitle.
     */
    public void setmTitle(String mTitle) {
        this.title = mTitle;
    }
}
