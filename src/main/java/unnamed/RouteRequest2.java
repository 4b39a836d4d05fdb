/*
 * Sends one route-related request over the session and streams the reply into the trip store's
 * other map file while RouteParser parses it. The first constructor prepares an add-place request
 * and also stores the waypoints in the hint store. The second writes a route request body built
 * from trip settings, optional coordinates and map info. Request code and expected reply are
 * paired: 51/52, 127/-127 or -126/-125.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RouteRequest2 extends AsyncOperation
{
  private final ItemList source;
  private final GeoCoordinate tripInfo;
  private final RouteParser uploader;
  private final int tripType;
  private final boolean newTrip;
  private final ActionListener routeReader;

  public RouteRequest2(RouteCursor2 source)
  {
    this.source = source;
    this.newTrip = true;

    final WaypointStore store = AppController.getInstance().getProfileStore().getHintStore();
    store.setWaypoints( new RouteCursor2( source ) );


    this.tripInfo = null;
    this.tripType = 0;
    this.uploader = new RouteParser( new RouteCursor2( source ) );
    this.routeReader = null;
  }

  public RouteRequest2( RouteCursor2 source,
      GeoCoordinate tripInfo,
      int tripType,
      ActionListener routeReader )
  {
    this.newTrip = false;
    // drainAhead's result becomes the saved item list, while the parser still reads from the
    // cursor itself.
    this.source = new ItemList( source.drainAhead() );
    this.tripInfo = tripInfo;
    this.tripType = tripType;
    this.uploader = new RouteParser( source );
    this.routeReader = routeReader;
  }

  protected boolean doRun() throws IOException, AppException2, ConfigException
  {
    reportMessageCode( 628 );

    int answer;
    final AppController context = AppController.getInstance();

    try
    {
      // The add-place path writes no body, so only code 51 is sent.
      DataOutputStream command = session.beginWrite();
      final ServiceHub prefs = context.getProfileStore();

      if( !newTrip )
      {
        // route request
        command.writeInt( (int)prefs.getSettings().getLong( "user.trip_type", 0 ) );
        command.writeShort( 3 );
        source.save( command );
        command.writeBoolean( tripInfo != null );
        if( tripInfo != null )
        {
          command.writeLong( tripInfo.longitude );
          command.writeLong( tripInfo.latitude );
        }
        // The trip type is written only when positive. A zero type instead sends the hint store
        // timestamp and uses code 127.
        if( tripType > 0 )
          command.writeInt( tripType );
        MapLoader.writeMapInfo( command );
        if( tripType == 0 )
        {
          command.writeUTF( prefs.getHintStore().getTimestamp() );
          answer = 127;
        }
        else
        {
          answer = -126;
        }
        StreamUtil.writeBoolean( command, false );
      }
      else
      {
        // add place request
        answer = 51;
      }

      final byte reply = session.exchange( (byte)answer );
      final StringBuffer sb = new StringBuffer();

      if( newTrip )
      {
        sb.append( StringTable.getString( 546 ).trim() );
      }
      else
      {
        sb.append( StringTable.getString( 547 ).trim() )
            .append( '\n' ).append( StringTable.getString( 508 ) );
      }

      // set current status
      setTitle( sb.toString() );

      // For example, a route request with tripType 3 sends -126 and expects -125. With tripType 0
      // it sends 127 and expects -127.
      int expectedAnswer = -127;

      if( newTrip )
      {
        expectedAnswer = 52;
      }
      else if( tripType != 0 )
      {
        expectedAnswer = -125;
      }

      if( reply == expectedAnswer )
      {
        final MapFileSelector trips = prefs.getTripStore();
        final AbstractFileStore services = context.getServices();
        final String recordName = trips.getOtherMapName();
        DataInputStream input = session.getInput();
        System.gc();

        try
        {
          String siteId = prefs.getSession().getSecondValue();
          MapOutputStream output = new MapOutputStream(services.openOutput( recordName ), siteId);

          // Every byte the parser consumes is also written to the map file through the tee.
          // Clearing input afterwards makes the later close calls act only if a failure happened
          // before the hand-off.
          ProgressInputStream tiles = new ProgressInputStream( new TeeInputStream( input, output ), this );
          input = null;

          try
          {
            uploader.parse( tiles, routeReader );
          }
          finally
          {
            StreamUtil.closeInputQuietly( tiles );
          }

          // On cancellation the record is passed to services.isWritable and false is returned,
          // without saving hints or switching maps.
          if( stopped )
          {
            services.isWritable( recordName );
            return false;
          }

          // flush wpt, set current map
          prefs.getHintStore().save();
          trips.switchMap( 0 );

          return true;
        }
        catch( AppException4 fme )
        {
          services.isWritable( recordName );
          throw AppException2.fatal( 245 );
        }
        catch( CodecException uve )
        {
          throw new AppException2( 201 );
        }
        catch( WrappedIOException e )
        {
          // will be handled later
          throw e;
        }
        catch( IOException e )
        {
          StreamUtil.closeInputQuietly( input );
          services.isWritable( recordName );

          // if cancelled then don't care
          if( !stopped )
            throw e;
        }
        finally
        {
          StreamUtil.closeInputQuietly( input );
        }
      }
      else
      {
        ErrorHandler.readError( session, reply );
      }
    }
    catch( WrappedIOException e )
    {
      ErrorHandler.throwWithCode( e, 107 );
    }

    return false;
  }

  /**
   * Cancels the parser first so a blocked parse can stop, then cancels the base operation.
   */
  public synchronized void cancel()
  {
    uploader.cancel();
    super.cancel();
  }
}
