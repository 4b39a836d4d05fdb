/*
 * Pairs a handler with its payload, plus a mutable count and priority. isLowerPriority compares
 * only the priority numbers.
 */
package unnamed;

class QueueEntry {
   final QueueHandler handler;
   final Object payload;
   int count;
   long priority;

   QueueEntry(QueueHandler handler, Object payload) {
      this.handler = handler;
      this.payload = payload;
   }

   boolean isLowerPriority(QueueEntry other) {
      return this.priority < other.priority;
   }
}
