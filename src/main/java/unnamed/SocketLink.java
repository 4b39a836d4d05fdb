package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import lombok.SneakyThrows;

/**
 * Socket-based connection
 *
 * Frame layout: a header byte 1010xyzz, a type byte, the body length and the
 * body. zz gives the size of the length field (0 = 8 bits, 1 = 16 bits,
 * 2 = 32 bits, 3 = empty body); y set means the body is compressed.
 */
public class SocketLink extends StreamTask
{
  private DataInputStream dataIn;

  private final Connection connection;

  /** Raw input stream */
  private final InputStream rawInput;

  /** Raw output stream */
  private final OutputStream rawOutput;

  /** Input stream for body */
  private InputStream input;

  /**
   * Instantiate this class given the connection
   * 
   * @param connection the connection resource
   */
  @SneakyThrows
  public SocketLink(SocketConnection connection)
  {
    // enable keepalives
    connection.setSocketOption( SocketConnection.KEEPALIVE, 1 );

    // linger for up to 5 seconds on close
    connection.setSocketOption( SocketConnection.LINGER, 5 );

    // create handshake primitive
    final Handshake handshake = Handshake.create();
    InputStream inp;
    OutputStream out;

    // On a failed open or handshake the connection is closed before rethrowing, so no socket is
    // left open.
    try
    {
      // open streams
      inp = ((InputConnection)connection).openInputStream();
      out = ((OutputConnection)connection).openOutputStream();

      handshake.handshake( inp, out );
    }
    catch( IOException e )
    {
      connection.close();
      throw e;
    }

    this.connection = connection;
    this.rawInput = new TrackingInputStream( this, handshake.wrapInput( inp ) );
    this.rawOutput = new CountingOutputStream( this, handshake.wrapOutput( out ) );
  }

  /**
   * Get the data input stream of the current reply
   * 
   * @return the DataInputStream
   */
  final DataInputStream openStream()
  {
    return dataIn;
  }

  private void writeFrame( final byte type, final byte[] body ) throws IOException
  {
    // The length decides the header: 0xA3 has no length field, and 0xA0, 0xA1 and 0xA2 take 8, 16
    // and 32 bits; for example 300 bytes gives 0xA1 and a 2-byte length.
    final int length = body.length;
    if( length == 0 )
    {
      rawOutput.write( 0xA3 );
      rawOutput.write( type );
    }
    else if( length <= 0xFF )
    {
      rawOutput.write( 0xA0 );
      rawOutput.write( type );
      // write the length
      rawOutput.write( length );
    }
    else if( length <= 0xFFFF )
    {
      rawOutput.write( 0xA1 );
      rawOutput.write( type );
      // write the length
      StreamUtil.writeShort( rawOutput, (short)length );
    }
    else
    {
      rawOutput.write( 0xA2 );
      rawOutput.write( type );
      // write the length
      StreamUtil.writeInt( rawOutput, length );
    }

    if( length > 0 )
    {
      rawOutput.write( body );
    }

    // flush everything
    rawOutput.flush();
  }

  /**
   * Read the frame header from the stream and open the body stream.
   * 
   * @return the command code or reply code to a command
   * @throws IOException when an I/O error occurs
   */
  private byte readHeader() throws IOException
  {
    // get packet start code
    final byte code = StreamUtil.readByte( rawInput );

    // The top four bits must be 1010.
    if( (code & 0xF0) != 0xA0 )
      throw new IOException( "Magic bits not present in the header: " + code );

    // get command code
    byte done = StreamUtil.readByte( rawInput );

    final int length;
    switch( code & 0x03 )
    {
      case 0:
        length = StreamUtil.readByte( rawInput ) & 0xFF;
        break;

      case 1:
        // read short
        length = StreamUtil.readShort( rawInput ) & 0xFFFF;
        break;

      case 2:
        length = StreamUtil.readInt( rawInput );
        break;

      case 3:
        length = 0;
        break;

      default:
        length = -1;
        break;
    }

    final boolean deflate = (code & 0x04) != 0;

    // open nested streams
    this.input = new LimitedInputStream2( this, length, rawInput );

    // pick used input stream
    final InputStream fileIs = (deflate) ? (InputStream)new DecompressingInputStream( input ) : input;

    // create data input stream
    this.dataIn = new DataInputStream( fileIs );

    return done;
  }

  /**
   * Send a frame and read the header of the reply
   * 
   * @param code - the frame type
   * @param body - the frame body
   * @return the reply code
   * @throws IOException when I/O fails
   */
  final byte readByte( byte code, byte[] body )
      throws IOException
  {
    // send the request
    writeFrame( code, body );

    // get the response code
    return readHeader();
  }

  /**
   * Closes the previous reply body before the next exchange.
   */
  final void write() throws IOException
  {
    if( input != null )
    {
      input.close();
      input = null;
    }
  }

  /**
   * Signal the end of the session and wait for the reply byte.
   */
  protected final void run() throws IOException
  {
    // signal closing of the connection
    rawOutput.write( 0xAB );
    rawOutput.flush();
    StreamUtil.readByte( rawInput );
  }

  protected final void onSuccess() throws IOException
  {
    // close input stream
    StreamUtil.closeInputQuietly( rawInput );

    // close output stream
    StreamUtil.closeOutputQuietly( rawOutput );

    // close connection
    connection.close();
  }

}
