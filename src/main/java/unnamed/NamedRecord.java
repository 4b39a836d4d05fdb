/*
 * A RecordBase subclass whose constructors pass straight to the superclass.
 */
package unnamed;

public class NamedRecord
    extends RecordBase
{
    public NamedRecord() {
    }

    public NamedRecord(String captionKey) {
        super(captionKey);
    }
}
