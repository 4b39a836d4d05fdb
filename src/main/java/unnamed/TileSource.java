/*
 * A Task that reports its tiles as NamedEntry values and whether it is ready.
 */
package unnamed;

public abstract class TileSource extends Task {

    public abstract NamedEntry[] getTiles();

    public abstract boolean isReady();
}
