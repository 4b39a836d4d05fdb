/*
 * Runs the app's main loop on its own thread. After initialization it repeatedly shows stored
 * changelog messages, offers a pending update, then lets the user pick an entry in a choice screen
 * and runs the chosen menu. finished is set on every exit path, whether by user exit, by an update
 * that leaves the app or by an error, and waitFinished polls it while interrupting this thread.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class UpdateThread extends Thread {
    private final AppController app;
    private int choice;
    /**
     * Volatile because waitFinished reads it from another thread.
     */
    private volatile boolean finished;
    
    public UpdateThread(final AppController app) {
        this.app = app;
    }
    
    @Override public void run() {
        try {
            app.initialize();
        } catch (final AppException5 e) {
            finished = true;
            return;
        }
        try {
            while (true) {
                showChangelog();
                checkForUpdate(false);
                // Set by checkForUpdate when an update URL was opened.
                if (finished) {
                    return;
                }
                // ask again while the first entries fail the activation check
                do {
                    final ChoiceScreen w = new ChoiceScreen(app
                    .getScreenManager());
                    // The previous choice is preselected, so the screen reopens on it.
                    w.setChoice(choice);
                    choice = w.getChoice();
                    app.getScreenManager().release();
                } while (choice < 3 && Launcher.checkActivationStatus() == -1);
                switch (choice) {
                case 0:
                    app.getAlarms().run();
                    break;
                case 1:
                    new MapMenuController(app).run();
                    break;
                case 2:
                    LocationPicker.runNavigationMenu();
                    break;
                case 3:
                    SettingsMenu.runMainMenu();
                    break;
                case 4:
                    MenuController.showMainMenu();
                    break;
                case 5:
                    if (!AppController.getInstance().isCloseConfirm()) {
                        app.showSplash(false);
                        finished = true;
                        return;
                    } else {
                        // This branch runs only when confirmation is on, so the box starts
                        // unchecked; checking it and confirming turns confirmation off for later
                        // exits.
                        final boolean[] trigger = { !AppController
                        .getInstance().isCloseConfirm() };
                        final FlagChoiceItem det = new FlagChoiceItem(
                        StringTable
                        .getString(49),
                        new String[] {
                        StringTable.getString(9) }, trigger);
                        final ItemForm id = new ItemForm(48,
                        new MenuEntry2[] { det });
                        final Command okCommand = new Command(
                        StringTable
                        .getString(686), Command.OK, 0);
                        final Command cancelExit = new Command(
                        StringTable
                        .getString(262), Command.CANCEL, 0);
                        // Cancelling returns -1, so the switch ends and the loop starts over with
                        // the changelog and update check.
                        if (id.show(okCommand, cancelExit) != -1) {
                            final boolean closeConfirm = !det.getSelected()[0];
                            AppController
                            .getInstance().setCloseConfirm(closeConfirm);
                            app.showSplash(false);
                            finished = true;
                            return;
                        }
                    }
                    break;
                }
            }
        } catch (final AppException5 e) {
            finished = true;
            return;
        } catch (final OutOfMemoryError e) {
            app.showFatalError(StringTable
            .getString(524));
            finished = true;
            return;
        } catch (final Throwable e) {
            app.showFatalError(e.getMessage());
            finished = true;
            return;
        }
    }
    public void checkForUpdate(final boolean interactive) {
        final PreferenceRegistry iStore = app.getProfileStore()
        .getPreferences();
        // Without interaction the check runs only if auto update is enabled, which defaults to
        // true.
        if (!(interactive || iStore.getBoolean("user.auto.update", true))) {
            return;
        }
        final String updateUrl = iStore.getString("user.update.info", "");
        boolean leave = false;
        if (!updateUrl.equals("")) {
            if (MessageDialog.askNoByKeys(
            572
            , 571)) {
                leave = app.openUrl(updateUrl);
            } else if (!interactive) {
                MessageDialog.showMessageKey(
                573);
            }
        } else if (interactive) {
            MessageDialog.showMessageKey(
            574);
        }
        // The stored URL is cleared whatever the user answered, so each pending update is offered
        // once.
        iStore.putString("user.update.info", "");
        if (leave) {
            app.showSplash(true);
            finished = true;
        }
    }
    /**
     * Shows each stored message after a heading and a blank line, then clears the store so no
     * message appears twice.
     */
    private void showChangelog() {
        final MessageStore s = new MessageStore();
        final String[] entries = s.loadMessages();
        for (int i = 0; i < entries.length; i++) {
            MessageDialog.showMessage(StringTable
            .getString(231) + '\n' + '\n' + entries[i]);
        }
        s.clearMessages();
    }
    public void waitFinished() {
        try {
            while (!finished) {
                // Interrupting every 500 ms unblocks waits on this thread; an interrupt inside
                // BackgroundTask.runWithDialog, for example, becomes AppException5, which run
                // catches before setting finished.
                interrupt();
                Thread.sleep(500);
            }
        } catch (final InterruptedException e) {
        }
    }
    @Override public String toString() {
        return super.toString();
    }
}
