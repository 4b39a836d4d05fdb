/*
 * Persistent record mp.reginfo holding two key byte arrays; the constructor loads it at once
 * through the StoredRecord base, and isRegistered needs both keys present.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RegistrationInfo extends StoredRecord {
    byte[] keyA = null;
    byte[] keyB = null;

    protected RegistrationInfo() throws IOException {
        super("mp.reginfo");
        load();
    }

    public boolean isRegistered() {
        return this.keyA != null && this.keyB != null;
    }

    public void writeTo(final DataOutputStream out) {
    }

    public void readFrom(final DataInputStream in) throws IOException {
        // Layout: a boolean flag, then per key a short length and that many bytes; a false flag
        // clears both keys.
        if (in.readBoolean()) {
            this.keyA = new byte[in.readShort()];
            in.readFully(this.keyA);
            this.keyB = new byte[in.readShort()];
            in.readFully(this.keyB);

        } else {
            this.keyA = null;
            this.keyB = null;
        }
    }

    public static void resetRegistration() {
        final AppController appCtrl = AppController.getInstance();
        // Only the stored record is deleted; keys already held by a loaded instance stay as they
        // are.
        appCtrl.getServices().deleteRecord("mp.reginfo");
    }

    protected short getType() {
        return 0;
    }

    protected void onMismatch() throws StoreException {
        throwError(0x143);
    }

    public void clear() {
    }
}
