/*
 * Tracks distance and speed from GPS events into a running total and two independently resettable
 * trips, and persists them as a stored record. onGpsEvent feeds accumulate and setSpeed, which
 * update state under one lock, while the getters read it under the same lock. readFrom and writeTo
 * serialize the total followed by trip A and trip B, so their orders must stay identical. A
 * separate SpeedEstimator is fed elapsed time and distance for the averaged speed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Odometer extends StoredRecord implements GpsListener
{
    private final long startTime;
    /**
     * Zero until the first position event; onGpsEvent uses this to tell the first tick from later
     * ones.
     */
    private long lastTickTime;
    private long totalDistance;
    private long speed;
    private final TripStats tripA;
    private final TripStats tripB;
    private final Object lock = new Object();
    private final SpeedEstimator averager = new SpeedEstimator(600);

    public Odometer()
    {
        super("nx.odometer");
        this.startTime = System.currentTimeMillis();
        this.tripA = new TripStats((TripStats) null);
        this.tripB = new TripStats((TripStats) null);
    }

    public void loadSaved()
    {
        try
        {
            this.load();
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Adds one distance sample to the total and to both trips in one locked step, so readers never
     * see them out of step.
     */
    private void accumulate(final long distance, final long elapsed, final boolean gap)
    {
        synchronized (this.lock)
        {
            this.totalDistance += distance;
            this.tripA.addSample(distance, elapsed, gap);
            this.tripB.addSample(distance, elapsed, gap);
        }
    }

    private void setSpeed(final long speed)
    {
        synchronized (this.lock)
        {
            this.speed = speed;
            // -1 is stored as the current speed but never reaches the trip maxima.
            if (speed != -1)
            {
                this.tripA.updateMax(speed);
                this.tripB.updateMax(speed);
            }
        }
    }

    public final void onGpsEvent(final int eventType, final Object[] args, final LocationSource gpsReading)
    {
        final long currentTimeMillis = System.currentTimeMillis();
        switch (eventType)
        {
            case 536870913:
            case 536870917:
                final long currentDistance = gpsReading.getCurrentDistance();
                long elapsed;
                // Later ticks measure from the previous tick and flag a gap beyond ten minutes;
                // e.g. 700000 ms since the last tick counts as a gap.
                if (this.lastTickTime != 0L)
                {
                    elapsed = currentTimeMillis - this.lastTickTime;
                    this.accumulate(currentDistance, elapsed, elapsed > 600000L);
                }
                else
                {
                    // The first tick measures from construction and is always flagged as a gap.
                    elapsed = currentTimeMillis - this.startTime;
                    this.accumulate(currentDistance, elapsed, true);
                }
                this.lastTickTime = currentTimeMillis;
                this.setSpeed(gpsReading.getCurrentSpeed());
                // The estimator gets the same elapsed time as the trips, including the long first
                // interval.
                this.averager.addSample(elapsed, currentDistance);
                break;
            case 536870914:
            case 536870918:
                // These two event codes set the current speed to zero without adding distance.
                this.setSpeed(0L);
                break;
            default:
                break;
        }
    }

    public long getTotalDistance()
    {
        synchronized (this.lock)
        {
            return this.totalDistance;
        }
    }

    public long getSpeed()
    {
        synchronized (this.lock)
        {
            return this.speed;
        }
    }

    public long getTripADistance()
    {
        synchronized (lock)
        {
            return this.tripA.distance;
        }
    }

    /**
     * Returns trip A's maximum speed.
     */
    public long getTripATime()
    {
        synchronized (lock)
        {
            return this.tripA.maxSpeed;
        }
    }

    public long getTripBTime()
    {
        synchronized (lock)
        {
            return this.tripB.maxSpeed;
        }
    }

    public long getTripAAverage(final boolean movingOnly)
    {
        synchronized (lock)
        {
            return this.tripA.averageSpeed(movingOnly);
        }
    }

    public long getTripADistanceFiltered(final boolean movingOnly)
    {
        synchronized (lock)
        {
            return this.tripA.getDistance(movingOnly);
        }
    }

    public long getTripBDistance(final boolean movingOnly)
    {
        synchronized (this.lock)
        {
            return this.tripB.getDistance(movingOnly);
        }
    }

    public long getAverageSpeed()
    {
        return this.averager.estimate();
    }

    /**
     * Reset and save both happen inside the lock, so a writeTo from another thread waits until
     * both finish; a failing save is ignored.
     */
    public void resetTripA()
    {
        synchronized (this.lock)
        {
            this.tripA.reset();
            try
            {
                this.save();
            }
            catch (WrappedIOException ex)
            {
            }
        }
    }

    public void resetTripB()
    {
        synchronized (this.lock)
        {
            this.tripB.reset();
            try
            {
                this.save();
            }
            catch (WrappedIOException ex)
            {
            }
        }
    }

    /**
     * Replaces the total and both trips under the lock, so readers see either the old or the new
     * values.
     */
    public void readFrom(final DataInputStream dataInputStream) throws IOException
    {
        synchronized (this.lock)
        {
            this.totalDistance = dataInputStream.readLong();
            this.tripA.readFrom(dataInputStream);
            this.tripB.readFrom(dataInputStream);
        }
    }

    public void writeTo(final DataOutputStream dataOutputStream) throws IOException
    {
        synchronized (this.lock)
        {
            dataOutputStream.writeLong(this.totalDistance);
            this.tripA.write(dataOutputStream);
            this.tripB.write(dataOutputStream);
        }
    }

    protected short getType()
    {
        return 1;
    }

    public void clear()
    {
        // Removes the persisted store first, then zeroes the total and both trips under the lock.
        AppController.getInstance().getServices().deleteStore("nx.odometer");
        synchronized (this.lock)
        {
            this.totalDistance = 0L;
            this.tripA.reset();
            this.tripB.reset();
        }
    }

    protected void onMismatch() throws StoreException
    {
        this.throwError(269);
    }
}
