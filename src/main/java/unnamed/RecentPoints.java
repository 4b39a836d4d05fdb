/*
 * Keeps a persisted list of recently used points, newest first and at most 20, under the record
 * name mp.recent.points. addRecent moves a repeated point to the front. filterOut returns recent
 * points absent from a given array. recordPoint adds and saves in one step, logging an I/O failure
 * instead of throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class RecentPoints extends StoredRecord
{
    protected ItemList history;

    protected RecentPoints()
    {
        super("mp.recent.points");
        this.history = new ItemList();
    }

    public void writeTo(DataOutputStream out)
    throws IOException
    {
        history.save(out);
    }

    public void readPayload(DataInputStream in, short version)
    throws IOException
    {
        this.history = new ItemList(in, version);
    }

    public String toString()
    {
        return history.toString();
    }

    protected short getType()
    {
        return 3;
    }

    protected void onMismatch()
    throws StoreException
    {
        throwError(579);
    }

    /**
     * Accepts stored type 2 as well as the type 3 this class reports.
     */
    protected boolean matchesType(short storedType)
    {
        return storedType >= 2;
    }

    public synchronized void addRecent(GpsCoordinate point)
    {
        // Example: [A, B, C] plus B gives [B, A, C]; adding a 21st distinct point drops the
        // oldest.
        if (history.contains(point))
        {
            history.remove(point);
        }
        
        history.insert(point, 0);
        
        if (history.size() > 20)
        {
            history.removeLast();
        }
    }

    public synchronized void clear()
    {
        AppController  guy = AppController.getInstance();
        // Removes the stored record as well as emptying the list in memory.
        guy.getServices().deleteStore("mp.recent.points");
        this.history = new ItemList();
    }

    public synchronized GpsCoordinate[] filterOut(GpsCoordinate[] oldEntries)
    {
        Record[]    reco = this.history.toArray();
        GpsCoordinate[] rec = null;
        int         nol = reco.length;

        // With nothing to exclude, every recent point is returned in list order.
        if ((oldEntries == null) || (oldEntries.length == 0))
        {
            rec = new GpsCoordinate[nol];
            System.arraycopy(reco, 0, rec, 0, nol);
        }
        else
        {
            int     ool =   oldEntries.length;
            // Capacity 4n/3+1 suits n keys at Hashtable's 0.75 load factor. Only key presence is
            // checked, so matching relies on the points' equals and hashCode.
            int     cap =   4 * ool / 3 + 1;
            Hashtable   ht  =   new Hashtable(cap);
            Vector  v   =   new Vector();

            // Preload all old entries.
            for (int i = 0; i < ool; i++)
            {
                ht.put(oldEntries[i], this);
            }

            // Scan recent entries and put entries that
            // do not clash with old entries into a vector.
            for (int i = 0; i < nol; i++)
            {
                Record  rck = reco[i];

                if (!ht.containsKey(rck))
                {
                    // Recent-list order is kept in the result.
                    v.addElement(rck);
                }
            }
            // Dump the vector into a transfer array.
            rec = new GpsCoordinate[v.size()];
            v.copyInto(rec);
        }

        return rec;
    }

    public void readFrom(DataInputStream din)
    {
    }

    public static void recordPoint(GpsCoordinate pip)
    {
        try
        {
            RecentPoints    rp  =   AppController.getInstance()
                                     .getProfileStore().getRecentPoints();
            rp.addRecent(pip);
            rp.save();
        }
        catch (WrappedIOException e)
        {
            ErrorHandler.logNetworkError(e, 312);
        }
    }
}
