/*
 * Pairs a ticker with a timestamp, which is zero unless the entry is created with the current
 * time.
 */
package unnamed;

public class TimedEntry {
	private final Ticker item;
	private long timestamp;

	public TimedEntry(Ticker item) {
		this(item, false);
	}

	public TimedEntry(Ticker item, boolean usecurrenttime) {
		this.item = item;
		timestamp = usecurrenttime ? System.currentTimeMillis() : 0L;
	}

	public Ticker getItem() {
		return item;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Equality compares only the items, so two entries for the same ticker are equal whatever
	 * their timestamps.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof TimedEntry) {
			TimedEntry temp = (TimedEntry) obj;
			return item.equals(temp.getItem());
		}
		return false;
	}
}
