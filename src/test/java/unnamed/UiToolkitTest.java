package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menus and forms block the worker thread until the display thread answers them. */
public class UiToolkitTest {
    private static AppController app;

    @BeforeClass
    public static void startProgram() throws Exception {
        app = RunningApp.start();
    }

    /** Runs the dialog on a worker thread, as the program's menus run. */
    private static Thread worker(final Callback menu, final MenuEntry[] result) {
        Thread t = new Thread() {
            public void run() {
                result[0] = menu.getSnapshot();
            }
        };
        t.start();
        return t;
    }

    private static LabeledValue[] items(String... names) {
        LabeledValue[] items = new LabeledValue[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = new LabeledValue(names[i]);
        }
        return items;
    }

    @Test
    public void menuReturnsTheChosenItemToTheWorker() throws Exception {
        LabeledValue[] items = items("first", "second", "third");
        Callback menu = app.getScreenManager().show("Menu pick", items);
        menu.setLevel(1);
        MenuEntry[] result = new MenuEntry[1];
        Thread t = worker(menu, result);
        Displayable screen = RunningApp.awaitScreen(t, "Menu pick");
        assertSame(menu, screen);
        RunningApp.answer(t, screen, RunningApp.command(Command.OK, null));
        assertFalse(t.isAlive());
        assertEquals(1, result[0].index);
        assertSame(items[1], result[0].target);

        // shown again, the dialog waits for a new answer; cancel gives no target
        t = worker(menu, result);
        RunningApp.answer(t, RunningApp.awaitScreen(t, "Menu pick"), RunningApp.command(Command.CANCEL, null));
        assertEquals(-1, result[0].index);
        assertNull(result[0].target);
    }

    /** Phone keys as the host delivers them: a digit picks its item, up wraps around, back cancels. */
    @Test
    public void menuAnswersKeys() throws Exception {
        int[][] keys = { { '3' }, { Canvas.UP, Canvas.UP, Canvas.FIRE }, { -11 } };
        int[] chosen = { 2, 1, -1 };
        for (int k = 0; k < keys.length; k++) {
            LabeledValue[] items = items("a", "b", "c");
            Callback menu = app.getScreenManager().show("Menu keys " + k, items);
            MenuEntry[] result = new MenuEntry[1];
            Thread t = worker(menu, result);
            Canvas screen = (Canvas) RunningApp.awaitScreen(t, "Menu keys " + k);
            for (int i = 0; i < keys[k].length; i++) {
                // '3' and the back key -11 are key codes, the others game actions
                int code = keys[k][i] < 0 || keys[k][i] > '0' ? keys[k][i] : screen.getKeyCode(keys[k][i]);
                RunningApp.display().keyPressed(code);
                RunningApp.display().keyReleased(code);
            }
            t.join(10000);
            assertEquals(chosen[k], result[0].index);
            assertSame(chosen[k] < 0 ? null : items[chosen[k]], result[0].target);
        }
    }

    @Test
    public void extraMenuCommandReportsItAndTheSelection() throws Exception {
        LabeledValue[] items = items("a", "b");
        Command extra = new Command("All on", Command.ITEM, 2);
        Callback menu = app.getScreenManager().showWithMenu("Menu extra", items, new Command[] { extra });
        MenuEntry[] result = new MenuEntry[1];
        Thread t = worker(menu, result);
        RunningApp.answer(t, RunningApp.awaitScreen(t, "Menu extra"), extra);
        assertSame(extra, result[0].command);
        assertSame(items[0], result[0].target);
    }

    /** Key 7 on the drive screen while the remaining-distance row is empty. */
    @Test(timeout = 10000)
    public void statusBarSelectNextPassesOverAnEmptyRow() throws Exception {
        StatusBar bar = new StatusBar();
        new OverlayCanvas(app.getScreenManager(), "", "").addFirstChild(bar);   // as the drive screen holds it
        String[] texts = { "18:30", "", "0 km", "" };
        System.arraycopy(texts, 0, bar.labels, 0, 4);
        bar.selectNext();
        java.lang.reflect.Field selected = StatusBar.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        assertFalse("".equals(bar.labels[selected.getInt(bar)]));
    }

