/*
 * Holds a product's detail values as strings, mostly filled by the constructor, with setters for
 * the ids, type and extra fields. Most fields are public and read directly.
 */
package lorvilia.opencart.mobikul;

/**
 * Model for Product Details.
 */
public class ProductDetails
{
    public String id;
    public String productName;
    public String description;
    public String shortDescription;
    public String price;
    public String formattedPrice;
    public String taxPrice;
    public String specialPrice;
    public String imageUrl;
    public String thumbnail;
    public String model;
    public String sku;
    public String manufacturer;
    public String stockStatus;
    public String minimumQuantity;
    public String weight;
    public String reviewCount;
    /**
     * productId is separate from id: the constructor fills productId, while id is filled only by
     * setId.
     */
    public String productId;
    /**
     * typeId is package-private and set only through setTypeId; it has no getter here.
     */
    String typeId;
    public String linksPurchasedSeparately;
    /**
     * The seller string starts as "" rather than null, so getSellerString() returns an empty
     * string until setSellerString runs.
     */
    public String sellerString = "";

    public String getSellerString()
    {
        return sellerString;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public void setTypeId(String typeId)
    {
        this.typeId = typeId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public void setLinksPurchasedSeparately(String linksPurchasedSeparately)
    {


        this.linksPurchasedSeparately = linksPurchasedSeparately;
    }

    public void setSellerString(String sellerString)
    {


        this.sellerString = sellerString;
    }

    /**
     * The argument order differs from the field order: formattedPrice comes fifth, and specialPrice
     * and taxPrice come last. id, typeId and linksPurchasedSeparately are not set here and stay
     * null until their setters run.
     */
    public ProductDetails(String productName, String description, String shortDescription, String price, String formattedPrice, String imageUrl, String thumbnail, String model, String sku, String manufacturer, String stockStatus, String minimumQuantity, String weight, String reviewCount, String productId, String specialPrice, String taxPrice)
    {
        this.productName = productName;
        this.description = description;
        this.shortDescription = shortDescription;
        this.price = price;
        this.imageUrl = imageUrl;
        this.thumbnail = thumbnail;
        this.model = model;
        this.sku = sku;
        this.manufacturer = manufacturer;
        this.stockStatus = stockStatus;
        this.minimumQuantity = minimumQuantity;
        this.weight = weight;
        this.reviewCount = reviewCount;
        this.productId = productId;
        this.specialPrice = specialPrice;
        this.formattedPrice = formattedPrice;
        this.taxPrice = taxPrice;
    }
}
