package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends ViewComponent implements OverlayRenderer {

	private BufferedPainter renderer;
	private final Object lock = new Object();
	private Image image;
	private Transform2D viewport;
	private Transform2D pendingViewport;
	private RouteKey markers[];
	/** Night colours, as last forwarded to the painter. */
	private boolean night;
	/** The last view submitted, for a painter set up again by {@link #reload()}. */
	private Position request;
	private final DataSource source;

	/**
	 * The painter's worker is paused before it starts, so nothing renders until a request or
	 * resume arrives.
	 */
	public MapCanvas(DataSource source) {
		this.source = source;
		startPainter();
	}

	private void startPainter() {
		renderer = new BufferedPainter(AppController.getInstance().getMainContext(), source);
		renderer.setListener(this);
		renderer.pauseWorker();
		renderer.start();
	}

	public void submit(Position position) {
		request = new Position(position);
		renderer.renderRequest(new Position(position));
	}

	/**
	 * Sets up a new painter, as the constructor does, after destroyRenderer ended the old one
	 * (a new map file was read), and hands it the size, colours and view of the old one.
	 */
	public void reload() {
		startPainter();
		renderer.setNightMode(night);
		if (getWidth2() > 0 && getHeight() > 0) {
			renderer.resize(getWidth2(), getHeight());
		}
		if (request != null) {
			renderer.renderRequest(request);
		}
	}

	/**
	 * Paints only the clipped part of the last finished image, or message box 333 before any image
	 * exists.
	 */
	void paintContent(Graphics graphics) {
		synchronized (lock) {
			if (image == null) {
				GraphicsUtils.drawMessageBox(graphics, 333, getWidth2(), getHeight());
				return;
			}
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			// Anchor 20 is TOP|LEFT, so the region is copied to the same coordinates.
			graphics.drawRegion(image, clipX, clipY, graphics.getClipWidth(), graphics.getClipHeight(), 0, clipX, clipY, 20);
			// The viewport of the drawn image becomes the visible one
			viewport = pendingViewport;
		}
		return;
	}

	void setSize(int i, int j) {
		super.setSize(i, j);
		renderer.resize(i, j);
	}

	public Transform2D getViewport() {
		synchronized (lock) {
			return viewport;
		}
	}

	public RouteKey[] getMarkers() {
		synchronized (lock) {
			return markers;
		}
	}

	public void resumeRendering() {
		renderer.requestRepaint();
	}

	/**
	 * Called by the painter: it copies the transform and markers under the lock, then repaints
	 * outside it to avoid holding the lock during the repaint.
	 */
	public void render(Image image1, Transform2D transform2d, Vector vector) {
		synchronized (lock) {
			image = image1;
			pendingViewport = new Transform2D(transform2d);
			markers = new RouteKey[vector.size()];
			vector.copyInto(markers);
		}
		super.repaintAll();
	}

	/**
	 * Draws message 317 into the current image; nothing happens before the first render.
	 */
	public void clear() {
		synchronized (lock) {
			if (image != null)
				GraphicsUtils.drawMessageBox(image.getGraphics(), 317, getWidth2(), getHeight());
		}
	}

	public void onTick2() {
		renderer.requestFlush();
	}

	/**
	 * The flag is the night-vision state, forwarded by the overlay canvas.
	 */
	protected void onVisibilityChanged(boolean flag) {
		night = flag;
		renderer.setNightMode(flag);
	}

	public boolean isNightMode() {
		return night;
	}

	/**
	 * Forgets the selected street, tile and road number.
	 */
	public void clearState() {
		renderer.clearSelection();
	}

	public void destroyRenderer() {
		renderer.killWorker();
	}
}
