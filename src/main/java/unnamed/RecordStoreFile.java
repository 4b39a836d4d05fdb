/*
 * Names and deletes a family of numbered RMS record stores that share one base name.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

class RecordStoreFile
{
    protected final String name;
    protected RecordStore recordStore;
    protected int recordCount;
    protected int recordSize;
    protected int capacity;

    protected RecordStoreFile(final String name)
    {
        this.name = name;
    }

    /**
     * Example: base "maps" and index 2 give "#rsfs#maps#2#".
     */
    final static String recordStoreName(final String baseName, final int index)
    {
        return new StringBuffer().append("#rsfs#").append(baseName).append("#").append(index).append("#").toString();
    }

    /**
     * Deletes the numbered stores until one is missing; true if any existed.
     */
    final static boolean deleteAllStores(final String baseName)
    {
        // With stores 0 and 1 present, both are deleted and the result is true; a gap stops the
        // scan, leaving any later numbers; any other store error returns false, even if earlier
        // stores were already deleted.
        int index = 0;
        try
        {
            while (true)
            {
                RecordStore.deleteRecordStore(recordStoreName(baseName, index));
                index++;
            }
        }
        catch (RecordStoreNotFoundException ex)
        {
            return index > 0;
        }
        catch (RecordStoreException ex)
        {
            return false;
        }
    }
}
