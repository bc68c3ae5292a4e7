package lorvilia.opencart.mobikul;

/**
 * One row of the customer's order list, as the getOrders reply gives it.
 */
public class OrderData {

    public String orderId;
    public String dateAdded;
    public String customerName;
    public String status;
    public String total;
    public String products;

    public OrderData(String orderId, String dateAdded, String customerName, String status, String total, String products) {
        this.orderId = orderId;
        this.dateAdded = dateAdded;
        this.customerName = customerName;
        this.status = status;
        this.total = total;
        this.products = products;
    }
}
