/*
 * Mutable counters for traffic, timing, error count and connection state; copyTo copies all nine
 * fields into another instance.
 */
package unnamed;

public final class Statistics {

    public long bytesIn;
    public long bytesOut;
    public long packetsIn;
    public long packetsOut;
    public long startTime;
    public long endTime;
    public long elapsed;

    public short errors;

    public boolean connected;

    public void copyTo(Statistics dst) {
        dst.bytesIn = bytesIn;
        dst.bytesOut = bytesOut;
        dst.packetsIn = packetsIn;
        dst.packetsOut = packetsOut;
        dst.startTime = startTime;
        dst.endTime = endTime;
        dst.elapsed = elapsed;
        dst.errors = errors;
        dst.connected = connected;
    }
}
