/*
 * Abstract record with a name that is written and read as one UTF string. Subclasses supply the
 * reader and reset behaviour.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;

public abstract class NamedEntry
	implements StreamReader
{

	private String name;

	public NamedEntry(String s)
	{
		name = s;
	}

	public String getName()
	{
		return name;
	}

	public void write(DataOutputStream dataoutputstream)
		throws IOException
	{
		dataoutputstream.writeUTF(name);
	}

	public void readFrom(DataInputStream datainputstream)
		throws IOException
	{
		// The inverse of write: it replaces the name with the next UTF string in the stream.
		name = datainputstream.readUTF();
	}

	public abstract Reader openReader();

	public abstract void reset();
}
