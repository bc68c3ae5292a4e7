package lorvilia.opencart.mobikul;

/**
 * A product card: prices as the shop formats them, special "false" when there is none, and
 * whether the product page must be opened to add it (simple).
 */
public class ProductItem {

    private final String id;
    private final String name;
    private final String price;
    private final String specialPrice;
    private final String imageUrl;
    private final boolean simple;

    public ProductItem(String id, String name, String price, String specialPrice, String imageUrl, boolean simple) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.specialPrice = specialPrice;
        this.imageUrl = imageUrl;
        this.simple = simple;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getSpecialPrice() {
        return specialPrice;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isSimple() {
        return simple;
    }
}
