package lorvilia.opencart.mobikul.config;

/**
 * The shop owner's settings: the shop's API address and the SOAP login of the app.
 */
public class AppConfig {

    public static String URL = "https://shop.example/mobikul/MP/index.php?route=api/wkrestapi/";
    public static String NAMESPACE = "login";
    public static String SOAP_USER_NAME = "mobileapp";
    public static String SOAP_PASSWORD = "mobileapp123";
    public static String WEBSITE_ID = "1";
}
