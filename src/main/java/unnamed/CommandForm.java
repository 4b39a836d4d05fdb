/*
 * Shows a message and a progress item for a task on a form, and sets the task's listener to that
 * item. handleCommand adds the given commands and runs the form as a dialog. It then detaches the
 * item and returns handleResult's verdict on the command that came back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final class CommandForm
extends BackgroundTask {
    private final ProgressItem wrapper;
    private final Form form;

    CommandForm(String message, Task task, String name) {
        super(task, name);
        StringItem str = new StringItem("", message);
        str.setLayout(515);
        this.wrapper = new FormProgressItem(this, "", str);
        Item[] items = new Item[]{str, this.wrapper};
        this.wrapper.setLayout(3);
        task.setListener(this.wrapper);
        this.form = new Form("", items);
    }

    protected boolean handleCommand(Command ok, Command cancel) {
        this.form.addCommand(ok);
        if (cancel != null) {
            this.form.addCommand(cancel);
        }
        Command command = this.runWithDialog(this.form, ok);
        this.wrapper.detach();
        return this.handleResult(command, ok);
    }
}
