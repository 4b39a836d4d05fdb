/*
 * Lists the serial ports named in the microedition.commports system property, split on commas, as
 * selectable entries. A missing property yields an empty array. The port named AT5 gets a
 * dedicated device class, and every other port a SerialDevice for its name. isReady and
 * isAvailable always report true.
 */
package unnamed;

import com.pellevio.gps.serial.HGE100SerialDevice;
import com.pellevio.gps.serial.SerialDevice;

public class SerialDeviceFinder extends TileSource {
    public boolean isReady() {
        return true;
    }

    public boolean isAvailable() throws AppException2 {
        return true;
    }

    public NamedEntry[] getTiles() {
        String cports = System.getProperty("microedition.commports");
        // split drops empty pieces, so a value with doubled commas gives no blank port names.
        String[] devices = TextUtil.split(cports, ',');

        if (devices == null) {
            return new NamedEntry[0];
        }

        NamedEntry[] res = new NamedEntry[devices.length];

        for (int i = 0; i < devices.length; i++) {
            String portName = devices[i];

            if ("AT5".equals(portName)) {
                res[i] = new HGE100SerialDevice();
            } else {
                res[i] = new SerialDevice(portName);
            }
        }

        return res;
    }
}
