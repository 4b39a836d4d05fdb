package unnamed;

import com.nokia.mid.ui.DeviceControl;

/**
 * Sets the level of the display lights on a Nokia handset.
 */
public final class VibrationFeedback extends IntValueItem {
   protected VibrationFeedback() {
   }

   protected void onValueChanged(int newValue) {
      // Light 0 is set to the new value.
      DeviceControl.setLights(0, newValue);
   }

   public long getDelay() {
      return 14000L;
   }
}
