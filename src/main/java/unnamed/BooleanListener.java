/*
 * Callback contract notified with a new on or off state.
 */
package unnamed;

public interface BooleanListener {
	public void onChanged(boolean onOff);
}
