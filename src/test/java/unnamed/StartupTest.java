package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Start-up as the README starts it: MicroEmulator's Main runs the MIDlet (in its own class loader,
 * record stores under a fresh user.home); a user declines the first-run wizard with the left soft
 * key, gets the six-entry main menu, picks exit and confirms it, and the MIDlet is gone.
 */
public class StartupTest {
    private static final int[] MAIN_ENTRIES = { 241, 528, 585, 402, 159, 48 };

    @Test(timeout = 60000)
    public void wizardThenMainMenuThenExit() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("startup-home").toString());
        StringTable.init("en");
        org.microemu.app.Main.main(new String[] { "--quiet", "com.pellevio.PelleVioBootstrap" });
        try {
            MIDlet app = MIDletBridge.getCurrentMIDlet();
            for (long end = System.currentTimeMillis() + 20000; app == null; app = MIDletBridge.getCurrentMIDlet()) {
                assertTrue("the MIDlet did not start", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            assertEquals("com.pellevio.PelleVioBootstrap", app.getClass().getName());

            // the first-run wizard asks its first question; "back" ends the wizard
            await(app, StringTable.getString(683), null);
            press("SOFT1");

            Displayable menu = await(app, null, "unnamed.ChoiceScreen");
            Properties props = new Properties();
            props.load(StartupTest.class.getResourceAsStream("/res/naviexpert.properties"));
            assertEquals(props.getProperty("brand.name"), menu.getTitle());
            Field f = menu.getClass().getSuperclass().getDeclaredField("items");
            f.setAccessible(true);
            Object[] items = (Object[]) f.get(menu);
            assertEquals(MAIN_ENTRIES.length, items.length);
            for (int i = 0; i < items.length; i++) {
                Method name = items[i].getClass().getMethod("getName");
                assertEquals(StringTable.getString(MAIN_ENTRIES[i]), name.invoke(items[i]));
            }

            // the sixth entry is exit; its confirmation is accepted with the right soft key
            press("6");
            await(app, StringTable.getString(48), null);
            press("SOFT2");
            for (long end = System.currentTimeMillis() + 15000; MIDletBridge.getCurrentMIDlet() == app;) {
                assertTrue("the MIDlet did not end", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        } finally {
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
        }
    }

    /** Waits until the current screen has the given title (or class name), then gives it. */
    private static Displayable await(MIDlet app, String title, String className) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(50)) {
            Displayable d = MIDletBridge.getMIDletAccess(app).getDisplayAccess().getCurrent();
            if (d != null && (title == null || title.equals(d.getTitle()))
                    && (className == null || className.equals(d.getClass().getName()))) {
                Thread.sleep(300); // the worker thread is waiting on the screen by then
                return d;
            }
            assertTrue("no screen " + title + " " + className + ", current: " + d, System.currentTimeMillis() < end);
        }
    }

    /** Presses and releases a key of the emulated handset, as a click on the skin does. */
    private static void press(String name) throws Exception {
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            final J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getName().equals(name)) {
                final J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                SwingUtilities.invokeAndWait(() -> im.buttonPressed(b, '\0'));
                SwingUtilities.invokeAndWait(() -> im.buttonReleased(b, '\0'));
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }
}
