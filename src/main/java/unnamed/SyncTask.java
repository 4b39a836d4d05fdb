/*
 * Synchronizes points with the server in one session. It first uploads locally changed points if
 * the auto-send preference allows it, then writes an acknowledgement body and exchanges code 79. A
 * reply of 80 leads to merging the server's points into local storage. Any other reply is passed
 * to ErrorHandler.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SyncTask extends AsyncOperation
{
  protected boolean doRun() throws IOException, AppException2, ConfigException
  {
    try
    {
      final AppController ctxt = AppController.getInstance();

      final ServiceHub prefs = ctxt.getProfileStore();
      autoSendPoints( prefs, session );
      sendAck( prefs );

      // wait for answer
      final byte answer = session.exchange( (byte)79 );

      if( answer == 80 )
      {
        applyRemote( prefs );
        return true;
      }
      else
      {
        ErrorHandler.readError( session, answer );
      }
    }
    catch( WrappedIOException e )
    {
      ErrorHandler.throwWithCode( e, 441 );
    }

    return false;
  }

  protected void applyRemote( final ServiceHub settings ) throws IOException
  {
    final DataInputStream in = session.getInput();
    StatefulList server = new StatefulList( in );

    // get items from the server
    Record[] serverList = server.activeItems();

    // drop the server items that are already stored locally
    PointsSettings pointStore = settings.getTimeStore();
    // Server items that match any local point are removed, either by the point's index in the
    // store or by its own hashCode.
    GpsCoordinate[] hints = pointStore.getPoints( true );

    for( int i = 0; i < hints.length; i++ )
    {
      Record localHint = hints[i];

      for( int j = 0; j < serverList.length; j++ )
      {
        if( serverList[j].hashCode() == pointStore.indexOf( localHint ) ||
            serverList[j].hashCode() == localHint.hashCode() )
        {
          // its a match
          // remove the item from the server list
          server.remove( serverList[j] );
        }
      }
    }

    // add the remaining server items to the local points storage
    Record[] newHints = server.activeItems();

    for( int i = 0; i < newHints.length; i++ )
    {
      // Remaining items are stored with the state and hash the server list kept for them.
      pointStore.insertPoint(
          (GpsCoordinate)newHints[i],
          server.getState( newHints[i] ),
          server.getHash( newHints[i] ) );
    }

    pointStore.save();
  }

  protected void sendAck( ServiceHub settings ) throws IOException
  {
    // acknowledge receipt
    DataOutputStream out = session.beginWrite();
    out.writeShort( 3 );
  }

  public static void autoSendPoints(
      ServiceHub config, ServerSession session )
      throws IOException, ConfigException
  {
    final boolean sendPoints = config.getSettings().getBoolean( "user.auto_sending_points", true );

    if( sendPoints )
    {
      final PointsSettings points = config.getTimeStore();

      // Only when writeIfDirty reports a write does it exchange 77. A reply of 78 marks the points
      // as synced, and any other reply leaves them unsynced.
      if( points.writeIfDirty( session.beginWrite() ) )
        // signal that we are sending points to the server
        if( (78) == session.exchange( (byte)77 ) )
          points.syncPoints();
    }
  }

}
