/*
 * Persists one chosen device entry in the record "mp.device" by writing its class name followed by
 * its own data. On load it recreates the entry by instantiating that class. setDevice saves at
 * once, and clear deletes the record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DeviceStore
extends StoredRecord {
    private NamedEntry device;

    public DeviceStore() {
        super("mp.device");
    }

    public synchronized void setDevice(NamedEntry e) throws WrappedIOException {
        this.device = e;
        this.save();
    }

    public synchronized NamedEntry getDevice() {
        return this.device;
    }

    public synchronized void clear() {
        this.device = null;
        AppController.getInstance().getServices().deleteRecord("mp.device");
    }

    public void writeTo(DataOutputStream out) throws IOException {
        if (this.device == null) {
            // A leading flag records whether a device follows, so an empty store reads back as no
            // device.
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(this.device.getClass().getName());
            this.device.write(out);
        }
    }

    public void readFrom(DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            String devClass = in.readUTF();
            try {
                // The class needs a public no-argument constructor. The field is assigned only
                // after the data is read, so a failed load keeps the previous value.
                NamedEntry e = (NamedEntry)Class.forName(devClass).newInstance();
                e.readFrom(in);
                this.device = e;
            }
            catch (Throwable throwable) {
                // a device that cannot be restored is left unset
            }
        }
    }

    protected short getType() {
        return 0;
    }

    protected void onMismatch() throws StoreException {
        this.throwError(79);
    }
}
