/*
 * Declares stopping, position lookups that return GameState arrays, a snapshot and release.
 */
package unnamed;

public interface DataSource {
	void stop();

	GameState[] findItems(final Position p0);

	RouteIndex getSnapshot();

	void release();
}
