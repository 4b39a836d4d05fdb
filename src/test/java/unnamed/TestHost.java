package unnamed;

import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** Puts the host's in-memory record store under the MIDlet code, as MicroEmulator does when it runs it. */
final class TestHost implements MicroEmulator {
    private final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();

    private TestHost() {
        stores.init(this);
    }

    /** Installs a host with empty record stores. */
    static void install() {
        MIDletBridge.setMicroEmulator(new TestHost());
    }

    public RecordStoreManager getRecordStoreManager() {
        return stores;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return null;
    }

    public InputStream getResourceAsStream(String name) {
        return TestHost.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        return 1;
    }

    public boolean platformRequest(String url) {
        return false;
    }
}
