package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Base for screens with a theme, a palette and a busy signal.
 */
public abstract class BaseScreen extends AbstractKeyHandler
{
	private final Signal progress = new Signal();
	private final Display display;
  protected final DialogFactory imageCache;
  protected final CellRenderer theme;

	/**
	 * Instantiate this class
	 * @param context the theme providing the display
	 */
	public BaseScreen(DialogFactory context)
	{
		this.display = context.getDisplay();
    this.imageCache = context;
    this.theme = ThemePainter.getPalette();
	}
  
	/**
	 * Make this screen visible.
	 */
	protected final void showThis()
	{
		display.setCurrent(this);
	}

  /** Signals that the operation is in progress */
	protected final void beginBusy() throws InterruptedException
	{
		progress.await();
	}

  /** Signals that the operation has finished */
	protected final void endBusy()
	{
		progress.signal();
	}
}
