/*
 * Holds the night-vision on/off state, loaded from and saved to one preference key, and the
 * foreground and background colors that follow it. toggle flips the state, recomputes the colors,
 * notifies registered listeners with the new value and writes the preference. A lock flag lets a
 * locking toggle block later non-locking toggles until unlock is called.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class NightVisionMode {
   private final PreferenceRegistry prefs;
   private boolean enabled;
   private int foregroundColor;
   private int backgroundColor;
   private boolean locked = false;
   private final Vector listeners;

   NightVisionMode(PreferenceRegistry prefs) {
      this.prefs = prefs;
      this.listeners = new Vector();
      this.enabled = prefs.getBoolean("mapview.nightvision.1", false);
      this.updateColors();
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   // While locked, only a locking call may toggle the mode.
   public synchronized void toggle(boolean lock) {
      if(this.locked && !lock) {
         return;
      }
      // locked takes the passed value. A non-locking call gets this far only when the mode is not
      // locked, so only unlock clears a lock.
      this.locked = lock;
      this.enabled = !this.enabled;
      this.updateColors();
      this.notifyListeners();
      AppController.getInstance().getGaugeHandler();
      this.prefs.putBoolean("mapview.nightvision.1", this.enabled);
   }

   private void updateColors() {
      if(this.enabled) {
         // When enabled, the background is slot 5 and the foreground is its RGB inverse (XOR with
         // 0xFFFFFF). When disabled, slot 5 is drawn on slot 4.
         this.foregroundColor = PaletteStore.paletteSlot5 ^ 16777215;
         this.backgroundColor = PaletteStore.paletteSlot5;
      } else {
         this.foregroundColor = PaletteStore.paletteSlot5;
         this.backgroundColor = PaletteStore.paletteSlot4;
      }

   }

   public int getBackgroundColor() {
      return this.backgroundColor;
   }

   public int getForegroundColor() {
      return this.foregroundColor;
   }

   private void notifyListeners() {
      synchronized(this.listeners) {
         // Listeners are called while the list monitor is held, so add and remove calls from other
         // threads wait until notification ends.
         Enumeration en = this.listeners.elements();

         while(en.hasMoreElements()) {
            ((BooleanListener)en.nextElement()).onChanged(this.enabled);
         }

      }
   }

   public void addListener(BooleanListener listener) {
      synchronized(this.listeners) {
         // Adding the same listener twice has no effect, so each listener is notified at most once
         // per toggle.
         if(!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
         }

      }
   }

   public void removeListener(BooleanListener listener) {
      synchronized(this.listeners) {
         this.listeners.removeElement(listener);
      }
   }

   public void unlock() {
      this.locked = false;
   }
}
