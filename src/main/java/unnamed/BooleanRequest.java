/*
 * Sends a named request over the inherited session and reports whether the server accepted it. The
 * factory chosen decides which exchange doRun performs. The forTrue path also reads a boolean from
 * the reply into result, which getResult exposes afterwards.
 */
package unnamed;

import java.io.IOException;

public final class BooleanRequest extends AsyncOperation
{

    private final String name;
    private final boolean expectTrue;
    private boolean result;

    private BooleanRequest(String name, boolean expectTrue) {
        this.name = name;
        this.expectTrue = expectTrue;
    }

    /**
     * Creates a request whose doRun uses the exchange that also reads a boolean reply.
     */
    public static BooleanRequest forTrue(String name) {
        return new BooleanRequest(name, true);
    }

    public static BooleanRequest forFalse(String name) {
        return new BooleanRequest(name, false);
    }

    protected boolean doRun()
            throws IOException, AppException2, ConfigException
    {
        // expectTrue is fixed at construction, so every run of one instance uses the same
        // exchange.
        if(expectTrue)
            return sendWithFlag();
        else
            return sendPlain();
    }

    private boolean sendPlain()
            throws IOException, AppException2, ConfigException
    {
        session.beginWrite().writeUTF(name);
        // The name is written first and then exchanged with one request byte. Any reply byte other
        // than the success value is handed to ErrorHandler, and the method returns false.
        byte response = session.exchange((byte)37);
        if(response == 38)
            return true;
        ErrorHandler.readError(session, response);
        return false;
    }

    private boolean sendWithFlag()
            throws IOException, AppException2, ConfigException
    {
        session.beginWrite().writeUTF(name);
        byte response = session.exchange((byte)-123);
        if(response == -122) {
            // result is only set on this success path. If the request fails, or the instance came
            // from forFalse, getResult keeps returning false.
            result = session.getInput().readBoolean();
            return true;
        }
        ErrorHandler.readError(session, response);
        return false;
    }

    public boolean getResult() {
        return result;
    }
}
