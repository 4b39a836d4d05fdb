/*
 * Opens class-path resources relative to ResourceLoader, throwing an IOException named after the
 * path instead of returning null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader
{

	private static final Class resourceClass = ResourceLoader.class;

	public static synchronized InputStream openResource(String s)
		throws IOException
	{
		InputStream inputstream = resourceClass.getResourceAsStream(s);
		if (inputstream == null)
			throw new IOException(s);
		else
			return inputstream;
	}

}
