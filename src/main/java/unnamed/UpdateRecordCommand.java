/*
 * Uploads a record's coordinates, author and title as request 118. When the reply is 119, the
 * record is replaced by the one read back, so getRecord returns the updated copy. Reply 41 raises
 * fatal error 603; any other reply goes to ErrorHandler and doRun returns false.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class UpdateRecordCommand extends AsyncOperation {

    private ProfileData record;

    public UpdateRecordCommand(ProfileData r) {
        this.record = r;
    }

    protected boolean doRun() throws IOException, AppException2, ConfigException {
        try {
            setTitle(StringTable.getString(294));
            DataOutputStream os = this.session.beginWrite();
            // The longitude parts come before the latitude parts, each given as degrees, minutes,
            // seconds and fraction.
            StreamUtil.writeShortArray(new short[]{this.record.getLonDegrees(), this.record.getLonMinutes(), this.record.getLonSeconds(), this.record.getLonFraction(), this.record.getLatDegrees(), this.record.getLatMinutes(), this.record.getLatSeconds(), this.record.getLatFraction()}, os);
            os.writeUTF(this.record.getAuthor());
            os.writeUTF(this.record.getTitle());
            byte answer = this.session.exchange((byte) 118);
            switch (answer) {
                case 41:
                    throw AppException2.fatal(603);
                case 119:
                    this.record = (ProfileData) Record.readVersioned(this.session.getInput(), (short) 3);
                    return true;
                default:
                    ErrorHandler.readError(this.session, answer);
                    break;
            }
        } catch (WrappedIOException e) {
            ErrorHandler.throwFailure(e);
        }
        return false;
    }

    public ProfileData getRecord() {
        return this.record;
    }
}
