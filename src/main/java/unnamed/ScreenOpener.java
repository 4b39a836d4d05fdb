/*
 * Shows a GPS status screen with a back command, and keeps that screen registered as a location
 * listener only while waitForCommand runs.
 */
package unnamed;

public class ScreenOpener extends CommandDialog {
   /**
    * Instances are created only through {@link #open()}.
    */
   private ScreenOpener() {}

   public static void open() {
      ScreenOpener uiDebugScreen = new ScreenOpener();

      uiDebugScreen.showScreen();
   }

   private void showScreen() {
      LocationSource gpsReceiver = AppController.getInstance().
            getLocationProvider();

      GpsStatusScreen screen = new GpsStatusScreen(this);

      // The receiver's UI is started before the screen is registered as a listener and shown.
      gpsReceiver.ensureRunningUI();

      screen.addCommand(backCommand);
      gpsReceiver.addListener(screen);

      super.waitForCommand(screen);

      // The listener is removed only after waitForCommand returns, so the screen gets location
      // updates for as long as it is waiting.
      gpsReceiver.removeListener(screen);
   }
}
