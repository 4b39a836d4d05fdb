/*
 * Keeps three newest-first groups of GameState networks, capped at 3, 3 and 2 entries. Each group
 * index ties a span value (5, 15, 30, stored times 1000 in SizeInfo) to a fixed-point duration (2,
 * 10, 20). insertRoute picks a group from a SizeInfo height, duration lookups pick one from a
 * duration, and durationFor maps a network's size score to a duration.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class SpanBuckets
{
    private final Vector[]      buckets             = new Vector[3];
    private static final long   threshold           = FixedMath.toFixed(50L);
    private static final int[]  bucketCapacities    = new int[] { 3, 3, 2 };
    private static final long[] bucketDurations     = new long[]
    {
        FixedMath.toFixed(2L), FixedMath.toFixed(10L), FixedMath.toFixed(20L)
    };

    private static final int[] bucketMinutes = new int[] { 5, 15, 30 };
    
    SpanBuckets()
    {
        for (int i = 0; i < buckets.length; i++)
        {
            buckets[i] = new Vector();
        }
    }

    public Vector findBucketFor(GeoCoordinate point)
    {
        for (int i = 0; i < 3; i++)
        {
            if (containsMatch(bucket(i), point))
            {
                return bucket(i);
            }
        }

        // A fresh empty vector, not one of the stored groups, when nothing matches.
        return new Vector();
    }

    void clearBuckets()
    {
        for (int i = 0; i < buckets.length; i++)
        {
            // setSize(0) empties each group but keeps the same Vector objects.
            buckets[i].setSize(0);
        }
    }

    static GameState findMatch(GeoCoordinate location, Vector group)
    {
        Enumeration e = group.elements();

        while (e.hasMoreElements())
        {
            GameState   network  = (GameState) e.nextElement();

            if (network.getNetworkInfo().containsPoint(location))
            {
                return network;
            }

            // The first network that contains the point or has its origin closer than the constant
            // wins, in group order.
            if (GeoMath.distanceBetween(network.getOrigin(), location) < 0x0CCCCL)
            {
                return network;
            }
        }

        return null;
    }

    static boolean isWithinRange(GeoCoordinate host, GeoCoordinate nearest,
                                 long dimA, long dimB)
    {
        BoundingBox     bbox    = new BoundingBox();
        // Half the fixed-point product of the two dimensions becomes the margin around nearest.
        long            dist    = FixedMath.multiply(dimA, dimB) / 2L;

        bbox.expandBy(nearest, dist);

        return bbox.containsPoint(host);
    }

    Vector bucketForDuration(long dur)
    {
        return bucket(durationIndex(dur));
    }

    private Vector bucket(int idx)
    {
        return buckets[idx];
    }

    public boolean containsMatch(Vector group, GeoCoordinate location)
    {
        return null != findMatch(location, group);
    }

    void insertRoute(GameState network, SizeInfo gbi)
    {
        int     idx = indexOf(gbi);
        Vector  grp = bucket(idx);

        // Newest goes first and entries beyond capacity are dropped from the tail. Example: group
        // 2 holding [A, B] plus C becomes [C, A].
        grp.insertElementAt(network, 0);

        if (grp.size() > bucketCapacities[idx])
        {
            grp.setSize(bucketCapacities[idx]);
        }
    }

    private long computeScore(GameState network)
    {
        long span = network.getNetworkInfo().getHeightMeters()
            + network.getNetworkInfo().getWidthMeters();
        
        return FixedMath.multiply(span, 0x80000L) / 2L;
    }

    private int bucketIndexFor(GameState network)
    {
        long score = computeScore(network);
        
        for (int i = 0; i < 3; i++)
        {
            if (score <= FixedMath.toFixed(bucketMinutes[i]))
            {
                return i;
            }
        }

        return 2;
    }

    private int indexOf(SizeInfo gbi)
    {
        for (int i = 0; i < bucketMinutes.length; i++)
        {
            // Integer division: heights 15000 to 15999 give 15 and index 1; a value matching no
            // entry, such as 7000, falls to the last group.
            if (gbi.getHeight() / 1000 == bucketMinutes[i])
            {
                return i;
            }
        }
        
        return bucketMinutes.length - 1;
    }

    long durationFor(GameState network)
    {
        return bucketDurations[bucketIndexFor(network)];
    }

    Vector collectAll()
    {
        Vector  result  = new Vector();

        for (int i = 0; i < buckets.length; i++)
        {
            ArraySorter.appendAll(result, buckets[i]);
        }

        return result;
    }

    static boolean exceedsThreshold(long span)
    {
        return span >= threshold;
    }

    private static int durationIndex(long dur)
    {
        for (int i = 0; i < 3; i++)
        {
            // Picks the first group whose duration is at least dur; longer durations go to group
            // 2. Example: fixed 5 gives group 1.
            if (dur <= bucketDurations[i])
            {
                return i;
            }
        }

        return 2;
    }

    public static SizeInfo spanFor(long dur)
    {
        int idx = durationIndex(dur);
        // Builds a square whose side is the group's span value times 1000, so indexOf on the
        // result returns the same group.
        int ms  = bucketMinutes[idx] * 1000;
        
        return new SizeInfo(ms, ms);
    }
}
