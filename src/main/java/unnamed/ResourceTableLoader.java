/*
 * Sends request code 13 through the session. Reply 14 carries three arrays (keys, values, then
 * flags), read in that order. Any other reply goes to ErrorHandler, and the getters stay null
 * until a run succeeds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceTableLoader extends AsyncOperation
{

	private String values[];
	private int flags[];
	private String keys[];

	protected boolean doRun()
		throws IOException, AppException2, ConfigException
	{
		try {
			byte status = session.exchange((byte)13);
			switch(status) {
			case 14:
				DataInputStream stream = null;
				try {
					stream = session.getInput();
					keys = StreamUtil.readStringArray(stream);
					values = StreamUtil.readStringArray(stream);
					flags = StreamUtil.readIntArray(stream);
					return true;
				}
				finally {
					StreamUtil.closeInputQuietly(stream);
				}

			default:
				ErrorHandler.readError(session, status);
				return false;
			}
		}
		catch(WrappedIOException ex) {
			// throwFailure converts the wrapped exception; if it returns, doRun reports false.
			ErrorHandler.throwFailure(ex);
		}
		return false;
	}

	public String[] getValues() {
		return values;
	}

	public int[] getFlags() {
		return flags;
	}

	public String[] getKeys() {
		return keys;
	}
}
