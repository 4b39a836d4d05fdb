/*
 * Sends request code 116 over the session. When the reply status is 117, it parses an IndexFile
 * from the reply stream and keeps it for getResult. Any other status goes to
 * ErrorHandler.readError, doRun returns false, and the result stays null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ResponseReader extends AsyncOperation {
    IndexFile result;
        
    protected boolean doRun() throws IOException, AppException2, ConfigException {
        byte status = this.session.exchange((byte) 116);
        DataInputStream in = this.session.getInput();
        
        if ( status == 117 ) {
            IndexFile res = new IndexFile();
            res.readFrom(in);
            
            this.result = res;
            return true;
        }
        
        ErrorHandler.readError(this.session, status);
        
        return false;
    }
    
    public IndexFile getResult() {
        return this.result;
    }
}
