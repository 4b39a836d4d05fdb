/*
 * Checked exception that carries only a message string.
 */
package unnamed;

public class MessageException extends Exception {
    public MessageException(final String message) {
        super(message);
    }
}
