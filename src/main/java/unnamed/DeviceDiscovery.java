/*
 * Finds nearby Bluetooth devices that offer one service and turns each match into a
 * DeviceOnBluetooth entry. isAvailable works in two phases on this object's monitor. First it
 * starts an inquiry and waits until inquiryCompleted clears inquiring. Then it searches each found
 * device in turn and waits for serviceSearchCompleted to clear searching. The callbacks are
 * synchronized too, so they run only while isAvailable is inside wait, and each ends with notify
 * to wake it. getTiles lists the matches ahead of the superclass's entries.
 */
package unnamed;

import com.pellevio.gps.bluetooth.DeviceOnBluetooth;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class DeviceDiscovery
extends SerialDeviceFinder
implements DiscoveryListener {
    private final Vector foundDevices = new Vector();
    private volatile boolean inquiring;
    private volatile boolean searching;
    /**
     * Keyed by address during the inquiry, then by display label once inquiryCompleted rebuilds
     * the table.
     */
    private Hashtable devices;
    private DiscoveryAgent agent;
    private String currentAddress;
    private String serviceUrl;
    private int searchId;
    private AppException2 error;

    public synchronized boolean isAvailable() throws AppException2 {
        boolean complete;
        this.devices = new Hashtable();
        this.error = null;
        try {
            this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            this.agent.startInquiry(10390323, this);
            // Setting the flag after startInquiry works because inquiryCompleted needs the
            // monitor, which stays held until wait.
            this.inquiring = true;
            while (this.inquiring && !this.stopped) {
                // Each wait lasts at most 120000 ms and repeats while the flag stays set. The loop
                // ends only when the callback clears the flag or stopped is set.
                this.wait(120000);
            }
            if (this.error != null) {
                throw this.error;
            }
            UUID dataType = new UUID(4353);
            UUID[] filter = new UUID[]{dataType};
            this.foundDevices.removeAllElements();
            StringBuffer sb = new StringBuffer();
            Enumeration keys = this.devices.keys();
            while (keys.hasMoreElements() && !this.stopped) {
                // After inquiryCompleted the keys are labels such as "Name [address]", so both the
                // title and the stored entry use that label.
                this.currentAddress = (String)keys.nextElement();
                this.setTitle(sb.append(StringTable.getString(401)).append(this.currentAddress).toString());
                // The buffer is emptied so that the next device's title starts fresh.
                sb.setLength(0);
                try {
                    this.searchId = this.agent.searchServices(null, filter, (RemoteDevice)this.devices.get(this.currentAddress), (DiscoveryListener)this);
                    this.searching = true;
                    while (this.searching && !this.stopped) {
                        this.wait(120000);
                    }
                }
                catch (BluetoothStateException e) {
                    // a device whose services cannot be searched is skipped
                }
            }
            // A stopped run reports false, even if some devices were already found.
            complete = !this.stopped;
        }
        catch (SecurityException e) {
            throw new AppException2("BT Security exception. ACCESS DENIED", e);
        }
        catch (BluetoothStateException e) {
            throw new AppException2(75, e);
        }
        catch (InterruptedException interruptedException) {
            return false;
        }
        return complete;
    }

    public synchronized void cancel() {
        super.cancel();
        // Only one operation is cancelled: the inquiry if it is running, otherwise the current
        // service search.
        if (this.inquiring) {
            this.agent.cancelInquiry(this);
        } else if (this.searching) {
            this.agent.cancelServiceSearch(this.searchId);
        }
    }

    public synchronized void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        String address = btDevice.getBluetoothAddress();
        // A device reported twice is stored once, under its address.
        this.devices.put(address, btDevice);
        this.setTitle(new StringBuffer().append(StringTable.getString(77)).append(address).toString());
    }

    public synchronized void inquiryCompleted(int discType) {
        String name;
        Hashtable devices2 = new Hashtable(this.devices.size());
        Enumeration addresses = this.devices.keys();
        while (addresses.hasMoreElements()) {
            String address = (String)addresses.nextElement();
            RemoteDevice btDevice = (RemoteDevice)this.devices.get(address);
            try {
                // Passing false allows a cached name instead of a fresh query to the device. A
                // device whose name lookup throws is left out of the new table.
                name = btDevice.getFriendlyName(false);
                if (name != null) {
                    name = new StringBuffer().append(name).append(' ').append('[').append(address).append(']').toString();
                    devices2.put(name, btDevice);
                } else {
                    devices2.put(address, btDevice);
                }
            }
            catch (IOException e) {}
        }
        this.devices = devices2;
        switch (discType) {
            // Code 7 stores an error, which isAvailable throws after it wakes. Other codes end the
            // inquiry normally.
            case 7: {
                this.error = new AppException2(75);
            }
        }
        this.inquiring = false;
        this.notify();
    }

    public synchronized void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Each batch starts from null and keeps the first record that yields a URL.
        this.serviceUrl = null;
        for (int i = 0; i < servRecord.length && this.serviceUrl == null; ++i) {
            this.serviceUrl = servRecord[i].getConnectionURL(0, false);
        }
    }

    public synchronized void serviceSearchCompleted(int transID, int respCode) {
        int messageID = -1;
        // Response 1 adds the device only if a URL was found. Codes 1, 3, 4 and 6 each pick a
        // message for the title, and any other code leaves the title alone.
        switch (respCode) {
            case 1: {
                if (this.serviceUrl != null) {
                    this.foundDevices.addElement(new DeviceOnBluetooth(this.currentAddress, this.serviceUrl));
                    messageID = 81;
                    break;
                }
                messageID = 80;
                break;
            }
            case 4: {
                messageID = 80;
                break;
            }
            case 6: {
                messageID = 82;
                break;
            }
            case 3: {
                messageID = 398;
            }
        }
        if (messageID != -1) {
            StringBuffer status = new StringBuffer();
            this.setTitle(status.append(this.currentAddress).append(": ").append(StringTable.getString(messageID)).toString());
        }
        this.searching = false;
        this.notify();
    }

    public NamedEntry[] getTiles() {
        int n = this.foundDevices.size();
        NamedEntry[] bluetoothDevices = super.getTiles();
        // Found devices come first: two found and three from the superclass give five entries,
        // with the superclass's at indices 2 to 4.
        NamedEntry[] devices = new NamedEntry[n + bluetoothDevices.length];
        this.foundDevices.copyInto(devices);
        System.arraycopy(bluetoothDevices, 0, devices, n, bluetoothDevices.length);
        return devices;
    }
}
