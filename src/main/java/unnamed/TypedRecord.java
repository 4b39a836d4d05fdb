/*
 * A GpsCoordinate whose type code is 4, both statically and per instance.
 */
package unnamed;

public class TypedRecord
    extends GpsCoordinate
{
    public static byte typeCode() {
        return 4;
    }

    public byte getType() {
        return typeCode();
    }

    public TypedRecord() {
    }

    public TypedRecord(String name) {
        setName(name);
    }
}
