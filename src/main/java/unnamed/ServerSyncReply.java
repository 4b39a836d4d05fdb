package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the server for the cities that match a destination address, seen from a start position.
 * Request 100 carries the destination and then the start, both as version 3 records. Reply 101
 * holds an int count, that many version 3 records, then an int array of distances (one per city,
 * or empty). Any other reply is read as a server error.
 */
public class ServerSyncReply extends AsyncOperation {
    private final ProfileData destination;
    private final GpsCoordinate start;
    private Record[] items = new Record[0];
    private int[] indices = new int[0];

    public ServerSyncReply(ProfileData destination, GpsCoordinate start) {
        this.destination = destination;
        this.start = start;
    }

    protected boolean doRun() throws IOException, AppException2, ConfigException {
        DataOutputStream os = this.session.beginWrite();
        this.destination.writeTo(os, (short) 3);
        this.start.writeTo(os, (short) 3);
        byte answer = this.session.exchange((byte) 100);
        if (answer == 101) {
            DataInputStream in = this.session.getInput();
            int count = in.readInt();
            if (count < 0) {
                throw new IOException("Invalid item count: " + count);
            }
            Record[] found = new Record[count];
            for (int i = 0; i < count; i++) {
                found[i] = Record.readVersioned(in, (short) 3);
            }
            this.items = found;
            this.indices = StreamUtil.readIntArray(in);
            return true;
        }
        ErrorHandler.readError(this.session, answer);
        return false;
    }

    /**
     * The matching cities; empty until a reply was read.
     */
    public Record[] getItems() {
        return this.items;
    }

    /**
     * The distance to each city, or an empty array.
     */
    public int[] getIndices() {
        return this.indices;
    }
}
