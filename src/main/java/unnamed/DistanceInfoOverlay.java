/*
 * Overlay that draws up to two outlined lines of text, a distance and a time, in the top-left
 * corner. setDistanceAndTime formats both values and drops any that is zero or negative. It then
 * records the wider line and repaints an area that covers both the old and the new text.
 * paintContent draws nothing at all unless a distance text is set, so a time is never shown on its
 * own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DistanceInfoOverlay extends ViewComponent {
   private int width = 0;
   private String distanceText;
   private String timeText;

   void paintContent(Graphics g) {
      if(this.distanceText != null) {
         int a = 0;
         int b = 16777215;
         if(this.isEnabled()) {
            // An XOR swap exchanges the two colors, so when the overlay is enabled the text and
            // outline colors are inverted.
            a ^= b;
            b ^= a;
            a ^= b;
         }

         g.setFont(Fonts.LARGE_PLAIN_FONT);
         int yPosition = 8;
         if(this.distanceText != null) {
            GraphicsUtils.drawOutlinedString(g, a, b, this.distanceText, 2, yPosition, 20);
            yPosition += Fonts.LARGE_PLAIN_FONT.getHeight();
         }

         if(this.timeText != null) {
            GraphicsUtils.drawOutlinedString(g, a, b, this.timeText, 2, yPosition, 20);
         }

      }
   }

   public void setDistanceAndTime(long distance, long time) {
      if(distance <= 0L) {
         this.distanceText = null;
      } else {
         this.distanceText = StringTable.getString(550) + FormatUtil.formatQuantity(distance, 1048576L, StringTable.getString(233), StringTable.getString(194));
      }

      if(time <= 0L) {
         this.timeText = null;
      } else {
         // The time is converted to fixed point and divided by 3600 before
         // FormatUtil.formatDuration formats it.
         this.timeText = StringTable.getString(279) + FormatUtil.formatDuration(FixedMath.toFixed(time) / 3600L);
      }

      int oldWidth = this.width;
      int newWidth = 0;
      if(this.distanceText != null) {
         newWidth = Fonts.LARGE_PLAIN_FONT.stringWidth(this.distanceText);
      }

      if(this.timeText != null) {
         newWidth = Math.max(newWidth, Fonts.LARGE_PLAIN_FONT.stringWidth(this.timeText));
      }

      this.width = newWidth;
      // The repaint area covers both the previous and the new text, including the outline.
      this.repaintRegion(0, 0, Math.max(oldWidth, newWidth) + 4, 2 * Fonts.LARGE_PLAIN_FONT.getHeight() + 10);
   }
}
