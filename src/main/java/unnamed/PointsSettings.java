/*
 * Holds named point records in a StatefulList, each record carrying a state byte and a hash, and
 * persists them as a stored record. insertPoint gives each new record a unique name, updatePoint
 * and syncPoints move records between states, and getPoints and writeIfDirty read them back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PointsSettings extends StoredRecord
{
    private StatefulList store = new StatefulList();

    protected PointsSettings()
    {
        super("mp.points");
    }

    public void writeTo(DataOutputStream dataOutputStream) throws IOException
    {
        this.store.save(dataOutputStream);
    }

    public String toString()
    {
        return this.store.toString();
    }

    protected short getType()
    {
        return 3;
    }

    protected void onMismatch() throws StoreException
    {
        throwError(579);
    }

    /**
     * Reads nothing; readPayload is what builds the list from a stream.
     */
    public void readFrom(final DataInputStream dataInputStream)
    {
    }

    /**
     * Accepts any stored type code of 1 or more, not only the 3 that getType returns.
     */
    protected boolean matchesType(final short type)
    {
        return type >= 1;
    }

    public synchronized void updatePoint(final GpsCoordinate gpsCoordinate)
    {
        // Records not in the list are ignored; state 0 records are dropped, and a record in any
        // other state is flagged.
        if (this.store.contains(gpsCoordinate))
        {
            if (this.store.getState(gpsCoordinate) == 0)
            {
                this.store.remove(gpsCoordinate);
            }
            else
            {
                this.store.setFlagged(gpsCoordinate);
            }
        }
    }

    public synchronized void syncPoints() throws WrappedIOException
    {
        for (Object o : this.store.toArray())
        {
            Record record = (Record)o;
            // States 0 and 2 become pending, state 3 is removed, state 1 stays; the list is then
            // saved.
            switch (this.store.getState(record))
            {
                case 0:
                case 2:
                    store.setPending(record);
                    break;
                case 3:
                    store.remove(record);
                    break;
                case 1:
                default:
            }
        }
        this.save();
    }

    public synchronized void addPoint(final GpsCoordinate gpsCoordinate)
    {
        this.insertPoint(gpsCoordinate, (byte) 0, 0);
    }

    public synchronized void insertPoint(final GpsCoordinate gpsCoordinate, final byte state, final int originalHash)
    {
        final String name = gpsCoordinate.getName();
        String candidate = name;
        // The hash is taken before any rename; it replaces originalHash when a renamed point has a
        // nonzero state.
        final int hashCode = gpsCoordinate.hashCode();
        int renamed = 0;
        int suffix = 1;
        // append _1, _2, ... until the name is unique
        while (!this.isNameFree(candidate))
        {
            candidate = new StringBuffer().append(name).append('_').append(suffix).toString();
            renamed = 1;
            ++suffix;
        }
        gpsCoordinate.setName(candidate);
        // Example: adding "Home" with state 1 while "Home" and "Home_1" exist stores "Home_2" with
        // state 2; with state 0 or no rename the given state and hash are kept.
        if (state == 0 || renamed == 0)
        {
            this.store.addWithState(gpsCoordinate, state, originalHash);
        }
        else
        {
            this.store.addWithState(gpsCoordinate, (byte) 2, hashCode);
        }
        this.store.sortItems();
    }

    /**
     * Case-sensitive linear scan; name must be non-null.
     */
    private boolean isNameFree(final String name)
    {
        for (final Record record : this.store.toArray())
        {
            if (name.equals(((Record) record).getName()))
            {
                return false;
            }
        }
        return true;
    }

    public synchronized GpsCoordinate[] getPoints(final boolean includeDeleted)
    {
        Record[] allRecords = this.store.toArray();

        final Vector vector = new Vector();
        int count = 0;
        for (int i = 0; i < allRecords.length; ++i)
        {
            final Record record = allRecords[i];
            // State 3 records are left out unless includeDeleted is set.
            if (includeDeleted || this.store.getState(record) != 3)
            {
                vector.addElement(record);
                ++count;
            }
        }
        final GpsCoordinate[] array = new GpsCoordinate[count];
        vector.copyInto(array);
        return array;
    }

    public synchronized int indexOf(final Record record)
    {
        return this.store.getHash(record);
    }

    public synchronized boolean writeIfDirty(final DataOutputStream dataOutputStream) throws IOException
    {
        final Record[] array = this.store.toArray();
        for (int i = 0; i < array.length; ++i)
        {
            // Writes the short 3 and the active records as soon as one record is not in state 1;
            // an empty list, or one with all records in state 1, writes nothing and returns false.
            if (this.store.getState(array[i]) != 1)
            {
                dataOutputStream.writeShort(3);
                this.store.saveActive(dataOutputStream);
                return true;
            }
        }
        return false;
    }

    public void readPayload(final DataInputStream dataInputStream, final short version) throws IOException
    {
        this.store = new StatefulList(dataInputStream, version);
        this.store.sortItems();
    }

    public synchronized void clear()
    {
        AppController.getInstance().getServices().deleteStore("mp.points");
        this.store = new StatefulList();
    }

    public synchronized void commit()
    {
        this.store.sortItems();
    }

    /**
     * Not synchronized. Repeats the dialog until the user cancels (false) or enters the original
     * name or a free one (true); a taken name shows a message and asks again. The current name
     * must be non-null, since equals is called on it.
     */
    public boolean renamePoint(Record record)
    {
        final String originalName = record.getName();
        String name = record.getName();
        while (true)
        {
            final TextInputItem textInputItem = new TextInputItem(601, (name != null) ? name : "", 50);
            if (new ItemForm(598, new MenuEntry2[]{textInputItem}).show() < 0)
            {
                return false;
            }
            name = textInputItem.getText();
            if (originalName.equals(name) || this.isNameFree(name))
            {
                record.setName(name);
                return true;
            }
            MessageDialog.showMessageKey(237);
        }
    }
}
