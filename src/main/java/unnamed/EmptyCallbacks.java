/*
 * AbstractStep whose progress, start, pause and finish callbacks all do nothing.
 */
package unnamed;

public class EmptyCallbacks extends AbstractStep {
	public void setProgress(int progress) {
	}

	public void finish() {
	}

	public void start() {
	}

	public void pause() {
	}
}
