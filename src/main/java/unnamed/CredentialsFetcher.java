/*
 * Fetches a name and an address over a session opened by the application's navigator. isAvailable
 * sends request byte 18, and only reply 19 fills both fields and returns true. Any other reply is
 * handed to ErrorHandler.readError. cancel closes the navigator's session once isAvailable has
 * fetched the navigator.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CredentialsFetcher
extends Task {
    private ConnectionKeeper transport;
    private String name;
    private String address;

    public boolean isAvailable() throws AppException2 {
        this.transport = AppController.getInstance().getNavigator();
        boolean success = false;
        ServerSession session = null;
        try {
            session = this.transport.openSession();
            try {
                byte response = session.exchange((byte)18);
                DataInputStream in = session.getInput();
                if (response == 19) {
                    this.name = in.readUTF();
                    this.address = in.readUTF();
                    success = true;
                } else {
                    ErrorHandler.readError(session, response);
                }
            }
            catch (ConfigException e) {
                throw new AppException2(e.getMessage());
            }
            catch (IOException e) {
                // An I/O error is reported as code 110 only when the task is not stopped and the
                // connection is gone. Otherwise it is dropped and the call returns false.
                if (!this.stopped && !this.transport.isConnected()) {
                    throw new AppException2(110);
                }
            }
        }
        catch (AppException e) {
            throw AppException2.fatal(e.getMessage());
        }
        catch (InterruptedException interruptedException) {
            return false;
        }
        finally {
            if (session != null) {
                // This runs on every exit, including the interrupted return.
                session.clearPending();
            }
        }
        return success;
    }

    public void cancel() {
        super.cancel();
        // The field is read once into a local so the null check and the call see the same
        // reference.
        ConnectionKeeper transport = this.transport;
        if (transport != null) {
            transport.closeSession();
        }
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }
}
