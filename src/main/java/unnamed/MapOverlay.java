/*
 * View component that shows a position on a map canvas, with a crosshair or image marker plus
 * latitude and longitude labels near the top. paintContent projects the position through the
 * canvas viewport, and draws nothing until a position is set and a viewport exists. When pointer
 * input is supported and the overlay is not dirty, the marker goes at the stored marker offset
 * instead of the projected point. The overlay also holds a center point, a radius derived from the
 * width, and an optional target. takeTarget hands out the target, or a copy of the position, once
 * per requestTarget.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapOverlay extends ViewComponent {
   private int textTop = 6;
   private volatile boolean hasPosition;
   private boolean visible = true;
   private final GeoCoordinate position;
   private GeoCoordinate previousPosition;
   private final MapCanvas canvas;
   private boolean targetRequested;
   private final FixedPoint screenPoint;
   private int centerX;
   private int centerY;
   private ProfileData target;
   private int radius;
   private int markerOffsetX;
   private int markerOffsetY;
   private volatile boolean dirty = false;

   public MapOverlay(MapCanvas canvas) {
      this.canvas = canvas;
      this.position = new GeoCoordinate();
      this.screenPoint = new FixedPoint();
   }

   void paintContent(Graphics g) {
      Transform2D transform = this.canvas.getViewport();
      if(this.hasPosition && transform != null) {
         // screenPoint is reused on every paint. px and py are used only when the marker follows
         // the projected point.
         transform.transformVector(this.position, this.screenPoint);
         int px = this.screenPoint.getIntX();
         int py = this.screenPoint.getIntY();
         this.drawCoordinates(this.position, g);
         if(this.isVisible2()) {
            if(this.supportsPointer() && !this.isDirty()) {
               this.drawMarker(g, this.getMarkerOffsetX(), this.getMarkerOffsetY());
            } else if(this.isVisible2()) {
               this.drawMarker(g, px, py);
            }

         }
      }
   }

   /**
    * Draws the latitude label first, then the longitude label.
    */
   private void drawCoordinates(GeoCoordinate coord, Graphics graphics) {
      // coord is the overlay's own position object here, so getPreviousPosition returns that same
      // live object rather than a snapshot.
      this.previousPosition = coord;
      StringBuffer buffer = new StringBuffer();
      GeoCoordinate.appendLatitude(buffer, coord.latitude);
      String firstString = buffer.toString();
      buffer.delete(0, buffer.length());
      GeoCoordinate.appendLongitude(buffer, coord.longitude);
      String secondString = buffer.toString();
      graphics.setColor(12632256);

      Font font = graphics.getFont();
      int stringWidth = Math.max(font.stringWidth(firstString), font.stringWidth(secondString));
      // Example: with width 240 and labels at most 70 wide, the gap is (240 − 140) / 3 = 33. The
      // labels then sit on one row at x 33 and x 2 × 33 + 70 = 136.
      int extraSpace = (this.getWidth2() - 2 * stringWidth) / 3;
      if(extraSpace <= 0) {
         // Retry with a smaller font when both labels do not fit side by side.
         font = Fonts.LABEL_FONT;
         stringWidth = Math.max(font.stringWidth(firstString), font.stringWidth(secondString));
         extraSpace = (this.getWidth2() - 2 * stringWidth) / 3;
      }

      int x1;
      int y1;
      int x2;
      int y2;
      if(extraSpace > 0) {
         x1 = extraSpace;
         y1 = this.textTop;
         x2 = 2 * extraSpace + stringWidth;
         y2 = this.textTop;
      } else {
         // If even the smaller font leaves no gap, the labels are stacked on two rows at x 5, with
         // the second row one font height plus 2 lower.
         x1 = 5;
         y1 = this.textTop;
         x2 = 5;
         y2 = this.textTop + font.getHeight() + 2;
      }

      graphics.setFont(font);
      // Light grey rounded boxes go behind each label, then black text is drawn on top. Anchor 20
      // is TOP|LEFT.
      graphics.fillRoundRect(x1, y1, stringWidth, font.getHeight(), 5, 5);
      graphics.fillRoundRect(x2, y2, stringWidth, font.getHeight(), 5, 5);
      graphics.setColor(0);
      graphics.drawString(firstString, x1, y1, 20);
      graphics.drawString(secondString, x2, y2, 20);
   }

   private void drawMarker(Graphics graphics, int x, int y) {
      DialogFactory delegate = this.getOwnerDelegate();
      // The image is chosen by the enabled state. If the cache has no image, a blue circle with a
      // center dot and crosshair is drawn instead.
      Image markerImage = this.isEnabled()? delegate.getImage(ImageCache.markerInverted): delegate.getImage(ImageCache.marker);
      if(markerImage == null) {
         int radius = 9;
         int armLength = 11;
         graphics.setColor(255);
         graphics.drawArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
         graphics.drawArc(x - 2, y - 2, 4, 4, 0, 360);
         graphics.drawLine(x, y - armLength, x, y + armLength);
         graphics.drawLine(x - armLength, y, x + armLength, y);
      } else {
         // Anchor 3 is HCENTER|VCENTER, so the image is centered on the point.
         graphics.drawImage(markerImage, x, y, 3);
      }
   }

   public void setPosition(GeoCoordinate position) {
      this.position.copyFrom(position);
      // hasPosition is set after the coordinate, so a paint that sees the volatile flag also sees
      // the coordinate.
      this.hasPosition = true;
      this.repaintAll();
   }

   public void refresh() {
      this.repaintAll();
   }

   public void setCoordinate(long lon, long lat) {
      this.position.longitude = lon;
      this.position.latitude = lat;
      this.hasPosition = true;
      this.repaintAll();
   }

   public void copyPositionTo(GeoCoordinate position) {
      position.copyFrom(this.position);
   }

   public GeoCoordinate getPosition() {
      // Returns the live object, so a caller that changes it moves the marker at the next paint.
      return this.position;
   }

   public long getPrimaryValue() {
      return this.position.longitude;
   }

   public long getSecondaryValue() {
      return this.position.latitude;
   }

   public int getRadius() {
      return this.radius;
   }

   public GpsCoordinate takeTarget() {
      // One-shot: the request is cleared, so later calls return null until requestTarget runs
      // again. With no target, the current position is wrapped in a new GpsCoordinate.
      if(!this.targetRequested) {
         return null;
      } else {
         this.targetRequested = false;
         return this.hasTarget()?this.getTargetItem():new GpsCoordinate(this.position);
      }
   }

   public void requestTarget() {
      this.targetRequested = true;
   }

   void setSize(int width, int height) {
      super.setSize(width, height);
      this.centerX = width / 2;
      this.centerY = height / 2;
      // Setting the size recenters the overlay and sets the radius to 15% of the width, for
      // example 36 for a width of 240.
      this.radius = width * 15 / 100;
   }

   public void recenter() {
      this.centerX = this.getWidth2() / 2;
      this.centerY = this.getHeight() / 2;
   }

   public int getCenterX() {
      return this.centerX;
   }

   public void setCenterX(int centerX) {
      this.centerX = centerX;
   }

   public int getCenterY() {
      return this.centerY;
   }

   public void setCenterY(int centerY) {
      this.centerY = centerY;
   }

   public boolean hasTarget() {
      return this.target != null;
   }

   public void setTarget(ProfileData item) {
      this.target = item;
   }

   public ProfileData getTargetItem() {
      // The target must be set first (see hasTarget). The caller receives a copy made by copy().
      return (ProfileData)this.target.copy();
   }

   public GeoCoordinate getPreviousPosition() {
      return this.previousPosition;
   }

   public void setMarkerOffsetX(int markerOffsetX) {
      this.markerOffsetX = markerOffsetX;
   }

   public int getMarkerOffsetX() {
      return this.markerOffsetX;
   }

   public void setMarkerOffsetY(int markerOffsetY) {
      this.markerOffsetY = markerOffsetY;
   }

   public int getMarkerOffsetY() {
      return this.markerOffsetY;
   }

   public void setTextOffset(int offset) {
      // The offset is added to the default label top of 6 pixels.
      this.textTop = 6 + offset;
   }

   public void setDirty(boolean dirty) {
      this.dirty = dirty;
   }

   public boolean isDirty() {
      return this.dirty;
   }

   public void setVisible2(boolean visible) {
      this.visible = visible;
   }

   public boolean isVisible2() {
      return this.visible;
   }
}
