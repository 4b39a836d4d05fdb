/*
 * Contract a playback controller implements to be driven over a segment source: transport
 * commands, speed, zoom and mode settings, and periodic progress updates.
 */
package unnamed;

public interface PlayerControls {
	public void getDelay();
	public void setSource(SegmentRef source);
	public void setPosition(GeoCoordinate position);
	public void stop();
	public void update(boolean refresh, long progress, long total, long time);
	public void seek(long position);
	public void pause();
	public void resume();
	public boolean isInRange(long lastSeek, long endSeek);
	public void setSpeed(long speed);
	public void setZoom(long zoom);
	public void setMode(int mode);
}
