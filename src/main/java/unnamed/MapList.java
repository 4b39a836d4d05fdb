/*
 * Keeps a persisted list of named maps, each with a storage key, an enabled flag and an expiry
 * time, held in four parallel structures that share one index. writeTo and readFrom serialize them
 * in the same order: names, keys, enabled flags, expiry times. Reading the names and checking a
 * key's validity first drop entries whose expiry has passed. add and removeByName save the record,
 * and a removal also drops the map's provider setting.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class MapList extends StoredRecord {
    private final Vector names;
    private final Vector keys;
    /**
     * Indexed like names and keys; add and removeByName rebuild it one element longer or shorter.
     */
    private boolean[] enabled;
    /**
     * An expiry of 0 means the entry never expires; any other value is compared with
     * System.currentTimeMillis().
     */
    public long[] expiryTimes;

    public MapList() {
        super("mp.maplist");
        enabled = new boolean[0];
        expiryTimes = new long[0];
        names = new Vector();
        keys = new Vector();
    }

    public void writeTo(DataOutputStream output) throws IOException {
        String[] writeArray = new String[names.size()];
        names.copyInto(writeArray);
        StreamUtil.writeStringArray(writeArray, output);
        writeArray = new String[keys.size()];
        keys.copyInto(writeArray);
        StreamUtil.writeStringArray(writeArray, output);
        StreamUtil.writeBooleanArray(enabled, output);
        StreamUtil.writeLongArray(expiryTimes, output);
    }

    /**
     * The read order must mirror writeTo. The vectors are final, so they are emptied and refilled
     * in place.
     */
    public void readFrom(DataInputStream input) throws IOException {
        String[] stringsArray = StreamUtil.readStringArray(input);
        String[] stringsArray2 = StreamUtil.readStringArray(input);
        enabled = StreamUtil.readBooleanArray(input);
        expiryTimes = StreamUtil.readLongArray(input);
        names.removeAllElements();
        ArraySorter.appendArray(stringsArray, names);
        keys.removeAllElements();
        ArraySorter.appendArray(stringsArray2, keys);
    }

    public synchronized String[] getNames() {
        removeExpired();
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * Iterates over a copy of the keys because removeByKey shrinks the vector during the loop. It
     * runs under the lock of its synchronized callers. An entry whose expiry equals the current
     * time is kept, since the difference must be positive.
     */
    private void removeExpired() {
        String[] keyArray = new String[keys.size()];
        keys.copyInto(keyArray);

        for (String key : keyArray) {
            if (getExpiry(key) != 0L && System.currentTimeMillis() - getExpiry(key) > 0L) {
                try {
                    removeByKey(key);
                } catch (WrappedIOException e) {
                    //nie mozna przerzucic wyjatku ;)
                }
            }
        }
    }

    public synchronized boolean isEnabled(int slot) {
        return enabled[slot];
    }

    /**
     * A new key is not registered here; the caller must pass it to add. New keys are "mp.map_"
     * plus a number from 0 to 255, drawn again until unused, e.g. "mp.map_37".
     */
    public synchronized String findOrCreateKey(String name) {
        int index = names.indexOf(name);
        if (index != -1) {
            return (String) keys.elementAt(index);
        } else {
            String newKey;
            Random rand = new Random();
            do {
                int temp = rand.nextInt() & 0xFF;
                newKey = (new StringBuffer()).append("mp.map_").append(temp).toString();
            } while (keys.contains(newKey));
            return newKey;
        }
    }

    /**
     * The name must be present: indexOf gives -1 otherwise, and elementAt(-1) throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized String getKeyForName(String name) {
        int index = names.indexOf(name);
        return (String) keys.elementAt(index);
    }

    public synchronized void add(String name, String key, boolean enable, long expires)
            throws WrappedIOException {
        // An entry added again under its name (a map downloaded again) keeps its slot and takes
        // the given key.
        int index = names.indexOf(name);
        if (index != -1) {
            keys.setElementAt(key, index);
            enabled[index] = enable;
            expiryTimes[index] = expires;
            save();
            return;
        }
        names.removeElement(name);
        names.addElement(name);
        keys.removeElement(key);
        keys.addElement(key);
        // A new entry takes the next slot. With two entries, slot is 2 and both arrays grow to
        // length 3, with the copies ending just before the new values.
        int slot = enabled.length;
        boolean[] newEnabled = new boolean[slot + 1];
        System.arraycopy(enabled, 0, newEnabled, 0, slot);
        newEnabled[slot] = enable;
        enabled = newEnabled;
        long[] newExpiryTimes = new long[slot + 1];
        System.arraycopy(expiryTimes, 0, newExpiryTimes, 0, slot);
        newExpiryTimes[slot] = expires;
        expiryTimes = newExpiryTimes;
        save();
    }

    public synchronized void removeByName(String name) throws WrappedIOException {
        int index = names.indexOf(name);
        // Absent names are ignored. Compaction example: removing index 1 of three copies positions
        // 0 and 2 into new positions 0 and 1.
        if (index != -1) {
            String key = (String) keys.elementAt(index);
            names.removeElementAt(index);
            keys.removeElementAt(index);
            boolean[] newEnabled = new boolean[enabled.length - 1];
            int i = 0;
            for (int j = 0; j < enabled.length; j++) {
                if (j != index)
                    newEnabled[i++] = enabled[j];
            }

            enabled = newEnabled;
            long[] newExpiryTimes = new long[expiryTimes.length - 1];
            i = 0;
            for (int j = 0; j < expiryTimes.length; j++) {
                if (j != index)
                    newExpiryTimes[i++] = expiryTimes[j];
            }

            expiryTimes = newExpiryTimes;
            save();
            AppController app = AppController.getInstance();
            // The map's provider setting is stored under "map.provider." plus its name and is
            // dropped along with the entry.
            app.getProfileStore().getSettings().remove((new StringBuffer()).append("map.provider.").append(name).toString());
            AbstractFileStore services = app.getServices();
            services.isWritable(key);
        }
    }

    public synchronized void removeByKey(String key) throws WrappedIOException {
        int index = keys.indexOf(key);
        if (index >= 0)
            removeByName((String) names.elementAt(index));
    }

    public synchronized boolean isValid(String key) {
        if (keys.contains(key)) {
            // An expired key found here is removed and reported as invalid; a failure to save
            // during that removal is ignored.
            if (getExpiry(key) != 0L && System.currentTimeMillis() - getExpiry(key) > 0L) {
                try {
                    removeByKey(key);
                } catch (WrappedIOException e) {
                }
                return false;
            }
            return true;
        }

        return false;
    }

    public synchronized void clear() {
        AppController app = AppController.getInstance();
        AbstractFileStore services = app.getServices();
        services.isWritable("mp.maplist");
        String entries[] = services.list();
        for (String entry : entries) {
            if (!entry.startsWith("mp.map_")) {
                continue;
            }
            if (!services.isWritable(entry)) {
            }
        }

        // The in-memory lists are reset without calling save. The provider settings are dropped by
        // prefix, and any exception from that is ignored.
        names.removeAllElements();
        keys.removeAllElements();
        enabled = new boolean[0];
        try {
            app.getProfileStore().getSettings().removeByPrefix("map.provider.");
        } catch (Exception e) {
        }
    }

    protected short getType() {
        return 2;
    }

    protected void onMismatch()
            throws StoreException {
        throwError(505);
    }

    /**
     * Precondition: key is present. Callers check contains first or take keys from the vector
     * itself.
     */
    private long getExpiry(String key) {
        int index = keys.indexOf(key);
        return expiryTimes[index];
    }
}
