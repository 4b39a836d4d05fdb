package unnamed;

import javax.microedition.lcdui.StringItem;

/**
 * Progress item of a task dialog whose title goes to the dialog's message line, so a task's step
 * texts replace the message.
 */
final class FormProgressItem extends ProgressItem {
    private final StringItem message;

    FormProgressItem(BackgroundTask owner, String label, StringItem message) {
        super(label);
        this.message = message;
    }

    public void setTitle(String title) {
        message.setText(title);
    }

    public String getTitle() {
        return message.getText();
    }
}
