/*
 * Holds decoded header fields that other code in the package sets directly, and exposes them
 * through the Header accessors. Every accessor except isExtended first calls ensureInitialized,
 * whose body is empty, so each returns the field as currently set.
 */
package unnamed;

public final class ParsedHeader implements Header {
    boolean loaded;
    int status;
    short type;
    short subtype;
    short flagBits;
    int offset;
    int length;
    int endPos;
    int index;
    boolean hasValue;
    boolean flagged;
    byte[] payload;
    final BoundingBox position = new BoundingBox();
    final Cursor bounds = new Cursor();

    public short getType() {
        ensureInitialized();
        return type;
    }

    public short getSubtype() {
        ensureInitialized();
        return subtype;
    }

    public int getOffset() {
        ensureInitialized();
        return offset;
    }

    public int getLength() {
        ensureInitialized();
        return length;
    }

    public int getEndPos() {
        ensureInitialized();
        return endPos;
    }

    public void fillBounds(Cursor bounds) {
        ensureInitialized();
        // Hands the cursor this header's index, endPos and payload, not the bounds field.
        bounds.init(index, endPos, payload);
    }

    public boolean isReady() {
        ensureInitialized();
        // Ready for status 1 or -1.
        return status == 1 || status == -1;
    }

    public boolean isComplete() {
        ensureInitialized();
        // True only for status 0 or 1.
        return status != -2 &&
                (status == 0 ||
                status == 1);
    }

    public void copyPosition(BoundingBox position) {
        ensureInitialized();
        // The caller's box receives the values; the position field itself is not handed out.
        position.copyFrom(this.position);
    }

    public boolean isDirty() {
        ensureInitialized();
        return hasValue;
    }

    public boolean isFlagged() {
        ensureInitialized();
        return flagged;
    }

    private void ensureInitialized() {
    }

    public boolean isExtended() {
        // Tests the bit with value 2 in flagBits.
        return ((flagBits & 2) != 0);
    }
}
