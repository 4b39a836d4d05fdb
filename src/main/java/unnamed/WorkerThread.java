/*
 * A Worker that reports throwables to the user as an error dialog titled with string 103.
 */
package unnamed;

public class WorkerThread extends Worker {
	public WorkerThread(final Task2 backgroundTask2, final String s, final ThreadPool threadPool) {
		super(backgroundTask2, s, threadPool);
	}

	public WorkerThread(final String s, final ThreadPool threadPool) {
		super(s, threadPool);
	}

	protected boolean exceptionHandler(final Throwable t) {
		final StringBuffer sb = new StringBuffer();
		// For OutOfMemoryError only message 540 is shown, without exception text. Other throwables
		// show message 539 followed by their toString.
		if (t instanceof OutOfMemoryError) {
			sb.append(StringTable.getString(540));
		}
		else {
			sb.append(StringTable.getString(539)).append("\n\nException: ").append(t);
		}
		AppController.getInstance().showError(StringTable.getString(103), sb.toString());
		return false;
	}
}
