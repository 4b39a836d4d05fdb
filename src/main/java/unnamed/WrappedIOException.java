/*
 * An IOException that can wrap another exception. When a cause is present, toString, getMessage,
 * printStackTrace and equals answer from it; without one they behave as a plain IOException.
 */
package unnamed;

import java.io.IOException;

public class WrappedIOException extends IOException {

    public final Exception cause;

    public WrappedIOException(Exception cause) {
        this.cause = cause;
    }

    /**
     * The cast picks the cause constructor, leaving a wrapper with no cause and no message.
     */
    public WrappedIOException() {
        this((Exception)null);
    }

    public WrappedIOException(String message) {
        super(message);
        cause = null;
    }

    /**
     * With a cause, the text is this class's name followed by the cause's own toString.
     */
    public String toString() {
        if(cause != null)
            return (new StringBuffer()).append(getClass().getName()).append(" ").append(cause.toString()).toString();
        else
            return super.toString();
    }

    public String getMessage() {
        if(cause != null)
            return cause.getMessage();
        else
            return super.getMessage();
    }

    public void printStackTrace() {
        if(cause != null)
            cause.printStackTrace();
        else
            super.printStackTrace();
    }

    /**
     * With a cause, the result is whatever the cause's equals returns for other.
     */
    public boolean equals(Object other) {
        if(cause != null)
            return cause.equals(other);
        else
            return super.equals(other);
    }
}
