/*
 * An item list with a cursor (position) and a saved restart index, plus a repeating flag; cursor
 * moves notify registered PositionListeners. advance steps forward, skipping TypedRecord items and
 * wrapping only when allowed. Inserts and removals shift both indexes to keep them on their items
 * where possible. The stream form is a version short (3), the repeating flag, the saved index and
 * then the items; the cursor is not written and is passed to the reading constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class RouteCursor2 extends ItemList
{
    private int                         position;
    private int                         savedPosition;
    private boolean                     repeating;
    private final Vector                listeners;

    public RouteCursor2(ItemList routeSeq)
    {
        // From another cursor both indexes are copied, but not its repeating flag or listeners.
        super(routeSeq.toArray());
        listeners = new Vector();
        if (routeSeq instanceof RouteCursor2)
        {
            RouteCursor2    rs  = (RouteCursor2) routeSeq;

            position        = rs.position;
            savedPosition   = rs.savedPosition;
        }
    }

    public RouteCursor2(DataInputStream in, int position)
    throws IOException
    {
        readFrom(in);
        
        this.listeners      = new Vector();
        this.position       = position;
    }

    public RouteCursor2()
    {
        this.listeners      = new Vector();
    }

    public void save(DataOutputStream out)
    throws IOException
    {
        out.writeShort(3);
        out.writeBoolean(repeating);
        out.writeInt(savedPosition);
        super.save(out);
    }

    public void readFrom(DataInputStream in)
    throws IOException
    {
        short   version = in.readShort();

        // Older streams lack the flag and leave repeating unchanged.
        if (version >= 3)
        {
            repeating = in.readBoolean();
        }

        savedPosition       = in.readInt();
        super.readItems(in, version);
    }

    public GpsCoordinate getLast()
    {
        return (GpsCoordinate) items.lastElement();
    }

    public int getPosition()
    {
        return this.position;
    }

    public void advance(boolean allowRepeat, boolean replay)
    {
        int     previous = position;

        // At the last item the cursor wraps only when allowRepeat is set: to 0 if replay, else to
        // savedPosition. Example: size 5, position 4, saved 2 and replay false give 2; with
        // allowRepeat false it stays at 4.
        if (position + 1 >= size())
        {
            if (allowRepeat)
            {
                position = replay ? 0 : savedPosition;
            }
        }
        else
        {
            position += 1;
        }

        if ((position != previous) && (current() instanceof TypedRecord))
        {
            // Skips TypedRecord entries recursively; a list holding only DateRecords with wrapping
            // enabled never terminates.
            advance(allowRepeat, replay);
        }
        
        // Runs once per recursion level, so skipping two typed records notifies listeners three
        // times.
        notifyListeners();
    }

    private synchronized void notifyListeners()
    {
        synchronized (this.listeners)
        {
            Enumeration     e = this.listeners.elements();

            while (e.hasMoreElements())
            {
                PositionListener    pl = (PositionListener) e.nextElement();

                pl.positionChanged(this.position);
            }
        }
    }

    public Record[] drainAhead()
    {
        // Example: size 4 and position 1 return items 1 to 3, save 1 and move to 2; at position 3
        // only item 3 is returned and the cursor stays. Listeners are not notified.
        savedPosition = position;

        ItemList    ubl = new ItemList();
        int         sz  = size();

        for (int i = position; i < sz; i++)
        {
            ubl.add(get(i));
        }

        position = Math.min(position + 1, sz - 1);
        
        return ubl.toArray();
    }

    int getSavedPosition()
    {
        return this.savedPosition;
    }

    public void addListener(PositionListener l)
    {
        synchronized (this.listeners)
        {
            if (!this.listeners.contains(l))
            {
                this.listeners.addElement(l);
            }
        }
    }

    public void removeListener(PositionListener l)
    {
        synchronized (this.listeners)
        {
            this.listeners.removeElement(l);
        }
    }

    public void clearListeners()
    {
        synchronized (this.listeners)
        {
            this.listeners.removeAllElements();
        }
    }
    
    public void reset()
    {
        position = savedPosition;
        notifyListeners();
    }

    public boolean isAtSaved()
    {
        return position == savedPosition;
    }

    public void setPosition(int position)
    {
        this.position = position;
        notifyListeners();
    }

    public Record removeAt(int idx)
    {
        // Each index drops by one if it lies after idx. Removing the item under it moves it back
        // only when that was the last item; otherwise it lands on the following item. Example:
        // position 3 and removing index 1 give 2.
        boolean wasLast = idx == size() - 1;

        if ((position > idx) || ((position == idx) && wasLast))
        {
            position--;
        }

        if ((savedPosition > idx) || ((savedPosition == idx) && wasLast))
        {
            savedPosition--;
        }

        return super.removeAt(idx);
    }

    public Record current()
    {
        return get(position);
    }

    public void insert(Record item, int idx)
    {
        super.insert(item, idx);

        // Inserting before the cursor, or into an empty cursor at -1, puts the cursor on the new
        // item instead of keeping it on its old one.
        if ((idx < position) || (position == -1))
        {
            this.position = idx;
        }
    }

    public void add(Record item)
    {
        super.add(item);
        // The first item added to an empty cursor becomes current.
        if (position == -1)
        {
            position = 0;
        }
    }

    public void clear()
    {
        super.clear();
        position = -1;
    }

    public boolean isRepeating()
    {
        return this.repeating;
    }

    public void setRepeating(boolean repeating)
    {
        this.repeating = repeating;
    }

    public boolean pushUnique(Record item)
    {
        // Only the last item is compared, so equal items elsewhere are still added.
        if (items.size() > 0)
        {
            if (items.lastElement().equals(item))
            {
                return false;
            }
        }
        
        add(item);
        return true;
    }

    public boolean insertIfDistinct(Record item, int idx)
    {
        // Rejects an item equal to either neighbour at idx; an idx at or past the end appends
        // through pushUnique.
        if (idx < items.size())
        {
            if (idx == 0)
            {
                if (items.firstElement().equals(item))
                {
                    return false;
                }
            }
            else if (idx > 0)
            {
                if (items.elementAt(idx - 1).equals(item) ||
                    items.elementAt(idx).equals(item))
                {
                    return false;
                }
            }

            insert(item, idx);
            return true;
        }
        else
        {
            return pushUnique(item);
        }
    }

    public boolean isRemovable(int idx)
    {
        if ((idx < 0) || (idx >= items.size()))
        {
            return false;
        }

        // End items are always removable, but a middle item is not when its neighbours are equal,
        // since removing it would leave them adjacent. Example: in [A, B, A] index 1 is not
        // removable.
        if ((idx == 0) || (idx == items.size() - 1))
        {
            return true;
        }

        if (items.elementAt(idx - 1).equals(items.elementAt(idx + 1)))
        {
            return false;
        }

        return true;
    }

    public boolean hasFollowingRegular()
    {
        int nexCount    = size();
        // Reports whether advance has a non-typed item ahead to land on without wrapping.
        int nexIdx      = position + 1;

        while (nexIdx < nexCount)
        {
            Object  nex = get(nexIdx++);

            if (!(nex instanceof TypedRecord))
            {
                return true;
            }
        }
        
        return false;
    }
}
