/*
 * Record identified by the 'TRPT' four-character code that holds an int value and a text, loadable
 * from a DataReader or read and written with DataInputStream and DataOutputStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TrptMessage implements LoadableItem {

    private final static int MAGIC = PacketRegistry.fourCC('T', 'R', 'P', 'T');

    public int value;
    public String message;

    public TrptMessage(int v, String msg) {
        value = v;
        message = msg;
    }

    public TrptMessage() {
    }

    /**
     * Returns the type code, not a byte size.
     */
    public int getSize() {
        return MAGIC;
    }


    public void load(DataReader dr) throws IOException {
        value = dr.readInt();
        message = dr.readString();
    }


    public TrptMessage(DataInputStream in) throws IOException {
        readFields(in);
    }


    /**
     * Reads the standard modified UTF-8 format with its two-byte length, as writeFields produces
     * it.
     */
    public void readFields(DataInputStream in) throws IOException {
        value = in.readInt();
        message = in.readUTF();
    }


    public void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(value);
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
        out.writeUTF(message);
    }

}
