/*
 * Base for a record kept in a named file store. save writes a short type tag and then the subclass
 * payload from writeTo. load reads the tag back and, when matchesType accepts it, passes the
 * stream to readPayload, which by default calls readFrom; otherwise onMismatch decides what
 * happens. A missing store makes load return without changing the record, and the input is closed
 * whether reading succeeds or fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StoredRecord implements StreamReader {
    private String storeName;
    
    protected StoredRecord(String name) {
        this.storeName = name;
    }
    
    /**
     * By default only the current tag is accepted; a subclass can override this to accept other
     * tags and tell them apart in readPayload.
     */
    protected boolean matchesType(short type) {
        return this.getType() == type;
    }
    
    protected abstract short getType();
    
    protected abstract void onMismatch() throws StoreException;
    
    public abstract void clear();
    
    protected void throwError(int messageId) throws StoreException {
        throw new StoreException(StringTable.getString(messageId));
    }
    
    protected void load() throws IOException {
        AbstractFileStore store = AppController.getInstance().getServices();
        
        try {
            InputStream in;
            try {
                in = store.openInput(this.storeName);
            } catch ( StoreNotFoundException exception ) {
                // No stored data yet is not an error, so the record keeps whatever state it
                // already had.
                return;
            }
            
            DataInputStream dataIn = new DataInputStream(in);

            try {
                short type = dataIn.readShort();
                if (this.matchesType(type)) {
                    this.readPayload(dataIn, type);
                } else {
                    this.onMismatch();
                }
            } finally {
                StreamUtil.closeInputQuietly(dataIn);
            }

        } catch ( StoreException exception ) {
            // Before a StoreException is passed on, the store is queried for the same name.
            store.isWritable(this.storeName);
            throw exception;
        } catch ( IOException exception ) {
            throw exception;
        }
    }
    
    public void save() throws WrappedIOException {
        OutputStream out = AppController.getInstance().getServices().openOutput(this.storeName);
        DataOutputStream dout = new DataOutputStream(out);

        try {
            try {
                dout.writeShort(this.getType());
                this.writeTo(dout);
            } catch ( IOException exception ) {
                // Write errors are wrapped so that save declares only WrappedIOException.
                throw new WrappedIOException(exception);
            }
        } finally {
            try {
                // If writeTo has already failed and close fails too, the close exception replaces
                // the first one, because an exception from finally wins.
                dout.close();
            } catch ( IOException exception ) {
                throw new WrappedIOException(exception);
            }
        }
    }
    
    public abstract void writeTo(DataOutputStream out) throws IOException;
    
    public abstract void readFrom(DataInputStream in) throws IOException;
    
    protected void readPayload(DataInputStream dataIn, short type) throws IOException {
        this.readFrom(dataIn);
    } 
}
