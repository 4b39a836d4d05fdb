/*
 * Caps how many ConnectionTask threads run at once and lets a caller wait, with a timeout, for one
 * of them to yield a stream. connect waits on the threads vector for a free slot, registers and
 * starts a task, then polls it until the task ends, the deadline passes or the volatile cancelled
 * flag is seen. Each time connect acts on that flag it clears it and returns null.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class ConnectionPool
{

    public ConnectionPool()
    {
        this(3);
    }

    public ConnectionPool(int maxThreads)
    {
        cancelled = false;
        if(maxThreads < 1)
        {
            throw new IllegalArgumentException();
        } else
        {
            this.maxThreads = maxThreads;
            threads = new Vector(maxThreads);
            lock = new ThreadPool("connectors");
            return;
        }
    }

    public StreamTask connect(String url, int timeout)
        throws IOException
    {
        // Zero or a negative timeout becomes Integer.MAX_VALUE ms, about 24.8 days.
        if(timeout <= 0)
            timeout = 0x7fffffff;
        ConnectionTask task;
        synchronized(threads)
        {
            try
            {
                do
                {
                    if(threads.size() < maxThreads)
                        break;
                    if(cancelled)
                    {
                        cancelled = false;
                        return null;
                    }
                    // The timed wait rechecks the slot count and the cancel flag every 2 s, even
                    // without a notify.
                    threads.wait(2000L);
                } while(true);
            }
            catch(InterruptedException e)
            {
                throw new IOException(e.getMessage());
            }
            task = new ConnectionTask(this, url);
            threads.addElement(task);
            task.start();
        }
        // Example: a timeout of 5000 puts the deadline 5 s ahead, so about ten 500 ms polls run
        // before the timeout is thrown.
        long deadline = System.currentTimeMillis() + (long)timeout;
        try
        {
            do
            {
                if(cancelled)
                {
                    task.cancel();
                    cancelled = false;
                    return null;
                }
                Thread.sleep(500L);
                if(!task.isAlive())
                {
                    StreamTask result = task.getStreamWrapper();
                    // A finished task with no stream rethrows its failure; if that call returns
                    // normally, null is returned.
                    if(result == null)
                        task.rethrowFailure();
                    return result;
                }
            } while(System.currentTimeMillis() <= deadline);
            task.cancel();
        }
        catch(InterruptedException e)
        {
            throw new IOException(e.getMessage());
        }
        throw new IOException("Timeout");
    }

    static ThreadPool getLock(ConnectionPool pool)
    {
        return pool.lock;
    }

    static Vector getThreads(ConnectionPool pool)
    {
        return pool.threads;
    }

    private final int maxThreads;
    private final Vector threads;
    private final ThreadPool lock;
    private volatile boolean cancelled;
}
