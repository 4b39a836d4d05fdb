package unnamed;

/**
 * Holds the loaded tracks, routes, waypoints, settings and their combined bounding box.
 */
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
		this.tracks = new ItemAdapter(null);
		this.routes = new StringLookup(null);
		this.waypoints = new StringResultHolder(null);
		this.settings = new ItemGroup(null);
	}

	public ItemLoader getTracks()
	{
		return tracks;
	}

	public TextLookup getRoutes()
	{
		return routes;
	}

	public LabelSource getWaypoints()
	{
		return waypoints;
	}

	public BoundingBox getMeta()
	{
		return meta;
	}

	/**
	 * One header object is reused for every track, so a callback that keeps it sees it overwritten
	 * on the next step.
	 */
	public void onEvent(ProgressCallback progress)
	{
		int count = tracks.getCount();
		ParsedHeader header = new ParsedHeader();
		for(int i = 0; i < count; i++) {
			tracks.loadItem(i, header);
			progress.onProgress(header, i);
		}
	}

	public EventHandler getSettings()
	{
		return settings;
	}

	/**
	 * Merges another context into this one; the bounding box grows to include the other box rather
	 * than being replaced.
	 */
	public void copyFrom(AppContext records)
	{
		routes.addAll(records.getRoutes());
		waypoints.addAll(records.getWaypoints());
		tracks.addAll(records.getTracks());
		settings.addAll(records.getSettings());
		meta.includeBox(records.getMeta());
	}

}
