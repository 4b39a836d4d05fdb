/*
 * Listener tied to a MapMenuController whose event callback does nothing.
 */
package unnamed;

class NoopListener extends EmptyListener {
   private final MapMenuController target;

   NoopListener(MapMenuController target) {
      this.target = target;
   }

   public void onEvent(GameState source, Object type) {
   }
}
