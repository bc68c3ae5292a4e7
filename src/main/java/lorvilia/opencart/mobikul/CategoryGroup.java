package lorvilia.opencart.mobikul;

import java.util.List;

/**
 * A header row. getChildItemList() returns null until setChildren is called, as with the first view-all group.
 */
public class CategoryGroup implements com.bignerdranch.expandablerecyclerview.Model.ParentListItem {
    private String title;
    private List<SubcategoryItem> children;

    public CategoryGroup(String title) {
        this.title = title;
    }

    @Override
    public List<SubcategoryItem> getChildItemList() {
        return children;
    }

    public void setChildren(List<SubcategoryItem> children) {
        this.children = children;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
