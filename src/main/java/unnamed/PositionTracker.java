/*
 * Buffers GPS position samples and uploads them in batches, and saves the last known position and
 * the odometer on the worker thread, which has a 60000 ms delay set. onGpsEvent adds at most one
 * sample every five seconds to a shared Vector; performTask reads the buffer under the same
 * monitor and sends a copy through a server session. Reaching 50 samples, or a pending send
 * request, triggers an extra run via runOnce.
 */
package unnamed;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PositionTracker extends WorkerThread implements GpsListener
{
    private long lastSampleTime;
    private final Vector samples;
    /**
     * Last accepted coordinates; zero in either means no sample yet, which performTask treats as
     * nothing to do.
     */
    private long lastLongitude;
    private long lastLatitude;
    private final PreferenceRegistry settings;
    private volatile boolean sendRequested;

    public PositionTracker(final ThreadPool threadPool, final PreferenceRegistry settings)
    {
        super("PosTracker", threadPool);
        this.samples = new Vector(50);
        this.settings = settings;
        this.setDelay(60000);
        this.start();
    }

    public boolean performTask()
    {
        final AppController controller = AppController.getInstance();
        long lastLongitude;
        long lastLatitude;
        synchronized (this.samples)
        {
            // A fix exactly on longitude 0 or latitude 0 cannot be told apart from no fix and is
            // skipped.
            if (this.lastLongitude == 0L || this.lastLatitude == 0L)
            {
                return true;
            }
            lastLongitude = this.lastLongitude;
            lastLatitude = this.lastLatitude;
        }
        this.storePosition(controller, lastLongitude, lastLatitude);
        // With sending turned off (it defaults to on), the buffer is emptied so it cannot fill up
        // while positions are still saved.
        if (!this.settings.getBoolean("user.position_sending", true))
        {
            synchronized (this.samples)
            {
                this.samples.setSize(0);
            }
            return true;
        }
        long[][] sample;
        synchronized (this.samples)
        {
            final int size = this.samples.size();
            // Fewer than 50 samples wait for a later run; at 50 or more, all of them are moved out
            // and the buffer is cleared before sending, so a failed send drops that batch.
            if (size >= 50)
            {
                sample = new long[size][];
                this.samples.copyInto(sample);
                this.samples.setSize(0);
            }
            else
            {
                sample = null;
            }
        }
        final ConnectionKeeper navigator = controller.getNavigator();
        if (sample != null && navigator.hasSession())
        {
            ServerSession openSession = null;
            try
            {
                openSession = navigator.openSession();
                this.sendSamples(openSession, sample);
            }
            catch (AppException2 appException2)
            {
            }
            catch (AppException appException)
            {
            }
            catch (InterruptedException ex)
            {
            }
            finally
            {
                if (openSession != null)
                {
                    openSession.clearPending();
                }
            }
        }
        return true;
    }

    private void storePosition(final AppController appController, final long lastLongitude, final long lastLatitude)
    {
        this.settings.putLongs(new String[]{"gps.LastKnownLon", "gps.LastKnownLat"}, new long[]{lastLongitude, lastLatitude});
        try
        {
            appController.getOdometer().save();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The payload is the first account value, or an empty string when absent, then the encoded
     * samples, sent with request code 124; IO and config errors are swallowed.
     */
    private void sendSamples(final ServerSession serverSession, final long[][] array)
    {
        try
        {
            final DataOutputStream stream = serverSession.beginWrite();
            final String accountId = AccountManager.getInstance().getFirstValue();
            StreamUtil.writeString(stream, (accountId == null) ? "" : accountId);
            writeSamples(array, stream);
            final int exchange = serverSession.exchange((byte) 124);
            if (exchange != 23)
            {
            }
        }
        catch (IOException ex)
        {
        }
        catch (ConfigException configException)
        {
        }
    }

    public void onGpsEvent(final int eventType, final Object[] args, final LocationSource gpsReading)
    {
        // Only one event code adds samples, and only when more than 5000 ms have passed since the
        // last one; the timestamp advances even when the buffer is full.
        if (eventType == 536870913 && System.currentTimeMillis() - this.lastSampleTime > 5000L)
        {
            this.lastSampleTime = System.currentTimeMillis();
            synchronized (this.samples)
            {
                // At 100 buffered samples, new positions are dropped entirely, including the
                // last-known coordinates.
                if (this.samples.size() < 100)
                {
                    final GeoCoordinate geoCoordinate = (GeoCoordinate) args[0];
                    this.lastLongitude = geoCoordinate.longitude;
                    this.lastLatitude = geoCoordinate.latitude;
                    this.samples.addElement(new long[]{System.currentTimeMillis(), gpsReading.getCurrentGpsData().elapsed, this.lastLongitude, this.lastLatitude});
                    // Exactly 50 triggers one extra run; performTask then sends, because it needs
                    // at least 50.
                    if (this.samples.size() == 50)
                    {
                        this.runOnce();
                    }
                }
            }
            if (this.sendRequested)
            {
                this.runOnce();
                this.sendRequested = false;
            }
        }
        else if (eventType == 536870916)
        {
            this.sendRequested = true;
        }
    }

    /**
     * Writes the first sample in full and the others as byte deltas;
     * -128 marks a value written in full that becomes the new base.
     */
    static final void writeSamples(final long[][] array, final DataOutput output) throws IOException
    {
        // First sample: the count as a short, the times as longs, the coordinates truncated to
        // ints.
        final long firstTime = array[0][0];
        final long firstGpsTime = array[0][1];
        final long firstLongitude = array[0][2];
        final long firstLatitude = array[0][3];
        output.writeShort(array.length);
        output.writeLong(firstTime);
        long baseTime = firstTime;
        output.writeLong(firstGpsTime);
        long baseGpsTime = firstGpsTime;
        output.writeInt((int) firstLongitude);
        long baseLongitude = firstLongitude;
        output.writeInt((int) firstLatitude);
        long baseLatitude = firstLatitude;
        for (int i = 1; i < array.length; ++i)
        {
            final long time = array[i][0];
            final long gpsTime = array[i][1];
            final long longitude = array[i][2];
            final long latitude = array[i][3];
            // The cast binds before the division, so the difference becomes an int and is then
            // split into 100 ms steps; e.g. 5300 ms gives 53, written as byte -74. Deltas 0..254
            // map to -127..127, keeping -128 free as the escape.
            final int timeDelta = (int) (time - baseTime) / 100;
            if (timeDelta < 255)
            {
                output.writeByte((byte)(timeDelta - 127));
            }
            else
            {
                // Escape: -128, then the full value, which becomes the new base; deltas are always
                // against the last full value, not the previous sample.
                output.writeByte(-128);
                output.writeLong(time);
                baseTime = time;
            }
            final int gpsTimeDelta = (int) (gpsTime - baseGpsTime) / 1000;
            if (gpsTimeDelta < 255)
            {
                output.writeByte((byte)(gpsTimeDelta - 127));
            }
            else
            {
                output.writeByte(-128);
                output.writeLong(gpsTime);
                baseGpsTime = gpsTime;
            }
            // Coordinates use signed deltas in steps of 100; e.g. a difference of 2500 writes 25,
            // while 13000 gives 130, beyond 127, so the full int is written and becomes the base.
            final int longitudeDelta = (int) (longitude - baseLongitude) / 100;
            if (Math.abs(longitudeDelta) <= 127)
            {
                output.writeByte((byte) longitudeDelta);
            }
            else
            {
                output.writeByte(-128);
                output.writeInt((int) longitude);
                baseLongitude = longitude;
            }
            final int latitudeDelta = (int) (latitude - baseLatitude) / 100;
            if (Math.abs(latitudeDelta) <= 127)
            {
                output.writeByte((byte) latitudeDelta);
            }
            else
            {
                output.writeByte(-128);
                output.writeInt((int) latitude);
                baseLatitude = latitude;
            }
        }
    }
}
