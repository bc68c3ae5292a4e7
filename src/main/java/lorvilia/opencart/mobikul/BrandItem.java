package lorvilia.opencart.mobikul;

/**
 * A brand of the home page: its manufacturer id, name and logo.
 */
public class BrandItem {

    private final String id;
    private final String name;
    private final String imageUrl;

    public BrandItem(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
