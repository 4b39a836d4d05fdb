/*
 * Draws three outline shapes, rotated by an angle offset, at a point above the middle of the
 * component. Once a source location and a viewport both exist, it also draws a cursor at the
 * source's projected screen position. syncTo derives the rotation from a position to the source
 * stored by setSource, minus a heading. The cursor is placed through the projection that setSize
 * creates, so setSize must run before any paint that has a source.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws rotated heading rings and a cursor marking the source location.
 */
public class ProgressIndicator extends ViewComponent {
   /**
    * Null until setSource is called; while it is null, no cursor is drawn.
    */
   private GeoCoordinate source;

   /**
    * Rotation applied to the rings: the angle towards the source minus the
    * provider heading.
    */
   private long offset;

   /**
    * Supplies the viewport transform used to place the cursor.
    */
   private final MapCanvas scene;
   private Projection panel;

   /**
    * Fixed-point outlines shared by all instances. arcA is symmetric about the vertical axis, and
    * arcB and arcC mirror each other across it.
    */
   final private static FixedPoint[] arcA;
   final private static FixedPoint[] arcB;
   final private static FixedPoint[] arcC;
   /**
    * Painted in array order, so the arcA shape at index two is drawn over the other two.
    */
   private ShapeRenderer[] rings = new ShapeRenderer[3];
   private final ShapeRenderer cursor;
   private final FixedPoint center;

   static {
      // Fixed-point outlines; stroke widths scale with Fonts.FIXED_STEP.
      arcA = new FixedPoint[] {
            new FixedPoint(0L, -209715L - 2L * Fonts.FIXED_STEP),
            new FixedPoint(524288L, 262144L),
            new FixedPoint(
                  524288L - 2L * Fonts.FIXED_STEP, 262144L),
            new FixedPoint(0L, -209715L),
            new FixedPoint(
                  -524288L + 2L * Fonts.FIXED_STEP, 262144L),
            new FixedPoint(-524288L, 262144L) };
      arcB = new FixedPoint[] {
            new FixedPoint(262144L, 65536L),
            new FixedPoint(262144L, 524288L),
            new FixedPoint(
                  262144L - Fonts.FIXED_STEP, 524288L),
            new FixedPoint(
                  262144L - Fonts.FIXED_STEP,
                  65536L - Fonts.FIXED_STEP) };
      arcC = new FixedPoint[] {
            new FixedPoint(-262144L, 65536L),
            new FixedPoint(-262144L, 524288L),
            new FixedPoint(
                  -262144L + Fonts.FIXED_STEP, 524288L),
            new FixedPoint(
                  -262144L + Fonts.FIXED_STEP,
                  65536L - Fonts.FIXED_STEP) };
   }

   public ProgressIndicator(MapCanvas scene) {
      super();
      this.rings[0] = new ShapeRenderer(36, 96, arcB, 3, 23483);
      this.rings[1] = new ShapeRenderer(36, 96, arcC, 3, 23483);
      this.rings[2] = new ShapeRenderer(36, 96, arcA, 3, 23483);
      this.cursor = new ShapeRenderer(
            20, 20, ShapeRenderer.presetArrows, 7, 16777215);
      this.scene = scene;
      this.center = new FixedPoint();
   }

   void paintContent(Graphics g) {
      for (int i = 0; i < this.rings.length; ++i) {
         rings[i].setRotation(offset, false);
         // The offset is recomputed on every paint, so size changes take effect at once. For
         // example, a 176 by 208 area centers the shapes at (88, 84).
         this.rings[i].setOffset(getWidth2() / 2, getHeight() / 2 - 20, true);
         this.rings[i].draw(g);
      }

      // The viewport maps the source into the scene's coordinates; without a viewport or a source,
      // only the shapes are drawn.
      Transform2D state = this.scene.getViewport();

      if (this.source != null && state != null) {
         state.transformVector(
               this.source, this.center);

         // The panel built by the latest setSize turns these scene coordinates into screen
         // coordinates.
         int xOrigin = this.center.getIntX();
         int yOrigin = this.center.getIntY();
         this.cursor.setOffset(
               panel.projectX(xOrigin, yOrigin), panel.projectY(xOrigin, yOrigin), true);
         this.cursor.draw(g);
      }
   }

   public void setSource(GpsCoordinate location) {
      // Keeps a new GeoCoordinate built from the location rather than the caller's object.
      source = new GeoCoordinate(location);
   }

   public void syncTo(final GeoCoordinate source, final long providerHeading) {
      offset = Transform2D.angleBetween(source, this.source)
               - providerHeading;
   }

   void setSize(int width, int height) {
      super.setSize(width, height);
      // Replaced on every size change. A setActive call made before the first setSize has no
      // effect, because panel is still null at that point.
      panel = new Projection(width, height);
   }

   public void setActive(final boolean visible) {
      if (panel != null) {
         panel.setEnabled(visible);
      }
   }
}
