/*
 * Keeps an ordered list of filter strings and persists it as a stored record. Each mutator builds
 * or edits the array under the object's monitor and then saves, ignoring WrappedIOException, so
 * the in-memory state changes even when saving fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PoiFilterSettings extends StoredRecord
{
    private String[] filters;

    public PoiFilterSettings()
    {
        super("POI.FILTER.SETTINGS");
        this.filters = new String[0];
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public synchronized String[] getFilters()
    {
        return this.filters;
    }

    protected short getType()
    {
        return 0;
    }

    public void readFrom(final DataInputStream dataInputStream) throws IOException
    {
        this.filters = StreamUtil.readStringArray(dataInputStream);
    }

    public void writeTo(final DataOutputStream dataOutputStream) throws IOException
    {
        // A null array is replaced by an empty one, both in the field and in the stream.
        if (null == this.filters)
        {
            this.filters = new String[0];
        }
        StreamUtil.writeStringArray(this.filters, dataOutputStream);
    }

    public synchronized void clear()
    {
        this.filters = new String[0];
        AppController.getInstance().getServices().deleteStore("POI.FILTER.SETTINGS");
    }

    protected void onMismatch() throws StoreException
    {
        this.throwError(79);
    }

    public synchronized void addFilter(final String filter)
    {
        final String[] filters = new String[this.filters.length + 1];
        System.arraycopy(this.filters, 0, filters, 0, this.filters.length);
        filters[this.filters.length] = filter;
        this.filters = filters;
        try
        {
            this.save();
        }
        catch (WrappedIOException ex)
        {
        }
    }

    /**
     * index must be in range: with three filters and index 5 the new array has two slots and the
     * third copy throws, leaving filters unchanged; an empty list throws at allocation.
     */
    public synchronized void removeFilter(final int index)
    {
        final String[] filters = new String[this.filters.length - 1];
        int target = 0;
        for (int i = 0; i < this.filters.length; ++i)
        {
            if (index != i)
            {
                filters[target++] = this.filters[i];
            }
        }
        this.filters = filters;
        try
        {
            this.save();
        }
        catch (WrappedIOException ex)
        {
        }
    }

    /**
     * Replaces in place; an index outside the array throws before anything is saved.
     */
    public synchronized void setFilter(final int index, final String filter)
    {
        this.filters[index] = filter;
        try
        {
            this.save();
        }
        catch (WrappedIOException ex)
        {
        }
    }
}
