package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that removes its reference from pool.readCounts once on close; a key at 1 is
 * removed rather than kept at zero.
 */
class CountedInputStream extends BaseInputStream
{
  private final String key;
  private boolean closed;
  private final AbstractFileStore pool;

  /**
   * Instantiate a new instance of this class
   * 
   * @param pool the owner keeping the read counters
   * @param source the source resource
   * @param key the key of the counter in the owner's map
   */
  CountedInputStream(AbstractFileStore pool, InputStream source, String key)
  {
    super( source );
    this.pool = pool;
    this.key = key;
    this.closed = false;
  }

  public void close() throws IOException
  {
    // A second close returns here, so the counter is not decremented twice.
    if( closed )
      return;
    
    try
    {
      // close the resource
      super.close();
    }
    finally
    {
      // update the counter
      synchronized( pool.lock )
      {
        Integer counter = (Integer)pool.readCounts.get( key );

        if( counter.intValue() == 1 )
        {
          // delete
          pool.readCounts.remove( key );
        }
        else
        {
          // decrement
          pool.readCounts.put(
              key, new Integer( counter.intValue() - 1 ) );
        }
        
        closed = true;
      }
    }
  }
}
