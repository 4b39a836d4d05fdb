/*
 * Checked exception with an optional message.
 */
package unnamed;

public class CodecException extends Exception {

    public CodecException() {
    }

    public CodecException(String msg) {
        super(msg);
    }

}
