/*
 * Combines five collections (bounding box, items, string lookup, labels and a spatial index)
 * behind the AppContext interface. copyFrom merges another context's five parts into these,
 * growing the bounding box to include the other box. onEvent walks every item in order, and
 * getView returns the index only when it holds entries.
 */
package unnamed;

public class DataBundle
	implements AppContext
{

	private final BoundingBox meta;
	private final ItemAdapter tracks;
	private final StringLookup routes;
	private final StringResultHolder waypoints;
	private final ItemGroup settings;

	public DataBundle()
	{
		this.meta = new BoundingBox();
		this.tracks = new ItemAdapter();
		this.routes = new StringLookup();
		this.waypoints = new StringResultHolder();
		this.settings = new ItemGroup();
	}

	public ItemLoader getResources()
	{
		return tracks;
	}

	public TextLookup getSettings()
	{
		return routes;
	}

	public LabelSource getScheduler()
	{
		return waypoints;
	}

	public BoundingBox getScreen()
	{
		return meta;
	}

	/**
	 * A single ParsedHeader is reused for every item, so the callback receives the same object
	 * each time and must copy anything it wants to keep.
	 */
	public void onEvent(ProgressCallback progress)
	{
		int count = tracks.size();
		ParsedHeader header = new ParsedHeader();
		for(int i = 0; i < count; i++) {
			tracks.loadItem(i, header);
			progress.onProgress(header, i);
		}
	}

	/**
	 * The spatial index over all layers, or null when no layer has one; the caller then visits
	 * every item.
	 */
	public EventHandler getView()
	{
		return settings.size2() == 0 ? null : settings;
	}

	public void copyFrom(AppContext records)
	{
		routes.add(records.getSettings());
		waypoints.add(records.getScheduler());
		tracks.add(records.getResources());
		// The other context's getView may be null when it has no index; ItemGroup.add receives it
		// as it is.
		settings.add(records.getView());
		meta.includeBox(records.getScreen());
	}

}
