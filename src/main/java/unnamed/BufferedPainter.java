/*
 * Runs map painting on a worker thread with two off-screen images. Public calls such as
 * renderRequest and resize only queue coded requests and wake the worker. performTask drains the
 * whole queue into the MapRenderer's state, then paints a frame and hands each finished image to
 * the OverlayRenderer listener. Drawing always targets frontBuffer, and a swap exchanges the two
 * images after the listener receives the finished one. width, height and currentRequest are
 * written only while the queue is drained, so every view change reaches the renderer through the
 * queue.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BufferedPainter extends Worker
{
  /**
   * Fixed-point forms of 3 and 50, compared with the request's y to choose whether a quick preview
   * pass runs before the full paint, and which mode it uses.
   */
  private static final long fastThreshold = FixedMath.toFixed( 3L );
  private static final long slowThreshold = FixedMath.toFixed( 50L );

  private final MapRenderer renderer;

  /**
   * Guarded by its own monitor. It holds IndexedArgs whose code selects the action in
   * processQueue.
   */
  private final Vector queue = new Vector();

  /** Buffer being drawn into */
  private Image frontBuffer;

  /** The other buffer */
  private Image backBuffer;

  /** Width of the buffers */
  protected int width;

  /** Height of the buffers */
  protected int height;
  /**
   * Latest view request. It is kept even when it cannot be applied yet, so a later resize can
   * apply it.
   */
  private Position currentRequest;
  /**
   * Total milliseconds spent in renderFrame, summed across frames.
   */
  private long renderTime;
  private OverlayRenderer listener;

  public BufferedPainter( ThreadPool signal, DataSource mapResource )
  {
    super( "Painter", signal );
    this.renderer = new MapRenderer( mapResource );
  }

  /**
   * Queues a render request for the given view.
   */
  public void renderRequest( Position request )
  {
    enqueue( new IndexedArgs( 2, new Object[] { request } ) );
  }

  /**
   * Resize the panel and refresh the data
   */
  public void resize( int width, int height )
  {
    enqueue( new IndexedArgs( 3, new Object[] {
        new Integer( width ), new Integer( height ) } ) );
  }

  public void requestRepaint()
  {
    // Code 6 makes the renderer reload its settings on the next drain.
    enqueue( new IndexedArgs( 6, null ) );
  }

  public void requestFlush()
  {
    // Code 5 has no matching case in processQueue, so it carries no action. Its only effect is a
    // non-empty queue, which makes the next pass render a frame if a surface exists.
    enqueue( new IndexedArgs( 5, null ) );
  }

  public void clearSelection()
  {
    // Code 1 sets the selected name, tile and number ids to -1.
    enqueue( new IndexedArgs( 1, null ) );
  }

  public void setNightMode( boolean v )
  {
    enqueue( new IndexedArgs( 7, new Object[] { new Boolean( v ) } ) );
  }

  protected boolean exceptionHandler( Throwable e )
  {
    return true;
  }

  /**
   * Always returns true. A frame is painted only when processQueue reports that it drained work
   * and a drawable surface exists.
   */
  public boolean performTask()
  {
    // display a request drawing
    if( processQueue() )
    {
      renderFrame();
    }
  
    return true;
  }

  /**
   * Returns true only when the queue held entries and there is a buffer, positive dimensions and a
   * request. If the queue was empty it returns false at once. If it drained entries but has
   * nothing to draw on, it tells the listener to clear and returns false.
   */
  private boolean processQueue()
  {
    boolean resized = false;

    synchronized( queue )
    {
      if( !queue.isEmpty() )
      {
        // Entries are applied in arrival order, so a later request of the same kind overrides an
        // earlier one within one drain.
        for( Enumeration elements = queue.elements(); elements.hasMoreElements(); )
        {
          IndexedArgs tx = (IndexedArgs)elements.nextElement();

          switch( tx.code )
          {
            case 1: // invalidate
              renderer.setSelectedNameId( -1 );
              renderer.setSelectedTile( -1 );
              renderer.setSelectedNumberId( -1 );
              break;

            case 2: // render request
              currentRequest = (Position)tx.args[0];
              applyRequest( width, height, currentRequest, renderer );
              break;

            case 3: // resize
              this.width = ( (Integer)tx.args[0] ).intValue();
              this.height = ( (Integer)tx.args[1] ).intValue();

              // instantiate new buffer of proper size
              resized = true;
              // Drops the old images before allocating new ones. The message box drawn next is
              // what the listener receives when the resized flag triggers a swap below.
              allocateBuffers( width, height );
              Graphics gr = frontBuffer == null ? null : frontBuffer.getGraphics();

              if( gr != null )
                GraphicsUtils.drawMessageBox( gr, 333, width, height );
              // Re-applies the stored request at the new size. This also covers a request that
              // arrived earlier while the size was still zero.
              applyRequest( width, height, currentRequest, renderer );
              break;

            case 6:
              renderer.reloadSettings();
              break;

            case 7:
              final boolean night = ( (Boolean)tx.args[0] ).booleanValue();
              renderer.setNightMode( night );
              break;
          }
        }

        queue.removeAllElements();
      }
      else
      {
        // queue is empty
        return false;
      }
    }

    if( frontBuffer == null || !hasSurface() )
    {
      notifyIdle();
    }
    else
    {
      // we have the surface
      if( resized )
        swapBuffers();

      return true;
    }

    return false;
  }

  private void renderFrame()
  {
    int route = -1;
    long renderTimer = System.currentTimeMillis();
    // For example, with browseMode set and y equal to toFixed(10), the preview pass runs in mode
    // 2. It would use mode 1 only in freeMode with y at least toFixed(50).
    final boolean drawRoute =
        currentRequest.browseMode &&
            currentRequest.y >= fastThreshold;

    try
    {
      if( drawRoute )
      {
        route = 1;
        final boolean routeOnly = currentRequest.freeMode &&
            currentRequest.browseMode &&
            currentRequest.y >= slowThreshold;
        final byte displayMode = routeOnly ?
            (byte)1 :
            (byte)2;

        renderer.paint( frontBuffer.getGraphics(), displayMode, width, height );
        // If new requests arrived during the preview, the full paint is skipped. The finally block
        // still swaps, so the preview is shown, and the next performTask handles the queue.
        synchronized( queue )
        {
          if( !queue.isEmpty() )
            return;
        }
        swapBuffers();
      }
      route = 2;
      renderer.paint( frontBuffer.getGraphics(), (byte)0, width, height );
    }
    finally
    {
      renderTime += System.currentTimeMillis() - renderTimer;
      
      // The message is drawn only after a full pass that painted nothing, when neither the
      // renderer nor the connection manager covers the request's start point.
      if( route == 2 && !renderer.hasPainted() && 
          !renderer.isCovered( currentRequest.start ) )
      {
        if( !AppController.getInstance().getConnectionManager().containsPoint(
            currentRequest.start ) )
        {
          GraphicsUtils.drawMessageBox( frontBuffer.getGraphics(), 507, width, height );
        }
      }
      
      swapBuffers();
    }
  }

  public boolean hasSurface()
  {
    return height > 0 && width > 0 && currentRequest != null;
  }

  /**
   * The listener receives the image that was just drawn, along with the transform and placed POIs.
   * Exchanging the references afterwards means the next paint goes into the other image, not the
   * one the listener holds.
   */
  private void swapBuffers()
  {
    if( listener != null )
    {
      listener.render(
          this.frontBuffer,
          renderer.getTransform(),
          renderer.getPlacedPois() );
    }

    // swap back/front buffers
    Image back = frontBuffer;
    frontBuffer = backBuffer;
    backBuffer = back;
  }

  private void notifyIdle()
  {
    if( listener != null )
    {
      listener.clear();
    }
  }

  /**
   * Initialize the image buffers to the given size
   */
  private void allocateBuffers( int width, int height )
  {
    backBuffer = null;
    frontBuffer = null;

    // try to lower the max memory footprint
    System.gc();

    // If the second allocation fails, both references point to the back image, which leaves a
    // single buffer. If the first allocation fails, both become null, and processQueue then takes
    // the idle path.
    try
    {
      backBuffer = Image.createImage( width, height );
      frontBuffer = Image.createImage( width, height );
    }
    catch( OutOfMemoryError oom )
    {
      frontBuffer = backBuffer;
    }
  }

  private final void enqueue( final IndexedArgs tx )
  {
    // runOnce is called while the lock is held, so the wake-up follows an element that is already
    // visible to processQueue.
    synchronized( queue )
    {
      queue.addElement( tx );
      runOnce();
    }
  }

  /**
   * Setup the area so that it's ready for rendering
   */
  private final void applyRequest( int width, int height, Position r,
                                   MapRenderer renderer )
  {
    // Skips a missing request, zero dimensions or a zero y. The request stays stored in
    // currentRequest, so it can be applied later.
    if( r == null || width == 0 || height == 0 ||
        r.y == 0 )
      return;

    renderer.setScreenSize( width, height );
    renderer.setView(
        r.start, r.y, r.x, r.getLength(), r.threeD );
    renderer.setSelectedNameId( r.speedIndex );
    renderer.setSelectedTile( r.zoomIndex );
    renderer.setSelectedNumberId( r.angleIndex );
  }

  public void setListener( OverlayRenderer movingMapScreen )
  {
    this.listener = movingMapScreen;

  }
}
