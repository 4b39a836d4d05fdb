/*
 * Supplies a delay and a callback for each tick.
 */
package unnamed;

public interface Ticker
{
  long getDelay();
  void onTick();
}
