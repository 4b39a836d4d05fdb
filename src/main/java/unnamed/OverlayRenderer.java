package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Used for overlaying extra information on the display.
interface OverlayRenderer {
	void render(Image display, Transform2D transform, Vector tags);
	void clear();
}
