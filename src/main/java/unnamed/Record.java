/*
 * Base for named records that serialize a type byte, a UTF name and version-dependent extras made
 * of a flags byte and an int value. Subclasses supply the type code and a default display name,
 * and the static readers pick a concrete subclass from the type byte before filling it. writeTo
 * pairs with readVersioned, which calls the overridable readFrom, and writeFull pairs with
 * readRecord, which reads the name through readName. An optional listener is told of name changes
 * made through setName, while the other name setters skip it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Record {
    private String name;
    private byte flags = 0;
    private int value = 0;
    private Listener listener;

    /**
     * Creates new empty object. Can be used by implementors of readFrom (called after instance creation).
     */
    public Record() {
    }

    /**
     * Copies only the name; flags, value and listener keep their defaults.
     */
    protected Record(Record other) {
        if (other != null) {
            this.name = other.name;
        }
    }

    public Record(String name) {
        this();
        setName(name);
    }

    /**
     * Layout: type byte, name with null written as empty, then the extras for version.
     */
    public DataOutputStream writeTo(DataOutputStream out, short version) throws IOException {
        out.writeByte(getType());
        out.writeUTF(orEmpty(getName()));
        writeExtras(out, version);

        return out;
    }

    /**
     * Extras by version: 0 writes one boolean; 1 writes a boolean, flags and value; 2 and 3 write
     * flags and value; 4 and above write nothing. readExtras reads the same fields for each
     * version.
     */
    private void writeExtras(DataOutputStream out, short version) throws IOException {
        if (version < 2) {
            out.writeBoolean(false);
        }

        if (version > 0 && version < 4) {
            out.writeByte(flags);
            out.writeInt(value);
        }
    }

    protected void readFrom(DataInputStream in, short version) throws IOException {
        this.name = in.readUTF();
        readExtras(in, version);
    }

    /**
     * Reads the type byte and creates the matching subclass. An unknown type returns null after
     * consuming only that byte; an IOException propagates, and any other exception returns null.
     */
    public static final Record readVersioned(DataInputStream in, short version) throws IOException {
        Record obj = null;

        try {
            byte type = in.readByte();

            if (type == GpsCoordinate.typeCode()) {
                obj = new GpsCoordinate();
            } else if (type == RouteEntry.typeCode()) {
                obj = new RouteEntry();
            } else if (type == ProfileData.typeCode()) {
                obj = new ProfileData();
            } else if (type == TypedRecord.typeCode()) {
                obj = new TypedRecord();
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }

            return null;
        }

        if (obj != null) {
            // readFrom may be overridden, so the subclass decides what follows the type byte.
            obj.readFrom(in, version);
        }

        return obj;
    }

    private void readExtras(DataInputStream in, short version) throws IOException {
        if (version < 2) {
            // ignored
            in.readBoolean();
        }

        if (version > 0 && version < 4) {
            flags = in.readByte();
            value = in.readInt();
        }
    }

    public String toString() {
        return super.toString();
    }

    protected static final String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public abstract byte getType();

    /**
     * Hash and equality depend only on the name. A null name hashes like an empty one, but equals
     * treats null and empty as different; this is consistent because unequal records may share a
     * hash.
     */
    public int hashCode() {
        return computeHash();
    }

    private int computeHash() {
        int hash = 17;

        hash = 37 * hash + orEmpty(getName()).hashCode();

        return hash;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj instanceof Record) {
            Record tobj = (Record) obj;

            return getName() == null ? tobj.getName() == null : getName().equals(tobj.getName());
        }

        return false;
    }

    protected void notifyListener() {
        // Reads the field once so a concurrent removeListener cannot null it between the check and
        // the call.
        Listener l = listener;

        if (l != null) {
            l.onEvent(this);
        }
    }

    /**
     * Clears name, setting it to empty string without notifying listener.
     */
    protected void clearName() {
        this.name = "";
    }

    public void setName(String name) {
        // The listener runs before the assignment, so getName still gives the old name during the
        // callback.
        notifyListener();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public byte getFlags() {
        return flags;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayName() {
        // Null or empty names fall back to the subclass default.
        if (name == null || name.equals("")) {
            return getDefaultName();
        } else {
            return name;
        }
    }

    protected abstract String getDefaultName();

    public void readName(DataInputStream in) throws IOException {
        this.name = in.readUTF();
    }

    /**
     * Reads type and name through readTyped, then the extras, matching the layout writeFull
     * produces.
     */
    public static Record readRecord(DataInputStream in, short version) throws IOException {
        Record rec = readTyped(in, version);

        if (rec != null) {
            rec.readExtras(in, version);
        }

        return rec;
    }

    public static final Record readTyped(DataInputStream in, short version) throws IOException {
        Record obj = null;

        try {
            byte type = in.readByte();

            if (type == GpsCoordinate.typeCode()) {
                obj = new GpsCoordinate();
            } else if (type == RouteEntry.typeCode()) {
                obj = new RouteEntry();
            } else if (type == ProfileData.typeCode()) {
                obj = new ProfileData();
            } else if (type == TypedRecord.typeCode()) {
                obj = new TypedRecord();
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }

            return null;
        }

        if (obj != null) {
            obj.readName(in);
        }

        return obj;
    }

    public DataOutputStream writeSimple(DataOutputStream out) throws IOException {
        // The base writeName ignores the version; an override may use it.
        return writeName(out, (short) 3);
    }

    public DataOutputStream writeName(DataOutputStream out, short version) throws IOException {
        out.writeUTF(orEmpty(getName()));
        return out;
    }

    public DataOutputStream writeWithType(DataOutputStream out) throws IOException {
        out.writeByte(getType());
        writeSimple(out);
        return out;
    }

    public DataOutputStream writeFull(DataOutputStream out, short version) throws IOException {
        writeWithType(out);
        writeExtras(out, version);

        return out;
    }

    /**
     * Besides readExtras, this is the only place that changes flags and value.
     */
    void setFlags(byte flags, int value) {
        this.flags = flags;
        this.value = value;
    }

    public synchronized void setListener(Listener l) {
        this.listener = l;
    }

    public synchronized void removeListener(Listener l) {
        if (listener == l) {
            listener = null;
        }
    }

    /**
     * Like setName but without notifying the listener.
     */
    public void setNameQuiet(String name) {
        this.name = name;
    }
}
