package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender extends Task {
    private final String text;
    private final String address;
    private MessageConnection connection = null;
    
    public SmsSender(String text, String address) {
        this.text = text;
        this.address = new StringBuffer().append("sms://").append(address).toString();
    }
    
    public boolean isAvailable() {
        try {
            try {
                try {
                    // The connection is kept in a field so cancel can close it while the send is
                    // under way.
                    this.connection = (MessageConnection)Connector.open(this.address);
                    TextMessage msg = (TextMessage)this.connection.newMessage("text");
                    msg.setAddress(this.address);
                    msg.setPayloadText(this.text);
                    this.connection.send(msg);
                } finally {
                    if ( connection != null ) {
                        connection.close();
                    }
                }

                return true;
            } catch ( IOException exception ) {
                // When stopped is set, a failure is taken as the result of cancellation and is not
                // reported.
                if ( !stopped ) {
                    throw new AppException2(290);
                }
            } catch ( SecurityException exception ) {
                if ( !stopped ) {
                    throw new AppException2(291);
                }
            }

            return false;
        } catch ( Throwable t ) {
            throw sneakyThrow(t);
        }
    }
    
    public void cancel() {
        super.cancel();
        
        if ( connection != null ) {
            try {
                // Errors from closing here are ignored, so cancel itself never throws.
                connection.close();
            } catch ( IOException exception ) { }
        }
    }

    // Rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
