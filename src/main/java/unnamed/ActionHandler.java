/*
 * Contract for code that acts on a ServerSession in three steps: prepare, run and cancel.
 */
package unnamed;

public interface ActionHandler {
   void onPrepare(ServerSession session);

   void onRun(ServerSession session);

   void onCancel(ServerSession session);
}
