package unnamed;

/**
 * Periodic callback: getDelay gives the wait between onTick calls.
 */
public interface Displayable2
{
  long getDelay();
  void onTick();
}
