/*
 * Wraps a phone number and command in a new SmsSender task.
 */
package unnamed;

public class TaskFactory {
	public static Task create(String phoneNumber, String command) {
		return new SmsSender(phoneNumber, command);
	}
}
