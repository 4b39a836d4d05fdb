/*
 * No-op ActionListener and SelectionListener whose only state is the last GameState passed to
 * onEvent, which onClose clears again.
 */
package unnamed;

public class EmptyListener implements ActionListener, SelectionListener
{
	private GameState target;

	public void onItemSelected(int itemIndex)
	{
	}

	public void onItemDeselected(int itemIndex)
	{
	}

	public void onClose()
	{
		this.target = null;
	}

	public void onHide()
	{
	}

	public void onEvent(GameState state, Object data)
	{
		this.target = state;
	}

	public void onShow()
	{
	}
	
	public void onIndexSelected(int selected)
	{
	}
}
