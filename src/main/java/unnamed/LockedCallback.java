/*
 * Forwards list and event callbacks to a MapController. Selecting an index clears the controller's
 * primary tile, and an event sets the tile to the event's state, each while holding the
 * controller's lock. Showing or hiding refreshes the controller's trip listener when one is set.
 */
package unnamed;

class LockedCallback implements ActionListener {
   private final MapController owner;

   LockedCallback(MapController owner) {
      this.owner = owner;
   }

   public void onIndexSelected(int itemIndex) {
      try {
         // Unlocking sits in the finally block, so the lock is released even if setting the tile
         // fails. Checked exceptions are then swallowed, while runtime exceptions still propagate.
         MapController.lockOf(this.owner).lock();

         try {
            MapController.setPrimaryTile(this.owner, null);
         } finally {
            MapController.lockOf(this.owner).unlock();
         }
      } catch (RuntimeException ex) { throw ex; } catch (Exception ex) {
      }
   }

   public void onShow() {
      TripListener s = MapController.callbackOf(this.owner);
      if (s != null) {
         s.refresh();
      }
   }

   public void onEvent(GameState state, Object value) {
      try {
         MapController.lockOf(this.owner).lock();

         try {
            MapController.setPrimaryTile(this.owner, state);
         } finally {
            MapController.lockOf(this.owner).unlock();
         }
      } catch (RuntimeException ex) { throw ex; } catch (Exception ex) {
      }
   }

   public void onHide() {
      TripListener s = MapController.callbackOf(this.owner);
      if (s != null) {
         s.refresh();
      }
   }

   public void onClose() {
   }
}
