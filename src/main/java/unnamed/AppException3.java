/*
 * WrappedIOException subtype, constructible empty, with a message, or wrapping another exception
 * as its cause.
 */
package unnamed;

public class AppException3 extends WrappedIOException {
    public AppException3() {
    }

    public AppException3(String message) {
        super(message);
    }

    public AppException3(Exception cause) {
        super(cause);
    }
}
