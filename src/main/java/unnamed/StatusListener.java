/*
 * Callback interface that receives one message string through onMessage.
 */
package unnamed;

public interface StatusListener {
	void onMessage(String msg);
}
