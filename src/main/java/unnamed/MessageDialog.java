/*
 * Modal message and question dialogs built on CommandDialog. A bit mask chooses which inherited
 * commands appear on a Form. show blocks in waitForCommand and maps the chosen command back to its
 * bit, so callers compare the result with a single flag. Static helpers build the common cases,
 * taking titles and text from StringTable.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public final class MessageDialog extends CommandDialog {

    private final String title;
    private final String text;
    private final int flags;

    public MessageDialog(final String title,
                         final String text,
                         final int flags) {
        // A mask must pick at least one command: 1 ok, 2 cancel, 4 accept, 8 close, 16 confirm, 32
        // return.
        if (flags == 0) {
            throw new IllegalArgumentException();
        }
        this.title = title;
        this.text = text;
        this.flags = flags;
    }

    public int show() {
        final Form choiceForm = new Form(title);
        choiceForm.append(text);
        if ((flags & 1) != 0) {
            choiceForm.addCommand(okCommand);
        }
        if ((flags & 2) != 0) {
            choiceForm.addCommand(cancelCommand);
        }
        if ((flags & 4) != 0) {
            choiceForm.addCommand(acceptCommand);
        }
        if ((flags & 8) != 0) {
            choiceForm.addCommand(closeCommand);
        }
        if ((flags & 0x20) != 0) {
            choiceForm.addCommand(returnCommand);
        }
        if ((flags & 0x10) != 0) {
            choiceForm.addCommand(confirmCommand);
        }
        // Blocks until a command arrives on the form; the result is the bit that added that
        // command, e.g. cancel returns 2.
        final Command receivedCommand = waitForCommand(choiceForm);

        if (receivedCommand == closeCommand) {
            return 8;
        }
        else if (receivedCommand == cancelCommand) {
            return 2;
        }
        else if (receivedCommand == acceptCommand) {
            return 4;
        }
        else if (receivedCommand == okCommand) {
            return 1;
        }
        else if (receivedCommand == confirmCommand) {
            return 16;
        }
        else if (receivedCommand == returnCommand) {
            return 32;
        }
        else {
            // Any command other than these six ends in a RuntimeException.
            throw new RuntimeException();
        }
    }

    public static boolean askYes(final String message,
                                 final String question) {
        // 48 is 16|32, which shows confirm and return; the result is true only when confirm (16)
        // is chosen.
        final MessageDialog dialog = new MessageDialog(message, question, 48);
        return dialog.show() == 16;
    }

    public static boolean askNo(final String message,
                                final String question) {
        // 12 is 4|8, which shows accept and close; the result is true only when accept (4) is
        // chosen.
        final MessageDialog dialog = new MessageDialog(message, question, 12);
        return dialog.show() == 4;
    }

    public static boolean askNoByKeys(final int msgKey,
                                      final int questionKey) {
        return askNo(StringTable.getString(msgKey),
                StringTable.getString(questionKey));
    }

    public static void showMessage(final String message) {
        // Shows the message under the title from string table entry 183 with only the ok command,
        // and ignores the result.
        final MessageDialog dialog = new MessageDialog(StringTable.getString(183),
                message,
                1);
        dialog.show();
    }

    public static void showMessageKey(final int messageKey) {
        MessageDialog.showMessage(StringTable.getString(messageKey));
    }

    public static void showWarning(final String message) {
        // Same as showMessage, but titled with entry 103.
        final MessageDialog dialog = new MessageDialog(StringTable.getString(103),
                message,
                1);
        dialog.show();
    }

    public static void showWarningKey(final int messageKey) {
        MessageDialog.showWarning(StringTable.getString(messageKey));
    }

    public static void showException(final String message,
                                     final Throwable e) {
        // Appends the exception's toString after a blank line and shows it under the entry 103
        // title.
        final String fullMessage = message + "\n\nException: " + e.toString();
        final MessageDialog dialog = new MessageDialog(StringTable.getString(103),
                fullMessage,
                1);
        dialog.show();
    }
}
