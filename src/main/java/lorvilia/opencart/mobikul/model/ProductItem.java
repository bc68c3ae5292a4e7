package lorvilia.opencart.mobikul.model;

/**
 * One value a product offers for a choice, such as an option's value: its id and the title the
 * spinner shows.
 */
public class ProductItem {

    private final String id;
    private final String title;

    public ProductItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
