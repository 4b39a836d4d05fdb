/*
 * Keeps a state byte and an int hash for each record in two Vectors that stay index-aligned with
 * the inherited items vector. Each record gets this list as its listener. onEvent, setFlagged and
 * setPending move states among 0 to 3 and snapshot rec.hashCode() on certain transitions. Up to
 * version 3 the state and hash are stored in each record's flags; from version 4 they follow the
 * records as two arrays. Every mutator must change all three vectors at the same index, or lookups
 * by indexOf return another record's data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class StatefulList extends ItemList implements ObjectComparator, Listener {

    /**
     * One state byte per record at the record's index in items; the shown code uses the values 0
     * to 3.
     */
    private final Vector states = new Vector();

    /**
     * all hashes are stored in the same order as their respective records are listed in the Vector
     * records
     */
    private final Vector hashes = new Vector();


    public StatefulList() {
    }

    public StatefulList(final DataInputStream in) throws IOException {
        this(in, (short)3);
    }

    public StatefulList(final DataInputStream in, final short version) throws IOException {
        readItems(in, version);
    }

    /**
     * Lookup is by position; for a record not in the list, indexOf gives -1 and elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte getState(final Record rec) {
        final int pos = items.indexOf(rec);
        return ((Byte) states.elementAt(pos)).byteValue();
    }

    public int getHash(final Record rec) {
        final int pos = items.indexOf(rec);
        return ((Integer) hashes.elementAt(pos)).intValue();
    }

    /**
     * New records start in state 0 with hash 0.
     */
    public void add(final Record rec) {
        addWithState(rec, (byte)0, 0);

    }

    /**
     * Registers this list as the record's listener and appends the state and hash entries, then
     * hands the record to super.add.
     */
    public synchronized void addWithState(final Record rec,
                                          final byte state,
                                          final int hash) {
        rec.setListener(this);
        states.addElement(new Byte(state));
        hashes.addElement(new Integer(hash));
        super.add(rec);
    }

    /**
     * The position is taken while the record is still in items, and that same index is then
     * removed from all three vectors, so they shift together.
     */
    public void remove(final Record rec) {
        rec.removeListener(this);
        // note: order is important here
        final int pos = items.indexOf(rec);
        states.removeElementAt(pos);
        hashes.removeElementAt(pos);
        items.removeElementAt(pos);
    }

    /**
     * Moves any state to 3. The hash is snapshotted only when coming from 0 or 1; a record coming
     * from 2 keeps its earlier hash, and one already in state 3 is left untouched.
     */
    public void setFlagged(final Record rec) {
        final int pos = items.indexOf(rec);
        final byte state = ((Byte) states.elementAt(pos)).byteValue();
        if (state != 3) {
            if (state != 2) {
                hashes.setElementAt(new Integer(rec.hashCode()), pos);
            }
            states.setElementAt(new Byte((byte)3), pos);
        }
    }

    /**
     * Change callback from a record: state 0 ignores it; state 1 snapshots the current hash and
     * becomes 2; state 2 stays 2 and keeps its hash; state 3 is left as it is.
     */
    public void onEvent(final Record rec) {
        final int i = items.indexOf(rec);
        final byte state = ((Byte) states.elementAt(i)).byteValue();
        if (state == 0) {
            return;
        }

        if (state == 1) {
            hashes.setElementAt(new Integer(rec.hashCode()), i);
        }
        if (state != 3) {
            states.setElementAt(new Byte((byte)2), i);
        }
    }

    /**
     * Sets state 1 and leaves the hash unchanged; activeItems leaves records in this state out.
     */
    public void setPending(final Record rec) {
        final int i = items.indexOf(rec);
        states.setElementAt(new Byte((byte)1), i);
    }

    /**
     * items.size() is read before super.removeLast shrinks the list, so all three vectors drop the
     * same last entry.
     */
    public void removeLast() {
        ((Record) items.elementAt(items.size() - 1)).removeListener(this);
        states.removeElementAt(items.size() - 1);
        hashes.removeElementAt(items.size() - 1);
        super.removeLast();
    }

    /**
     * Detaches this listener from every record before the vectors are emptied.
     */
    public void clear() {
        final int size = items.size();
        for( int i=0; i<size; i++ ) {
            ((Record)items.elementAt(i)).removeListener(this);
        } 
        states.removeAllElements();
        hashes.removeAllElements();
        super.clear();
    }

    /**
     * Compares the [record, state, hash] rows built by sortItems by case-insensitive record name;
     * a bare Record argument fails the Object[] cast.
     */
    public int compare(final Object a, final Object b) {
        return ((Record) ((Object[])a)[0]).getName().toLowerCase().compareTo(
                ((Record) ((Object[])b)[0]).getName().toLowerCase());
    }

    /**
     * Sorts by name and keeps each record's state and hash with it: the rows are sorted stably,
     * then the list is cleared and rebuilt through addWithState, which registers this listener
     * again.
     */
    public void sortItems() {
        final Object[][] tmp = new Object[items.size()][3];
        for( int i=0; i<items.size(); i++ ) {
            tmp[i][0] = items.elementAt(i);
            tmp[i][1] = states.elementAt(i);
            tmp[i][2] = hashes.elementAt(i);
        }       
        ArraySorter.sort(tmp, this);
        clear();
        for( int i=0; i<tmp.length; i++ ) {
            addWithState((Record)(tmp[i][0]), ((Byte)(tmp[i][1])).byteValue(), ((Integer)(tmp[i][2])).intValue());
        }
    }

    /**
     * Version 2 and up reads records through the base class, and older versions use readItems2.
     */
    public ItemList readItems(final DataInputStream in, final short version) throws IOException {
        if (version >= 2) {
            super.readItems(in, version);
        }
        else {
            readItems2(in, version);
        }

        // For versions 1 to 3 the state and hash come from each record's flags and value; version
        // 4 and up reads two trailing arrays, which must hold at least items.size() entries.
        if (version > 0 && version < 4) {
            for (int i = 0; i < items.size(); i++) {
                states.addElement(new Byte(this.get(i).getFlags()));
                hashes.addElement(new Integer(this.get(i).getValue()));
            }
        }
        else if (version >= 4) {
            final byte[] status = StreamUtil.readByteArray(in);
            final int[] hashes = StreamUtil.readIntArray(in);
            for (int i = 0; i < items.size(); i++) {
                states.addElement(new Byte(status[i]));
                this.hashes.addElement(new Integer(hashes[i]));
            }
        }

        // Registers this list as listener on every loaded record.
        refreshAll();
        return this;
    }

    /**
     * Legacy layout: an int count, then that many records; records that Record.readRecord returns
     * as null are skipped, so items can end up shorter than the count.
     */
    private void readItems2(final DataInputStream in, final short version) throws IOException {
        final int size = in.readInt();

        items.setSize(0);
        items.ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            final Record rec = Record.readRecord(in, version);
            if (rec != null) {
                items.addElement(rec);
            }
        }
    }

    public DataOutputStream writeItems(final DataOutputStream out, final short version) throws IOException {
        writeItems(toArray(), out, version);

        return out;
    }

    private void refreshAll() {
        for (int i = 0; i < items.size(); i++) {
            ((Record) items.elementAt(i)).setListener(this);
        }
    }

    /**
     * Snapshot, in list order, of the records whose state is not 1.
     */
    Record[] activeItems() {
        final Vector updated = new Vector();
        for (int i = 0; i < items.size(); i++) {
            final Record rec = (Record) items.elementAt(i);
            // records in state 1 are left out
            if (getState(rec) != 1) {
                updated.addElement(rec);
            }
        }
        final Record[] res = new Record[updated.size()];
        updated.copyInto(res);
        return res;
    }

    /**
     * Saves only the active records, in the version 3 layout, where state and hash are stored
     * inside each record's flags.
     */
    public void saveActive(final DataOutputStream out) throws IOException {
        writeItems(activeItems(), out, (short)3);
    }

    /**
     * Writes a count and then the records; versions below 2 use writeFull and later ones use
     * writeTo.
     */
    private void writeItems(final Record[] items, final DataOutputStream out, final short version) throws IOException {
        out.writeInt(items.length);
        for (int i = 0; i < items.length; i++) {
            final Record rec = items[i];
            // For versions 1 to 3 the state and hash are copied into the record's flags just
            // before it is written, so they are stored inline.
            if (version > 0 && version < 4) {
                rec.setFlags((getState(rec)), getHash(rec));
            }
            if (version < 2) {
                rec.writeFull(out, version);
            }
            else {
                rec.writeTo(out, version);
            }
        }
        // The state and hash are found through this.items rather than by loop index, because the
        // items passed in may be a subset, as in saveActive.
        if (version >= 4) {
            final byte[] status = new byte[items.length];
            final int[] chksum = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                final int pos = this.items.indexOf(items[i]);
                status[i] = ((Byte) states.elementAt(pos)).byteValue();
                chksum[i] = ((Integer) hashes.elementAt(pos)).intValue();
            }
            StreamUtil.writeByteArray(status, out);
            StreamUtil.writeIntArray(chksum, out);
        }
    }
}
