/*
 * An InputStream that first returns the bytes of an optional flash buffer, then the records of the
 * owner's cache in the order given by the index array. position is an offset into whichever source
 * is current. When a record is read to its end, ResourceLoader2.loadBlockFor is called with that
 * record's index, and the stream moves on once it finds the record null or exhausted. Each read
 * call returns bytes from one source only.
 */
package unnamed;

import java.io.InputStream;

class ChainedStream extends InputStream {
    private final byte[] ix;
    private byte[] buffered;
    // offset into the buffered data or the current record
    private int position;
    // index into ix
    private int index;
    private final ResourceLoader2 owner;

    public ChainedStream(final ResourceLoader2 owner, final byte[] flash,
    final byte[] index_) {
        this.owner = owner;
        // An empty flash array counts as absent, so read never indexes into a zero-length buffer.
        buffered = (flash == null || flash.length == 0) ? null : flash;
        // The index bytes are copied, so later changes to the caller's array do not alter the
        // order.
        ix = new byte[index_.length];
        System.arraycopy(index_, 0, ix, 0, index_.length);
    }
    @Override public int read() {
        if (buffered != null) {
            final int rv = buffered[position++] & 0xff;
            if (position == buffered.length) {
                buffered = null;
                position = 0;
            }
            return rv;
        }
        while (ix.length != index) {
            final byte idx = ix[index];
            final byte[] rec = ResourceLoader2.getCache(owner)[idx];
            // A null or fully read record is skipped by resetting position and moving to the next
            // index.
            if (rec != null && rec.length != position) {
                final int rv = rec[position++] & 0xff;
                if (position == rec.length) ResourceLoader2
                .loadBlockFor(owner,
        idx);
                return rv;
            }
            position = 0;
            index++;
        }
        return -1;
    }
    @Override public int read(final byte[] b, final int off, final int len) {
        // If off, len, their sum or the remaining space is negative, the OR has its sign bit set;
        // this also catches an off+len that overflows.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0)
             throw new IndexOutOfBoundsException();
        if (buffered != null) {
            final int length = Math.min(len, buffered.length - position);
            System.arraycopy(buffered, position, b, off, length);
            position += length;
            if (position == buffered.length) {
                buffered = null;
                position = 0;
            }
            return length;
        }
        while (ix.length != index) {
            final byte idx = ix[index];
            final byte[] rec = ResourceLoader2.getCache(owner)[idx];
            if (rec != null && rec.length != position) {
                final int length = Math.min(len, rec.length - position);
                System.arraycopy(rec, position, b, off, length);
                position += length;
                if (position == rec.length) ResourceLoader2
                .loadBlockFor(owner,
        idx);
                return length;
            }
            position = 0;
            index++;
        }
        return -1;
    }
}
