package lorvilia.opencart.mobikul.helper;

/**
 * Tells the category and brand screens which activity lists a category's products.
 */
public interface TargetActivityProvider {

    Class<?> getTargetActivity();

    Class<?> getGridActivity();

    Class<?> getListActivity();
}
