/*
 * Context contract exposing settings, scheduler, resources and screen bounds; also a Listener2.
 */
package unnamed;

public interface AppContext extends Listener2
{
	TextLookup getSettings();

	LabelSource getScheduler();

	ItemLoader getResources();

	BoundingBox getScreen();
}
