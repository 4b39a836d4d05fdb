package unnamed;

/**
 * Average speed over the most recent samples that together cover at most a time window. Each
 * sample is the time (ms) and distance (metres, fixed point) between two fixes; the estimate is in
 * km/h, fixed point, like TripStats.
 */
public class SpeedEstimator {
    /** Used while the window holds no movement: 50 km/h. */
    private static final long DEFAULT_SPEED = FixedMath.toFixed(50L);

    private final long windowMs;
    private final long[] times;
    private final long[] distances;
    private int next;
    private int count;

    /**
     * @param windowSeconds the time the estimate covers; at most one sample per second is kept
     *        for it.
     */
    public SpeedEstimator(int windowSeconds) {
        this.windowMs = windowSeconds * 1000L;
        this.times = new long[Math.max(1, windowSeconds)];
        this.distances = new long[this.times.length];
    }

    public synchronized void addSample(long elapsedMs, long distance) {
        this.times[this.next] = elapsedMs;
        this.distances[this.next] = distance;
        this.next = (this.next + 1) % this.times.length;
        if(this.count < this.times.length) {
            ++this.count;
        }
    }

    /**
     * Sums the newest samples backwards while they fit in the window (the newest always counts);
     * the average is distance * 1000 / ms * 3.6.
     */
    public synchronized long estimate() {
        long totalMs = 0L;
        long totalDistance = 0L;
        int index = this.next;
        for(int i = 0; i < this.count; ++i) {
            index = (index + this.times.length - 1) % this.times.length;
            if(i > 0 && totalMs + this.times[index] > this.windowMs) {
                break;
            }

            totalMs += this.times[index];
            totalDistance += this.distances[index];
        }

        if(totalMs <= 0L || totalDistance <= 0L) {
            return DEFAULT_SPEED;
        }

        long speed = totalDistance * 1000L / totalMs * 36L / 10L;
        return speed > 0L? speed: DEFAULT_SPEED;
    }
}
