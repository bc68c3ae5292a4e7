package lorvilia.opencart.mobikul;

/**
 * One row of the customer's return list, as the getReturns reply gives it.
 */
public class ReturnItem {

    public String returnId;
    public String orderId;
    public String customerName;
    public String status;
    public String dateAdded;

    public ReturnItem(String returnId, String orderId, String customerName, String status, String dateAdded) {
        this.returnId = returnId;
        this.orderId = orderId;
        this.customerName = customerName;
        this.status = status;
        this.dateAdded = dateAdded;
    }
}
