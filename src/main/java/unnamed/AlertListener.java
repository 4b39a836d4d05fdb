/*
 * Handles commands for one alert: any command fired from that alert ends the application by
 * calling notifyDestroyed on the owning controller's MIDlet, and commands from other screens are
 * ignored.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class AlertListener implements CommandListener {

    private final Alert alert;
    private final AppController owner;

    AlertListener( final AppController owner,
                   final Alert alert ) {
        this.owner = owner;
        this.alert = alert;
    }

    public void commandAction( final Command c,
                               final Displayable d ) {
        if( d == alert ) {
            AppController.getMidletOf( owner ).notifyDestroyed();
        }
    }

}
