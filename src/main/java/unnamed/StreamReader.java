/*
 * Contract for objects that rebuild their state from a DataInputStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public interface StreamReader {
    void readFrom(DataInputStream in) throws IOException;
}
