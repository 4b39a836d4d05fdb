package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The program started once per test JVM as the host starts it: MicroEmulator's headless launcher
 * runs the MIDlet with in-memory record stores. On empty stores the start-up ends in the
 * first-run wizard, whose question stays open on the worker thread.
 */
final class RunningApp {
    private static AppController app;

    private RunningApp() {
    }

    static synchronized AppController start() throws InterruptedException {
        if (app == null) {
            Headless.main(new String[] { "--usesystemclassloader", "com.pellevio.PelleVioBootstrap" });
            for (long end = System.currentTimeMillis() + 30000; app == null; Thread.sleep(50)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the program did not start");
                }
                try {
                    // started once all stores are loaded and the first screen after the splash is up
                    AppController a = AppController.getInstance();
                    Displayable current = display().getCurrent();
                    if (a.getLocationProvider() != null && current != null && !(current instanceof SplashView)) {
                        app = a;
                    }
                } catch (NullPointerException notYet) {
                }
            }
        }
        return app;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /**
     * Fires a command of the current screen as the host's soft keys do, once the worker waits on
     * that screen; the command is the given one, or else the current screen's command of that type.
     */
    static void answer(Thread worker, Displayable screen, Command command, int type) throws InterruptedException {
        DisplayAccess display = display();
        for (long end = System.currentTimeMillis() + 10000; display.getCurrent() != screen
                || (worker.getState() != Thread.State.WAITING && worker.getState() != Thread.State.TIMED_WAITING); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end || !worker.isAlive()) {
                throw new IllegalStateException("the worker does not wait on the screen");
            }
        }
        if (command == null) {
            java.util.Vector commands = display.getCurrentUI().getCommandsUI();
            for (int i = 0; i < commands.size(); i++) {
                Command c = ((CommandUI) commands.elementAt(i)).getCommand();
                if (c.getCommandType() == type) {
                    command = c;
                }
            }
        }
        display.commandAction(command, screen);
        worker.join(10000);
    }
}
