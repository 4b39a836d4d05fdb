package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The program started once per test JVM as the host starts it: MicroEmulator's headless launcher
 * runs the MIDlet with in-memory record stores. On empty stores the start-up ends in the
 * first-run wizard, whose question stays open on the worker thread. Tests must not rely on what
 * the stores hold at the start.
 */
final class RunningApp {
    private static AppController app;
    private static DisplayAccess display;

    private RunningApp() {
    }

    static synchronized AppController start() throws InterruptedException {
        // a host another test has torn down (by ending its own MIDlet) leaves this program dead
        AppController dead = app != null && !alive(app) ? app : null;
        if (app == null || dead != null) {
            app = null;
            AppController running = null;
            try {
                running = AppController.getInstance();
            } catch (NullPointerException none) {
            }
            // a live program another test class has started in this JVM is used as it is
            if (running == null || !alive(running)) {
                Headless.main(new String[] { "--usesystemclassloader", "com.pellevio.PelleVioBootstrap" });
            }
            for (long end = System.currentTimeMillis() + 30000; app == null; Thread.sleep(50)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the program did not start");
                }
                try {
                    // started once all stores are loaded and the first screen after the splash is up
                    AppController a = AppController.getInstance();
                    if (a != dead && alive(a) && a.getLocationProvider() != null) {
                        DisplayAccess d = MIDletBridge.getMIDletAccess(AppController.getMidletOf(a)).getDisplayAccess();
                        Displayable current = d.getCurrent();
                        if (current != null && !(current instanceof SplashView)) {
                            display = d;
                            app = a;
                        }
                    }
                } catch (NullPointerException notYet) {
                }
            }
        }
        return app;
    }

    private static boolean alive(AppController a) {
        return AppController.getMidletOf(a) != null && MIDletBridge.getMIDletContext(AppController.getMidletOf(a)) != null;
    }

    /** This program's display, kept from the start: MIDlets other tests start and end may drop the host's record of it. */
    static DisplayAccess display() {
        return display;
    }

    static Displayable awaitScreen(Thread worker, String title) throws InterruptedException {
        return awaitScreen(worker, title, null);
    }

    /**
     * The current screen, once it has the given title, is not the earlier one (which stays on the
     * display until the worker shows the next: the host shows screens later) and the worker waits.
     */
    static Displayable awaitScreen(Thread worker, String title, Displayable earlier) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(20)) {
            Displayable current = display().getCurrent();
            Thread.State state = worker.getState();
            if (current != null && current != earlier && title.equals(current.getTitle())
                    && (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)) {
                return current;
            }
            if (System.currentTimeMillis() > end || !worker.isAlive()) {
                throw new IllegalStateException("the worker does not wait on " + title);
            }
        }
    }

    /** Presses a phone key on the menu the worker waits on (title and not the earlier screen), and gives that menu. */
    static Canvas press(Thread worker, String title, Displayable earlier, int key) throws InterruptedException {
        Canvas menu = (Canvas) awaitScreen(worker, title, earlier);
        display().keyPressed(key);
        display().keyReleased(key);
        return menu;
    }

    /** The current screen's command of the given type (and label, unless null). */
    static Command command(int type, String label) {
        java.util.Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getCommandType() == type && (label == null || label.equals(c.getLabel()))) {
                return c;
            }
        }
        throw new IllegalStateException("no command " + label);
    }

    /** Fires a command on the screen as the host's soft keys do, and waits for the worker to end. */
    static void answer(Thread worker, Displayable screen, Command command) throws InterruptedException {
        display().commandAction(command, screen);
        worker.join(10000);
    }

    /** Closes the warning the worker waits on (not the earlier one) and gives it back. */
    static javax.microedition.lcdui.Form closeWarning(Thread worker, Displayable earlier) throws InterruptedException {
        javax.microedition.lcdui.Form warning = (javax.microedition.lcdui.Form) awaitScreen(worker, StringTable.getString(103), earlier);
        display().commandAction(command(Command.OK, null), warning);
        return warning;
    }
}
