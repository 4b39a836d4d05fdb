package unnamed;

/**
 * Marks an item that a map-data index hands to a ProgressCallback: a road segment header or a
 * POI record. It has no methods; receivers test the concrete type.
 */
public interface Header {
}
