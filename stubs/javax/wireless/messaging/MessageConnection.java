/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name: no package
 * registry serves the JSR-120 API jar, so only the members the application calls are declared
 * here, with the JSR-120 signatures.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/**
 * A connection that sends messages, opened by Connector.open("sms://" + address).
 */
public interface MessageConnection extends Connection {
    /** The type name of text messages, for newMessage. */
    String TEXT_MESSAGE = "text";

    /**
     * Creates a new message of the given type; its address is the connection's address, if any.
     */
    Message newMessage(String type);

    /**
     * Sends the message.
     */
    void send(Message msg) throws IOException, InterruptedIOException;
}
