package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the server whether a newer client exists. The request carries the client version; the
 * reply carries the update address, which is kept in "user.update.info" for
 * UpdateThread.checkForUpdate to offer.
 */
public class ConfirmOptions extends AsyncOperation {
    protected boolean doRun() throws IOException, AppException2, ConfigException {
        DataOutputStream out = session.beginWrite();
        writeUserInfo(out);
        // Request code 104; only reply 105 carries the update information.
        byte response = session.exchange((byte) 104);
        switch (response) {
            case 105:
                readUserInfo(session.getInput());
                break;
            default:
                ErrorHandler.readError(session, response);
        }
        return true;
    }

    /**
     * Writes the client version.
     */
    static void writeUserInfo(DataOutputStream out) throws IOException {
        out.writeUTF(AppController.getInstance().getLocalized("naviexpert.version"));
    }

    /**
     * Reads a flag and, when it is set, the update address, which replaces the stored one.
     */
    static void readUserInfo(DataInputStream in) throws IOException {
        boolean hasUpdate = in.readBoolean();
        if (hasUpdate) {
            String url = in.readUTF();
            AppController.getInstance().getProfileStore().getPreferences()
                    .putString("user.update.info", url);
        }
    }
}
