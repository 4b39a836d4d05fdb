package unnamed;

/**
 * Callback that receives one record per event.
 */
public interface Listener {
	/**
	 * Handles an event for the given record.
	 * @param record record passed with the event
	 */
	void onEvent(Record record);
}
