/*
 * Enumerates, as Integer objects and in ascending order, the indexes of SlotTable slots whose
 * stamp is not -1.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class BitIndexEnumeration implements Enumeration
{
    private int                 index;
    private final SlotTable     bits;

    BitIndexEnumeration(SlotTable bits)
    {
        this.bits   = bits;
        this.index  = 0;
    }

    /**
     * Moves index past empty slots, so after true it points at the next occupied one, which
     * nextElement returns before stepping past it.
     */
    public boolean hasMoreElements()
    {
        for (int i = this.index; i < bits.capacity; i++)
        {
            if (bits.stamps[i] != -1L)
            {
                return true;
            }
            
            this.index++;
        }

        return false;
    }

    public Object nextElement()
    {
        if (!this.hasMoreElements())
        {
            throw new NoSuchElementException();
        }

        return new Integer(this.index++);
    }
}
