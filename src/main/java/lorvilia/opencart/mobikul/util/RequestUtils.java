/*
 * Small request helpers: an inclusive random int, a null-to-empty swap, and "key=value&"
 * fragments.
 */
package lorvilia.opencart.mobikul.util;

import java.util.Random;

/**
 * Helper for prepare api request
 */
public class RequestUtils {

    public static int
    randomInt(int min, int max) {
        Random rand = new Random();
        // The range includes both ends: min 1 and max 3 gives nextInt(3) + 1, which is 1, 2 or 3.
        return rand.nextInt((max - min) + 1) + min;
    }

    public static Object
    nullToEmpty(Object obj) {
        return obj == null ? "" : obj;
    }

    public static String
    buildParam(String keyName, String value) {
        // ("page", "1") gives "page=1&"; a null value gives "". The value is joined as it is,
        // without encoding.
        return value != null ? keyName.concat("=").concat(value).concat("&") : "";
    }
}
