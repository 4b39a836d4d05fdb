package unnamed;

/**
 * Reports the position on the path
 */
public abstract class RouteCursor extends LocationSource
{
  private final TimeSource routeSegments;
  private final GraphEdge route;
  protected final Item2 routeSegment;
  protected final Cursor iterator;

  /**
   * The route is reset here, so every cursor starts from its first waypoint.
   */
  public RouteCursor(GraphEdge route, TimeSource routeSegments)
  {
    this.route = route;
    route.reset();
    this.routeSegments = routeSegments;
    this.routeSegment = new Item2();
    this.iterator = new Cursor();
  }

  protected void onReset(){}

  protected final void nextWaypoint()
  {
    route.advance( true );
  }
  
  protected final int getCount()
  {
    return route.size();
  }

  protected final boolean getDirection( int idx )
  {
    return route.isReverse( idx );
  }

  /**
   * Loads the segment into the shared routeSegment, replacing its previous contents.
   */
  protected final void bind( int segmentIdx )
  {
    routeSegments.fillSegment( route.getSegment( segmentIdx ), routeSegment );
  }
}
