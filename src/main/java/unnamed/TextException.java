package unnamed;

/**
 * Codec exception that takes a message.
 */
public class TextException extends CodecException2 {
    public TextException() {
    }

    public TextException(String message) {
        super(message);
    }
}
