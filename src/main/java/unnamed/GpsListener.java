package unnamed;

/**
 * Receives the events of a LocationSource, on the thread of its GpsNotifier.
 */
public interface GpsListener {
    void onGpsEvent(int event, Object[] args, LocationSource source);
}
