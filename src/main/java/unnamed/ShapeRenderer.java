/*
 * Draws a marker polygon from fixed-point template points. projectPoints scales the points by the
 * two constructor sizes, rotates and translates them through a Transform2D, and stores the results
 * in integer screen arrays. draw fills a triangle fan from point 0, outlines the polygon in the
 * settings foreground colour, or does both. Rotation and offset changes reach the screen arrays
 * only when projectPoints runs, which happens when force is true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renderer of map marker symbols
 */
public class ShapeRenderer {

	public static final int FLAG_DRAW_SPLINE=0x1;
	public static final int FLAG_FILL_SPLINE=0x2;
	public static final int FLAG_DRAW_SPLINE_OPEN=0x4;

	/**
	 * Preset polygon points (fixed point)
	 */
	public static final FixedPoint[] presetTriangles={new FixedPoint(0L,-524288L),new FixedPoint(524288L,174762L),
			new FixedPoint(174762L,131072L),new FixedPoint(174762L,524288L),new FixedPoint(-174762L,524288L),
			new FixedPoint(-174762L,131072L),new FixedPoint(-524288L,174762L)};

	/**
	 * Preset polygon points (fixed point)
	 */
	public static final FixedPoint[] presetArrows={new FixedPoint(),new FixedPoint(0L,-524288L),
			new FixedPoint(-FixedMath.toFixed(1122570L)/10000000L,-FixedMath.toFixed(1545085L)/10000000L),
			new FixedPoint(-FixedMath.toFixed(4755283L)/10000000L,-FixedMath.toFixed(1545085L)/10000000L),
			new FixedPoint(-FixedMath.toFixed(1816356L)/10000000L,FixedMath.toFixed(590170L)/10000000L),
			new FixedPoint(-FixedMath.toFixed(2938926L)/10000000L,FixedMath.toFixed(4045085L)/10000000L),
			new FixedPoint(0L,FixedMath.toFixed(1909830L)/10000000L),
			new FixedPoint(FixedMath.toFixed(2938926L)/10000000L,FixedMath.toFixed(4045085L)/10000000L),
			new FixedPoint(FixedMath.toFixed(1816356L)/10000000L,FixedMath.toFixed(590170L)/10000000L),
			new FixedPoint(FixedMath.toFixed(4755283L)/10000000L,-FixedMath.toFixed(1545085L)/10000000L),
			new FixedPoint(FixedMath.toFixed(1122570L)/10000000L,-FixedMath.toFixed(1545085L)/10000000L),
			new FixedPoint(0L,-524288L)};

	private final FixedPoint[] points;
	private final int[] screenX;
	private final int[] screenY;
	private int fillColor;
	private final int flags;
	private final int radius;
	private final FixedPoint position;
	private long rotation;
	private final FixedPoint offset;
	private final FixedPoint scratch;

	public ShapeRenderer(int radius,int radius2,FixedPoint[] points,int flags,int fillColor) {
		// Holds the x and y scale factors that projectPoints uses, not a location on screen.
		this.position=new FixedPoint(FixedMath.toFixed(radius),FixedMath.toFixed(radius2));
		this.offset=new FixedPoint();
		this.scratch=new FixedPoint();
		this.points=points;
		this.flags=flags;
		this.fillColor=fillColor;
		// This is the length of the (radius, radius2) vector, found through a fixed-point square
		// root; for example, 3 and 4 give 5.
		this.radius=(int)FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(radius*radius+radius2*radius2)));
		this.screenX=new int[points.length];
		this.screenY=new int[points.length];
		// Projecting here makes the screen arrays valid before the first draw, with zero rotation
		// and zero offset.
		projectPoints();
	}

	/**
	 * Draw this shape
	 * 
	 * @param g
	 */
	public void draw(Graphics g) {

		// Nothing is drawn unless a draw or fill flag is set; FLAG_DRAW_SPLINE_OPEN on its own
		// draws nothing.
		if((flags&(FLAG_DRAW_SPLINE|FLAG_FILL_SPLINE))==0) {
			return;
		}

		int oldColor=g.getColor();

		// fill polygon
		if((flags&FLAG_FILL_SPLINE)!=0) {
			g.setColor(fillColor);
			// Each triangle is formed by point 0 and two consecutive points. Four points give the
			// triangles (0,1,2) and (0,2,3), and fewer than three points fill nothing.
			for(int i=2;i<points.length;i++) {
				g.fillTriangle(screenX[0],screenY[0],screenX[i-1],screenY[i-1],screenX[i],screenY[i]);
			}
		}

		// draw lines
		if((flags&FLAG_DRAW_SPLINE)!=0) {
			g.setColor(AppController.getInstance().getProfileStore().getSettingsHandler().getForegroundColor());
			// This loop draws only the edges between consecutive points from 1 onward; the edges
			// that touch point 0 are added below.
			for(int i=2;i<points.length;i++) {
				g.drawLine(screenX[i-1],screenY[i-1],screenX[i],screenY[i]);
			}
			// Without the open flag, the outline is closed by the edges 0→1 and last→0.
			if((flags&FLAG_DRAW_SPLINE_OPEN)==0 && points.length>1) {
				g.drawLine(screenX[0],screenY[0],screenX[1],screenY[1]);
				g.drawLine(screenX[points.length-1],screenY[points.length-1],screenX[0],screenY[0]);
			}
		}

		// Restores the caller's colour, because both branches change it.
		g.setColor(oldColor);
	}

	private void projectPoints() {
		Transform2D tr=new Transform2D();
		tr.scale(position.xFixed,position.yFixed);
		tr.rotate(rotation);
		tr.translate(offset.xFixed,offset.yFixed);
		for(int i=0;i<points.length;i++) {
			tr.transformPoint(this.points[i],scratch);
			screenX[i]=scratch.getIntX();
			screenY[i]=scratch.getIntY();
		}
	}

	/**
	 * Without force, the new angle is stored, but the screen arrays keep the old projection until
	 * a later forced call.
	 */
	public void setRotation(long val,boolean force) {
		this.rotation=val;
		if(force)
			projectPoints();
	}

	public void setOffset(int x,int y,boolean force) {
		this.offset.xFixed=FixedMath.toFixed(x);
		this.offset.yFixed=FixedMath.toFixed(y);
		if(force)
			projectPoints();
	}

	/**
	 * The fill colour is read at draw time, so it needs no reprojection.
	 */
	public void setFillColor(int color) {
		this.fillColor=color;
	}

}
