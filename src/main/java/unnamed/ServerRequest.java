/*
 * Sends one page request to the server and reads back a route graph. doRun writes a zero short and
 * the request into the session and exchanges command 102. A reply of 103 carries a status short:
 * zero means a graph follows and becomes the result, while any other value throws AppException2.
 * Any other reply command goes to ErrorHandler.readError, and the run returns false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServerRequest extends AsyncOperation {
    public ServerRequest(PageRecord request) {
        this.request = request;
    }
    
    public ServerRequest(RouteEntry entry) {
        this(new PageRecord(entry));
    }
    
    protected boolean doRun() throws IOException, AppException2, ConfigException {
        DataOutputStream dos = this.session.beginWrite();
        dos.writeShort(0);
        this.request.write(dos);
        byte cmd = this.session.exchange((byte)102);
        if(cmd == 103) {
            DataInputStream dis = this.session.getInput();
            int status = (int)dis.readShort();
            if(status != 0) {
                throw new AppException2(5);
            } else {
                this.result = RouteGraph.read(dis);
                return true;
            }
        } else {
            ErrorHandler.readError(this.session, cmd);
            return false;
        }
    }
    
    /**
     * Null until doRun has completed successfully.
     */
    public RouteGraph getResult() {
        return this.result;
    }
    
    public PageRecord getRequest() {
        return this.request;
    }
    
    private final PageRecord request;
    private RouteGraph result;
}
