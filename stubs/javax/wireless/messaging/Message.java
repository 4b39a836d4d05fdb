/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name: no package
 * registry serves the JSR-120 API jar, so only the members the application calls are declared
 * here, with the JSR-120 signatures.
 */
package javax.wireless.messaging;

/**
 * A message sent through a MessageConnection.
 */
public interface Message {
    /**
     * Returns the address of the message, e.g. "sms://+15550100", or null if none is set.
     */
    String getAddress();

    /**
     * Sets the destination address of the message.
     */
    void setAddress(String addr);
}
