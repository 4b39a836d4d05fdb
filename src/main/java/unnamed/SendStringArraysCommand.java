/*
 * Sends the first two arrays from the constructor's argument, in order, as request 114; the call
 * succeeds only when the reply byte is 115.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class SendStringArraysCommand extends AsyncOperation {

    private final String[] first;
    private final String[] second;

    public SendStringArraysCommand(String[][] x) {
        this.first = x[0];
        this.second = x[1];
    }

    protected boolean doRun() throws IOException, ConfigException {
        DataOutputStream os = this.session.beginWrite();
        StreamUtil.writeStringArray(this.first, os);
        StreamUtil.writeStringArray(this.second, os);
        return 115 == this.session.exchange((byte) 114);
    }
}
