/*
 * Requests the current trip from the server and stores it. handleRequest writes the rating version
 * as the request payload and exchanges it with code 122. On reply 123 it reads an optional trip
 * into the profile store; any other reply goes to ErrorHandler.readError. handleRequest returns
 * true whenever it completes without throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TripStartCommand extends AsyncOperation {
    protected boolean doRun() throws IOException, AppException2, ConfigException {
        return handleRequest(session);
    }

    public static boolean handleRequest(ServerSession session)
            throws IOException, AppException2, ConfigException {

        ServiceHub sm = AppController.getInstance().getProfileStore();

        // send request
        DataOutputStream out = session.beginWrite();
        // Written to the stream from beginWrite before exchange is called.
        writeTripId(sm, out);

        boolean status = true;
        byte answer = session.exchange((byte) 122);

        switch (answer) {
            case 123:
                readTrip(session.getInput(), sm);
                break;
            default:
                ErrorHandler.readError(session, answer);
        }

        return status;
    }

    protected static void writeTripId(ServiceHub sm, DataOutputStream out) throws IOException {
        int tripId = sm.getRating().version;
        out.writeInt(tripId);
    }

    protected static void readTrip(DataInputStream in, ServiceHub sm) throws IOException, AppException2 {
        try {
            boolean hasTrip = in.readBoolean();

            if (hasTrip) {
                sm.loadTrip(in);
                // Stores the load time only when a trip was present.
                sm.getSettings().putLong("trip.date", System.currentTimeMillis());
            }
        } catch (WrappedIOException e) {
            // A WrappedIOException is passed to ErrorHandler.throwWithCode with code 117.
            ErrorHandler.throwWithCode(e, 117);
        }
    }
}
