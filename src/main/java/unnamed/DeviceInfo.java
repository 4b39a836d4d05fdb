/*
 * Returns a device identifier read from a vendor system property, or null when unset.
 */
package unnamed;

public abstract class DeviceInfo extends BaseApp {

    public final static String getImei() {
        return System.getProperty("com.sonyericsson.imei");
    }
}
