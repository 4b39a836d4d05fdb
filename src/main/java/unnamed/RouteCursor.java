/*
 * Base for position reporters that walk a RouteIndex. The constructor resets the route. Subclasses
 * read segment count and direction by index, and bind loads one segment into the shared
 * routeSegment, overwriting the previous one.
 */
package unnamed;

/**
 * Reports the position on the path
 */
public abstract class RouteCursor extends LocationSource
{
  private final ItemLoader routeSegments;
  private final RouteIndex route;
  protected final ParsedHeader routeSegment;
  protected final Cursor iterator;

  public RouteCursor(RouteIndex route, ItemLoader routeSegments)
  {
    this.route = route;
    route.reset();
    this.routeSegments = routeSegments;
    this.routeSegment = new ParsedHeader();
    this.iterator = new Cursor();
  }

  protected void onReset(){}

  protected final void nextWaypoint()
  {
    route.advance( true );
  }
  
  protected final int getCount()
  {
    return route.getCodeCount();
  }

  protected final boolean getDirection( int idx )
  {
    return route.isFlagged( idx );
  }

  protected final void bind( int segmentIdx )
  {
    routeSegments.loadItem( route.getCode( segmentIdx ), routeSegment );
  }
}
