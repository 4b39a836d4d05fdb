/*
 * Routes LCDUI commands for a screen owned by a MapScreen: the back command and any OK-type
 * command return the controller to the owner's canvas, and the optional extra command passes the
 * stored message to callPhone. The checks run in order, so a back command of OK type is handled as
 * back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class CommandHandler implements CommandListener {

    private final Command backCommand;
    private final AppController screen;
    private final Command extraCommand;
    private final String message;

    private final MapScreen owner;

    CommandHandler(MapScreen owner,
                          Command backCommand,
                          AppController screen,
                          Command extraCommand,
                          String message) {
        this.owner = owner;
        this.backCommand = backCommand;
        this.screen = screen;
        this.extraCommand = extraCommand;
        this.message = message;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            screen.setScreen(owner.canvas);
        } else if (command == extraCommand && extraCommand != null) {
            screen.callPhone(message);
        } else if (command.getCommandType() == Command.OK) {
            screen.setScreen(owner.canvas);
        }
    }
}
