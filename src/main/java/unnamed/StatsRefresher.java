package unnamed;

/**
 * Ticker that updates statistics fields of an {@link InfoScreen} and triggers a repaint of the {@link InfoScreen}
 */
class StatsRefresher implements Ticker
{
	/** The screen whose fields are updated*/
	private final InfoScreen screen;

	StatsRefresher(InfoScreen screen)
	{
		this.screen = screen;
	}

	public long getDelay()
	{
		return 1000;
	}

	/**
	 * Runs once per second; all strings are built before the lock is taken, so the lock is held
	 * only while the fields are assigned.
	 */
	public void onTick()
	{
		String secs = StringTable.getString(275).trim();
		String kb = StringTable.getString(276).trim();
		String grouping = StringTable.getString(70).trim();
		// Odometer distances are fixed-point metres, shown in kilometres with 2 decimals; speeds are
		// fixed-point km/h.
		StringBuffer version = FormatUtil.formatDecimal(InfoScreen.getProfile(screen).getTotalDistance() / 1000, grouping, 2);
		version.append(' ');
		version.append(secs);
		StringBuffer serial = FormatUtil.formatDecimal(InfoScreen.getProfile(screen).getTripADistance() / 1000, grouping, 2);
		serial.append(' ');
		serial.append(secs);
		StringBuffer model = FormatUtil.formatDecimal(InfoScreen.getProfile(screen).getTripATime(), grouping, 0);
		model.append(' ');
		model.append(kb);
		StringBuffer imei = FormatUtil.formatDecimal(InfoScreen.getProfile(screen).getTripAAverage(true), grouping, 2);
		imei.append(' ');
		imei.append(kb);
		StringBuffer platformString = FormatUtil.formatDecimal(InfoScreen.getProfile(screen).getSpeed(), grouping, 0);
		platformString.append(' ');
		platformString.append(kb);

		// Locks on the screen so a paint that also holds it never sees a half-updated set of
		// fields.
		synchronized (screen)
		{
			InfoScreen.setVersion(screen, version.toString());
			InfoScreen.setSerial(screen, serial.toString());
			InfoScreen.setModel(screen, String.valueOf(GraphicsUtils.formatTime(InfoScreen.getProfile(screen).getTripADistanceFiltered(true) / 1000)));
			InfoScreen.setImei(screen, model.toString());
			InfoScreen.setLocale(screen, imei.toString());
			InfoScreen.setOperator(screen, platformString.toString());
		}

		screen.repaint();
	}
}
