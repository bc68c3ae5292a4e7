/*
 * Product text fields are filled through setters. pattern and price have only getters and are
 * package-private, so they stay null unless code in this package assigns them.
 */
package lorvilia.opencart.mobikul;

/**
 * Model for product details.
 */
public class Product
{
    public Pattern getPattern()
    {
        return pattern;
    }

    String productName;
    String description;
    String shortDescription;
    String availability;
    Pattern pattern;
    /**
     * price is a boxed Double, so getPrice() returns null until it is set, and unboxing that null
     * throws NullPointerException.
     */
    Double price;

    public Double getPrice()
    {
        return price;
    }

    String formattedPrice;

    public void setAvailability(String availability)
    {
        this.availability = availability;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setFormattedPrice(String formattedPrice)
    {
        this.formattedPrice = formattedPrice;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public void setShortDescription(String shortDescription)
    {
        this.shortDescription = shortDescription;
    }

    public Product()
    {

    }
}
