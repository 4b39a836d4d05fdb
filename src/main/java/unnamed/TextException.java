/*
 * CodecException subtype, constructible with or without a message.
 */
package unnamed;

public class TextException extends CodecException {
    public TextException() {
    }

    public TextException(String message) {
        super(message);
    }
}
