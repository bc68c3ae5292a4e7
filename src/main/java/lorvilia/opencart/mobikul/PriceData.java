/*
 * Holds one price entry: quantity, price and price type, plus an id and a status. The fields are
 * package-private and are read directly by code in the same package.
 */
package lorvilia.opencart.mobikul;

/**
 * A price entry. The three-argument constructor leaves id and status at 0.
 */
class PriceData {
    int id, quantity, status;
    /**
     * A boxed Double, so it may be null when null is passed to a constructor.
     */
    Double price;
    String priceType;

    public PriceData(int id, int quantity, int status, Double price, String priceType) {
        this.id = id;
        this.quantity = quantity;
        this.status = status;
        this.price = price;
        this.priceType = priceType;
    }

    public PriceData(int quantity, Double price, String priceType) {
        this.quantity = quantity;
        this.price = price;
        this.priceType = priceType;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }
}
