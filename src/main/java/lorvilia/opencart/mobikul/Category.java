package lorvilia.opencart.mobikul;

/**
 * A category tile of the home page.
 */
public class Category {

    private final String name;
    private final String image;

    public Category(String name, String image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
