/*
 * Callback interface through which a route producer reports lifecycle changes and route geometry,
 * as segment batches, single segments and route endpoints.
 */
package unnamed;

public interface RouteListener {
    void stop();
    
    void reset();
    
    void start();
    
    void dispatch(SegmentRef[] segments, long[] wayIds, long step, long timestamp, boolean n, boolean roundtrip, boolean tunnel);
    
    void onSegment(long latitude, long longitude, SegmentRef segment);
    
    void onRoute(GeoCoordinate start, GeoCoordinate end, long wayId, long nodeId, long segmentNo);
}
