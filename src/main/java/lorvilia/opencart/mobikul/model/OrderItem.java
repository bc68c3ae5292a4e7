package lorvilia.opencart.mobikul.model;

/**
 * One order as the order lists show it: a row of the seller's order history, or an entry of an
 * order spinner (OrderSpinnerAdapter), which shows its title.
 */
public class OrderItem {

    public String orderId;
    public String dateAdded;
    public String customerName;
    public String status;
    public String total;
    public String productName;

    public OrderItem(String orderId, String dateAdded, String customerName, String status, String total, String productName) {
        this.orderId = orderId;
        this.dateAdded = dateAdded;
        this.customerName = customerName;
        this.status = status;
        this.total = total;
        this.productName = productName;
    }

    /** "#12, 2024-06-01": the order id and its date. */
    public String getTitle() {
        return "#" + orderId + ", " + dateAdded;
    }
}
