/*
 * Reads and writes an array of TrptMessage records as a count, the records in order, then an int
 * version.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecordTable
{

    private static final int MAGIC;
    private TrptMessage records[];
    public int version;

    static {
        MAGIC = PacketRegistry.fourCC('T', 'R', 'T', 'L');
    }

    public RecordTable(TrptMessage records[]) {
        this(records, (short)0);
    }

    /**
     * The flags argument is not stored. Only the records are kept.
     */
    public RecordTable(TrptMessage records[], short flags) {
        this.records = records;
    }

    public RecordTable() {
    }

    public TrptMessage[] getRecords() {
        return records;
    }

    /**
     * A negative count fails before any record is read. The version is read last, matching the
     * order writeTo uses.
     */
    public void readFrom(DataInputStream input)
        throws IOException
    {
        int numOfRecords = input.readInt();
        if(numOfRecords < 0)
            throw new IOException("Invalid record count: " + numOfRecords);
        Vector list = new Vector();
        for(int i = 0; i < numOfRecords; i++) {
                list.addElement(new TrptMessage(input));
        }
        records = new TrptMessage[list.size()];
        list.copyInto(records);

        version = input.readInt();
    }

    /**
     * records must already be set, by a constructor or readFrom, or this throws.
     */
    public void writeTo(DataOutputStream out)
        throws IOException
    {
        out.writeInt(records.length);
        for(int i = 0; i < records.length; i++)
            records[i].writeFields(out);

        out.writeInt(version);
    }
}
