package zalvirex.api;

import java.util.TimeZone;

// the device key that list requests send as "tzone": the device's time zone id
public class KeyGenerator {

    public static String generate() {
        return TimeZone.getDefault().getID();
    }
}
