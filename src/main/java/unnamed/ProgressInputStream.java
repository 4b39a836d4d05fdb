/*
 * Counts bytes read and reports progress to a listener. setTotal reports the expected size up
 * front. The running count is then reported once at least 2048 bytes have built up since the last
 * report, and again whenever the count equals the total exactly.
 */
package unnamed;

import java.io.InputStream;

public class ProgressInputStream extends CountingInputStream {
   //~ Instance variables

   private final SelectionListener listener;
   private int pending;
   private int total;

   //~ Constructors

   public ProgressInputStream(InputStream in, SelectionListener listener) {
      super(in);
      this.listener = listener;
   }

   //~ Methods
   public final void setTotal(final int total) {
      this.total = total;
      listener.onItemSelected(total);
   }

   protected final void advanceCount(final int delta) {
      super.advanceCount(delta);
      pending += delta;

      // With reads of 1000 bytes, pending reaches 3000 before it passes 2048, so reports fire at
      // 3000 and 6000 bytes and once more at the total.
      if ((pending >= 2048) || m_count == total) {
         listener.onItemDeselected(m_count);
         pending = 0;
      }
   }
}
