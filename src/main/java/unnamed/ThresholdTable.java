/*
 * Maps a value to the style of the first threshold it does not exceed.
 */
package unnamed;

public final class ThresholdTable
{
  public final long[] thresholds;
  public final TableStyle[] values;
  public final long timestamp;

  public ThresholdTable( long timestamp, long[] thresholds, TableStyle[] values )
  {
    this.timestamp = timestamp;
    this.thresholds = thresholds;
    this.values = values;
  }

  public TableStyle lookup( long value )
  {
    int i;
    // With thresholds {10,20,30} and values {a,b,c}, limit is 2. 15 returns b, and 99 falls
    // through to c.
    final int limit = Math.min( thresholds.length, values.length ) - 1;
    for(i = 0; i < limit; i++ )
    {
      if( value <= thresholds[i] )
        break;
    }
    
    return values[i];
  }
}
