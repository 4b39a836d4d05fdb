/*
 * Holds an index, an argument array, a resolved flag and a stamp for a GpsNotifier. The second
 * constructor copies another snapshot's fields under a new owner and shares the same args array.
 */
package unnamed;

final class Snapshot
{
    public final int index;
    public final Object[] args;
    public final boolean resolved;
    public final long stamp;
    private final GpsNotifier owner;

    public Snapshot(GpsNotifier owner, int index, Object[] args, boolean resolved, long stamp)
    {
        this.owner = owner;
        this.index = index;
        this.args = args;
        this.resolved = resolved;
        this.stamp = stamp;
    }

    public Snapshot(GpsNotifier owner, Snapshot s)
    {
        this.owner = owner;
        index = s.index;
        args = s.args;
        resolved = s.resolved;
        stamp = s.stamp;
    }
}