    /** Shows the form on a worker thread; result[0] is what show returns. */
    private static Thread showForm(final ItemForm form, final Command ok, final Command cancel, final int[] result) {
        Thread t = new Thread() {
            public void run() {
                result[0] = form.show(ok, cancel);
            }
        };
        t.start();
        return t;
    }

    @Test
    public void itemFormReturnsTheNumberOfChangedFields() throws Exception {
        CheckBoxItem check = new CheckBoxItem("Check", "on", false);
        TextInputItem text = new TextInputItem("Name", "old", 20);
        CheckBoxItem untouched = new CheckBoxItem("Other", "on", true);
        ItemForm form = new ItemForm("Form edit", new MenuEntry2[] { check, text, untouched });
        Command ok = new Command("OK", Command.OK, 0);
        Command cancel = new Command("Cancel", Command.CANCEL, 1);
        int[] result = new int[1];

        Thread t = showForm(form, ok, cancel, result);
        Form screen = (Form) RunningApp.awaitScreen(t, "Form edit");
        // the user edits two of the three fields; the form hears of it as the host tells it
        ChoiceGroup box = (ChoiceGroup) screen.get(0);
        box.setSelectedIndex(0, true);
        form.itemStateChanged(box);
        TextField field = (TextField) screen.get(1);
        field.setString("new");
        form.itemStateChanged(field);
        RunningApp.answer(t, screen, ok);
        assertEquals(2, result[0]);
        assertTrue(check.isSelected());
        assertEquals("new", text.getText());
        assertTrue(untouched.isSelected());
        assertEquals(-1, form.getSelectedIndex());

        // shown again and cancelled: -1
        t = showForm(form, ok, cancel, result);
        screen = (Form) RunningApp.awaitScreen(t, "Form edit", screen);
        field = (TextField) screen.get(1);
        field.setString("other");
        form.itemStateChanged(field);
        RunningApp.answer(t, screen, cancel);
        assertEquals(-1, result[0]);
    }

    /** The settings forms' way: a list of the fields, each edited in a form of its own. */
    @Test
    public void itemFormInSequenceCountsFieldsKeptWithOk() throws Exception {
        final CheckBoxItem check = new CheckBoxItem("Check", "on", false);
        final TextInputItem text = new TextInputItem("Name", "old", 20);
        final ItemForm form = new ItemForm("Seq", new MenuEntry2[] { check, text });
        final int[] result = new int[1];
        Thread t = new Thread() {
            public void run() {
                result[0] = form.showSequence();
            }
        };
        t.start();
        // second field: changed and kept; first field: changed and cancelled
        String[] keys = { "2", "1" };
        for (int i = 0; i < 2; i++) {
            RunningApp.awaitScreen(t, "Seq");
            RunningApp.display().keyPressed(keys[i].charAt(0));
            RunningApp.display().keyReleased(keys[i].charAt(0));
            Form edit = (Form) RunningApp.awaitScreen(t, "Seq > " + (i == 0 ? "Name" : "Check"));
            if (i == 0) {
                ((TextField) edit.get(0)).setString("new");
            } else {
                ((ChoiceGroup) edit.get(0)).setSelectedIndex(0, true);
            }
            form.itemStateChanged(edit.get(0));
            RunningApp.display().commandAction(RunningApp.command(i == 0 ? Command.OK : Command.CANCEL, null), edit);
        }
        RunningApp.answer(t, RunningApp.awaitScreen(t, "Seq"), RunningApp.command(Command.CANCEL, null));
        assertEquals(1, result[0]);
        assertEquals("new", text.getText());
        assertFalse(check.isSelected());
    }

    @Test
    public void extraFormCommandAcceptsAndGivesItsIndex() throws Exception {
        CheckBoxItem check = new CheckBoxItem("Check", "on", false);
        ItemForm form = new ItemForm(48, new MenuEntry2[] { check }, new String[] { "All on", "All off" });
        int[] result = new int[1];
        Thread t = showForm(form, null, null, result);
        Displayable screen = RunningApp.awaitScreen(t, StringTable.getString(48));
        RunningApp.answer(t, screen, RunningApp.command(Command.ITEM, "All off"));
        assertEquals(0, result[0]);
        assertEquals(1, form.getSelectedIndex());
    }
}
