package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Base for screens with a theme, a palette and a busy signal.
 */
public abstract class BaseScreen extends AbstractKeyHandler
{
	private final Signal progress = new Signal();
	private final Display display;
  protected final Theme context;
  protected final Palette resources;

	/**
	 * Instantiate this class
	 * @param context the theme providing the display
	 */
	public BaseScreen(Theme context)
	{
		this.display = context.getDisplay();
    this.context = context;
    this.resources = Colors2.getPalette();
	}
  
	/**
	 * Make this screen visible.
	 */
	protected final void showThis()
	{
		display.setCurrent(this);
	}

  /** Signals that the operation is in progress */
	protected final void beginBusy()
	{
		progress.await();
	}

  /** Signals that the operation has finished */
	protected final void endBusy()
	{
		progress.signal();
	}
}
