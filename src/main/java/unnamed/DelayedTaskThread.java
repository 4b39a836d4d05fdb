/*
 * Background thread that calls onTick on each registered Ticker whose own delay has passed.
 * schedule and unschedule change a shared Vector, and run copies it to an array each pass so
 * callbacks run without holding its monitor. The thread sleeps for a fixed period, blocks while
 * the queue is empty, and stops once shutdown clears running and wakes it.
 */
package unnamed;

import java.util.Vector;

public class DelayedTaskThread extends Thread
{
    private volatile boolean running = true;
    private final long delayMillis;
    private final Vector queue = new Vector();

    public DelayedTaskThread(final long delayMillis)
    {
        this.delayMillis = delayMillis;
    }

    public void schedule(final Ticker ticker)
    {
        this.enqueue(new TimedEntry(ticker, true));
    }

    private void enqueue(final TimedEntry timedEntry)
    {
        synchronized (this.queue)
        {
            // Duplicates, as judged by TimedEntry equality, are ignored; notify wakes run if it is
            // waiting on an empty queue.
            if (!this.queue.contains(timedEntry))
            {
                this.queue.addElement(timedEntry);
                this.queue.notify();
            }
        }
    }

    public void unschedule(final Ticker ticker)
    {
        final TimedEntry timedEntry = new TimedEntry(ticker);
        this.queue.removeElement(timedEntry);
    }

    public void shutdown()
    {
        // Clearing the flag before notify lets the wait loop return at once; join then blocks
        // until run has exited.
        this.running = false;
        synchronized (this.queue)
        {
            this.queue.notify();
        }
        try
        {
            this.join();
        }
        catch (InterruptedException ex)
        {
        }
    }

    public boolean isScheduled(final Ticker ticker)
    {
        final TimedEntry timedEntry = new TimedEntry(ticker);
        return this.queue.contains(timedEntry);
    }

    private boolean isDue(final TimedEntry timedEntry, final long now)
    {
        final Ticker ticker = timedEntry.getItem();
        // Strictly greater: with delay 1000 and timestamp 5000 the entry is due at 6001, not at
        // 6000.
        return now - timedEntry.getTimestamp() > ticker.getDelay();
    }

    public void run()
    {
        long sleepMillis = this.delayMillis;
        while (this.running)
        {
            if (sleepMillis > 0L)
            {
                try
                {
                    Thread.sleep(sleepMillis);
                }
                catch (InterruptedException ex)
                {
                }
            }
            TimedEntry[] array;
            synchronized (this.queue)
            {
                while (this.running && this.queue.isEmpty())
                {
                    try
                    {
                        // The wait times out after two minutes, so the running flag is rechecked
                        // even without a notify.
                        this.queue.wait(120000L);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if (!this.running)
                    {
                        return;
                    }
                }
                array = new TimedEntry[this.queue.size()];
                this.queue.copyInto(array);
            }
            final long now = System.currentTimeMillis();
            for (int i = 0; i < array.length; ++i)
            {
                final TimedEntry timedEntry = array[i];
                if (this.isDue(timedEntry, now))
                {
                    // A throwing callback is swallowed and its timestamp is left unchanged, so it
                    // stays due on the next pass.
                    try
                    {
                        timedEntry.getItem().onTick();
                        timedEntry.setTimestamp(now);
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }
            // Subtracts the time spent ticking: period 1000 and 300 ms of work gives 700; a zero
            // or negative result skips the sleep.
            sleepMillis = this.delayMillis - (System.currentTimeMillis() - now);
        }
    }

    public String toString()
    {
        return super.toString();
    }
}
