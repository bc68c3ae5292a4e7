package lorvilia.opencart.mobikul.model;

/**
 * One entry of a category spinner, shown by its title.
 */
public class CategoryItem {

    private final String title;

    public CategoryItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
