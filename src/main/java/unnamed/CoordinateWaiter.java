/*
 * Runs as a background task that waits for a location fix from a LocationSource, and offers static
 * helpers that drive that wait through dialogs. isAvailable registers the waiter as a listener,
 * starts the source and blocks on lock until onGpsEvent clears waiting or the task stops, and it
 * removes the listener on every exit. onGpsEvent stores a received coordinate or, on loss events,
 * uses persistent and retriesLeft to decide whether to keep waiting, then wakes the waiting
 * thread. obtainCoordinate uses the source's status code to choose between returning at once and
 * calling waitForCoordinate.
 */
package unnamed;

import java.io.IOException;

public class CoordinateWaiter extends Task implements GpsListener {
   private int retriesLeft;
   private volatile GeoCoordinate coordinate;
   private final LocationSource reader;
   private volatile boolean waiting;
   private final boolean waitForFix;
   private final boolean persistent;
   private final Object lock;

   private CoordinateWaiter(LocationSource positioner, boolean persistent) {
      this(positioner, true, persistent);
   }

   private CoordinateWaiter(LocationSource positioner) {
      this(positioner, false, false);
   }

   private CoordinateWaiter(LocationSource positioner, boolean waitForFix, boolean persistent) {
      this.reader = positioner;
      this.waitForFix = waitForFix;
      this.persistent = persistent;
      GeoCoordinate pos = new GeoCoordinate();
      this.reader.getCurrentCoordinate(pos);
      // A source whose current coordinate is zero in both parts gets effectively unlimited
      // retries. Otherwise only one loss event is tolerated.
      this.retriesLeft = pos.longitude == 0L && pos.latitude == 0L?Integer.MAX_VALUE:1;
      this.lock = new Object();
   }

   public synchronized void onGpsEvent(int event, Object[] param, LocationSource positioner) {
      synchronized(this.lock) {
         switch(event) {
         case -2147483647:
         case 536870914:
            this.coordinate = null;
            // The decrement is postfix and short-circuited. With retriesLeft 1, the first such
            // event keeps waiting and leaves 0, and the next one ends the wait. A non-persistent
            // waiter stops at once and its count is never touched.
            this.waiting = this.persistent && this.retriesLeft-- > 0;
            if(this.waiting && this.waitForFix) {
               if(event == 536870914) {
                  this.setTitle(StringTable.getString(146));
               } else {
                  this.setTitle(StringTable.getString(56));
               }
            }
            break;
         case 536870913:
         case 536870917:
            this.coordinate = (GeoCoordinate)param[0];
            this.waiting = false;
            break;
         case 536870915:
            this.setTitle(StringTable.getString(138));
            break;
         case 536870916:
            this.setTitle(StringTable.getString(this.persistent?136:139));
            this.waiting = this.persistent;
            break;
         case 536870918:
            this.waiting = this.persistent;
            break;
         default:
            break;
         }

         // Every event wakes the waiting thread, even one that changed nothing, because the wait
         // loop rechecks waiting and stopped itself.
         this.lock.notify();
      }

   }

   public void cancel() {
      super.cancel();
      // Wakes a thread blocked in isAvailable so that it re-evaluates its loop condition after the
      // cancel.
      synchronized(this.lock) {
         this.lock.notify();
      }
   }

   public boolean isAvailable() throws AppException2 {
      // Without waitForFix the source is only paused and the task succeeds at once. The waiter
      // built by startTracking takes this path.
      if(!this.waitForFix) {
         this.reader.pause();
         return true;
      } else {
         try {
            // The fields are reset before the listener is registered, so any event delivered after
            // registration is what the loop sees.
            this.coordinate = null;
            this.waiting = true;
            this.reader.addListener(this);
            this.reader.ensureRunning();
            synchronized(this.lock) {
               while(this.waiting && !this.stopped) {
                  // Each wait lasts at most two minutes, and the loop then rechecks its condition,
                  // so the total wait can be longer.
                  this.lock.wait(120000L);
               }
            }

            return !this.stopped;
         } catch (InterruptedException e) {
            return false;
         } finally {
            this.reader.removeListener(this);
         }
      }
   }

   public static GpsCoordinate obtainCoordinate(LocationSource loc) {
      GeoCoordinate pos = new GeoCoordinate();
      // Status 1 returns the current coordinate directly, statuses 2, 3 and 4 start a wait under
      // different title keys, and any other value yields null.
      switch(loc.getCurrentCoordinate(pos)) {
      case 1:
         return new GpsCoordinate(pos);
      case 2:
         return waitForCoordinate(loc, 136);
      case 3:
      case 4:
         return waitForCoordinate(loc, 137);
      default:
         return null;
      }
   }

   private static GpsCoordinate waitForCoordinate(LocationSource loc, int titleKey) {
      // The wait repeats until a coordinate arrives or the task does not complete. After a failed
      // attempt, it falls back only when a last position is known and askNoByKeys returns true.
      // With no known last position it simply tries again.
      do {
         CoordinateWaiter task = new CoordinateWaiter(loc, true);
         if(!BackgroundTask.runTaskByIdSimple(titleKey, task)) {
            return null;
         }

         GeoCoordinate pos = task.coordinate;
         if(pos != null) {
            return new GpsCoordinate(pos);
         }

         MessageDialog.showWarningKey(135);
      } while(!loc.isLastPositionKnown() || !MessageDialog.askNoByKeys(56, 140));

      // Fall back to the last known position.
      return new GpsCoordinate(loc.getLastPosition());
   }

   /**
    * Builds a menu of tile names, with an extra exit entry when the list task reports ready.
    * Picking the exit entry reruns the whole list task. Returns null if there is no engine, the
    * task fails, the list is empty, or the menu closes with no target.
    */
   private static NamedEntry chooseEntry() {
      while(true) {
         AppController app = AppController.getInstance();
         TileSource listTask = app.createEngine();
         if(listTask == null) {
            return null;
         }

         if(!BackgroundTask.runTaskByIdSimple(41, listTask)) {
            return null;
         }

         boolean allowExit = listTask.isReady();
         NamedEntry[] tiles = listTask.getTiles();
         LabeledValue[] items = new LabeledValue[tiles.length + (allowExit?1:0)];
         LabeledValue menuEntryExit = new LabeledValue(43);
         for(int i = 0; i < tiles.length; ++i) {
            items[i] = new LabeledValue(tiles[i].getName());
         }

         if(allowExit) {
            items[tiles.length] = menuEntryExit;
         }

         if(items.length == 0) {
            MessageDialog.showMessageKey(265);
            return null;
         }

         MenuEntry selection = app.getScreenManager().show(StringTable.getString(42), items).getSnapshot();
         if(selection.target == null) {
            break;
         }

         if(selection.target != menuEntryExit) {
            return tiles[selection.index];
         }
      }

      return null;
   }

   public static boolean startRecording(LocationSource loc) {
      MessageDialog.showMessageKey(142);
      startTracking(loc);
      NamedEntry log = chooseEntry();
      if(log == null) {
         return false;
      } else {
         try {
            // A failure to store the chosen entry is only logged, and the method still goes on to
            // wait for a fix.
            AppController.getInstance().getProfileStore().getGameState().setDevice(log);
         } catch (IOException e) {
            ErrorHandler.logNetworkError(e, 145);
         }

         // This waiter waits for a fix but is not persistent, so the first loss event ends its
         // wait.
         return BackgroundTask.runTaskByIdSimple(134, new CoordinateWaiter(loc, false));
      }
   }

   public static void startTracking(LocationSource loc) {
      BackgroundTask.runTaskByIdSimple(147, new CoordinateWaiter(loc));
   }
}
