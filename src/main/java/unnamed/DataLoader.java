/*
 * Loads route data as a cancellable task: it reads the cursor resource into a RouteCursor2, builds
 * a RouteParser from a copy of it, then parses the XOR-wrapped base resource through a progress
 * stream that reports to this task, passing results to the listener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class DataLoader extends Task
{
	private String basename;
	private RouteParser parser;
	private String cursor;
	private ActionListener listener;

	public boolean isAvailable() throws AppException2
	{
		try
		{
			RouteCursor2 src = new RouteCursor2();
			DataInputStream inp = new DataInputStream(ResourceLoader.openResource(cursor));
			// The cursor stream is closed whether or not readFrom throws.
			try
			{
				src.readFrom(inp);
			}
			finally
			{
				StreamUtil.closeInputQuietly(inp);
			}
			parser = new RouteParser(new RouteCursor2(src));

			// placeholder key
			byte[] dt = new byte[32];
			
			BaseInputStream xor = new BaseInputStream(new XorInputStream(ResourceLoader.openResource(basename), dt));

			ProgressInputStream pins = new ProgressInputStream(xor, this);
			try
			{
				parser.parse(pins, listener);
			}
			catch (AppException4 rof)
			{
				throw AppException2.fatal(245);
			}
			catch (CodecException cde)
			{
				throw new AppException2(201);
			}
			catch (IOException ioe)
			{
				// An IOException raised once stopped is set is swallowed, so the method returns
				// false instead of failing.
				if (!stopped)
				{
					throw ioe;
				}
			}
			finally
			{
				StreamUtil.closeInputQuietly(pins);
			}
		}
		catch (IOException ioe)
		{
			// Any other IOException, including one rethrown above, becomes an AppException2
			// carrying its message.
			throw new AppException2(ioe.getMessage());
		}

		return !stopped;
	}

	public synchronized void cancel()
	{
		// Copies parser to a local so the null check and cancel use one reference; parser stays
		// null until isAvailable builds it.
		RouteParser par = this.parser;
		if (par != null)
		{
			par.cancel();
		}

		super.cancel();
	}
}
