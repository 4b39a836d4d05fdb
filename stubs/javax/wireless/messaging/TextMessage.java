/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name: no package
 * registry serves the JSR-120 API jar, so only the members the application calls are declared
 * here, with the JSR-120 signatures.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {
    /**
     * Returns the text of the message, or null if none is set.
     */
    String getPayloadText();

    /**
     * Sets the text of the message.
     */
    void setPayloadText(String data);
}
