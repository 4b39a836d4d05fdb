/*
 * Turns server error replies and wrapped I/O failures into AppException2 instances with localized
 * text, and shows warnings for logged errors. readError reads an error body from a ServerSession's
 * input according to a transaction type and always throws. errorMessage maps numeric server codes
 * to StringTable entries, the throw methods add a prefix to a WrappedIOException's message, and
 * the two log methods build a message and show it through MessageDialog instead of throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ErrorHandler {


    /**
     * Always ends by throwing: type -2 reads code, flag and optional text; -1 reads a text for a
     * fatal error; any other type reports the unknown type number.
     */
    public static void readError(ServerSession s, byte transactionType) throws AppException2 {
        DataInputStream in = s.getInput();
        switch (transactionType) {
            // error code, flag and optional text from the server
            case -2: {
                boolean isVeryLong = false;
                String msg = "";
                short errorCode = 0;
                // If reading fails partway, the values read so far stay (defaults 0, false,
                // empty), the stream is closed and the exception is still thrown; e.g. a failure
                // before the code gives code 0, which maps to the generic text followed by ": 0".
                try {
                    errorCode = StreamUtil.readShort(in);
                    isVeryLong = StreamUtil.readBoolean(in);
                    if (isVeryLong) {
                        msg = StreamUtil.readString(in);
                    }
                } catch (IOException ex) {
                    StreamUtil.closeInputQuietly(in);
                }
                String errorMessage = errorMessage(errorCode, isVeryLong);
                // Server text is appended directly after the mapped text with no separator; for
                // codes 5 and 36 with the flag set the mapped part is empty, so only the server
                // text remains.
                errorMessage += msg;
                throw new AppException2(errorMessage);
            }


            // fatal error with text from the server
            case -1: {
                // Placeholder wrapped in angle brackets, kept when the server text cannot be read.
                String cmd = "<" + StringTable.getString(566) + ">";
                try {
                    cmd = StreamUtil.readString(in);
                } catch (IOException e) {
                    StreamUtil.closeInputQuietly(in);
                }
                throw AppException2.fatal(StringTable.getString(395) + cmd);
            }

            default: {
                throw new AppException2(StringTable.getString(567)
                        + transactionType);
            }
        }
    }


    /**
     * The flag matters only for codes 5 and 36, where a set flag yields an empty string so the
     * caller's server text stands alone. Codes 36 and 37 share one text when the flag is clear.
     * Unlisted codes, e.g. 7, give a generic text followed by ": 7".
     */
    public static String errorMessage(short errorCode, boolean isVeryLongError) {
        switch (errorCode) {
            case -1: {
                return StringTable.getString(187);
            }
            case 5: {
                if (isVeryLongError) {
                    return "";
                }
                return StringTable.getString(0);
            }
            case 6: {
                return StringTable.getString(399);
            }
            case 8: {
                return StringTable.getString(400);
            }
            case 10: {
                return StringTable.getString(575);
            }
            case 12: {
                return StringTable.getString(684);
            }
            case 19: {
                return StringTable.getString(397);
            }
            case 21: {
                return StringTable.getString(228);
            }
            case 22: {
                return StringTable.getString(57);
            }
            case 23: {
                return StringTable.getString(551);
            }
            case 24: {
                return StringTable.getString(295);
            }
            case 25: {
                return StringTable.getString(282);
            }
            case 26: {
                return StringTable.getString(286);
            }
            case 27: {
                return StringTable.getString(188);
            }
            case 28: {
                return StringTable.getString(268);
            }
            case 29: {
                return StringTable.getString(264);
            }
            case 30: {
                return StringTable.getString(543);
            }
            case 31: {
                return StringTable.getString(544);
            }
            case 32: {
                return StringTable.getString(203);
            }
            case 33: {
                return StringTable.getString(72);
            }
            case 34: {
                return StringTable.getString(71);
            }
            case 35: {
                return StringTable.getString(32);
            }
            case 36: {
                if (isVeryLongError) {
                    return "";
                }
                return StringTable.getString(45);
            }
            case 37: {
                return StringTable.getString(45);
            }
            default:
                return StringTable.getString(569) + ": "
                        + Integer.toString(errorCode);
        }
    }

    /**
     * title is a StringTable index whose text becomes the prefix of the thrown message.
     */
    public static void throwWithCode(WrappedIOException e, int title) throws AppException2 {
        throwFailureWithPrefix(e, StringTable.getString(title));
    }

    public static void throwFailure(WrappedIOException e) throws AppException2 {
        throwFailureWithPrefix(e, "");
    }

    /**
     * Chooses between two texts by whether the exception is an AppException3; the exception's own
     * message follows after a colon and a newline.
     */
    public static void throwFailureWithPrefix(WrappedIOException e, String prefix) throws AppException2 {
        if (e instanceof AppException3) {
            throw new AppException2(prefix + StringTable.getString(313)
                    + ":\n" + e.getMessage());
        } else {
            throw new AppException2(prefix + StringTable.getString(316)
                    + ":\n" + e.getMessage());
        }
    }


    /**
     * Builds a warning from a base text, an extra text when the exception or a
     * WrappedIOException's cause is an AppException3, then the StoreException description or a
     * generic text, and last the titled text; it is shown, not thrown.
     */
    public final static void logError(Exception e, int title) {
        StringBuffer msg = new StringBuffer();
        msg.append(StringTable.getString(314));
        if (e instanceof AppException3
                || (e instanceof WrappedIOException
                && ((WrappedIOException) e).cause instanceof AppException3)) {
            msg.append(StringTable.getString(313));
        }
        if (e instanceof StoreException) {
            StoreException sre = (StoreException) e;
            msg.append(sre.getDescription());
        } else {
            msg.append(StringTable.getString(315));
        }
        msg.append(StringTable.getString(title));
        MessageDialog.showWarning(msg.toString());
    }


    /**
     * Same pattern as logError with a different base text and without the StoreException part.
     */
    public final static void logNetworkError(Exception e, int title) {
        StringBuffer msg = new StringBuffer();
        msg.append(StringTable.getString(316));
        if (e instanceof AppException3
                || (e instanceof WrappedIOException
                && ((WrappedIOException) e).cause instanceof AppException3)) {
            msg.append(StringTable.getString(313));
        }
        msg.append(StringTable.getString(title));
        MessageDialog.showWarning(msg.toString());
    }

}
