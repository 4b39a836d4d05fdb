package unnamed;

/**
 * Told when the current position on a route (the index of the active point) changes.
 */
public interface PositionListener {
    void positionChanged(int position);
}
