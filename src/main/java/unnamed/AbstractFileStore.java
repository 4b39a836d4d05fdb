/*
 * Keeps track of which named entries are open, so that reads and writes on the same name cannot
 * clash. It counts open readers per name and marks a name while a writer has it open. Both maps
 * are read and changed only inside blocks synchronized on the shared lock. Subclasses supply
 * list() and openEntry. The streams it returns are given the store and the name along with the
 * underlying stream.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class AbstractFileStore {
	protected final Object lock;
	/**
	 * Maps a name to an Integer count of open readers; two successful openInput calls on the same
	 * name leave 2.
	 */
	protected final Hashtable readCounts;
	/**
	 * Maps a name to Integer 1 while an output stream for it is open.
	 */
	protected final Hashtable writeLocks;

	protected AbstractFileStore() {
		this.lock = new Object();
		this.readCounts = new Hashtable();
		this.writeLocks = new Hashtable();
	}

	public abstract String[] list();

	/**
	 * Java monitors are reentrant, so methods that already hold the lock can call this.
	 */
	protected boolean isOpen(final String s) {
		synchronized (this.lock) {
			return this.writeLocks.containsKey(s)
					|| this.readCounts.containsKey(s);
		}
	}

	protected abstract StorageFile openEntry(final String p0);

	private StorageFile fetchEntry(final String s) {
		return this.openEntry(s);
	}

	/**
	 * Returns null while a writer has the name open; otherwise returns the size reported by the
	 * subclass entry.
	 */
	public Integer getLength(final String s) throws WrappedIOException {
		synchronized (this.lock) {
			if (this.writeLocks.containsKey(s)) {
				return null;
			}
			return new Integer(this.fetchEntry(s).getSize());
		}
	}

	public boolean exists(final String s) throws WrappedIOException {
		synchronized (this.lock) {
			return this.isOpen(s) || this.fetchEntry(s).exists();
		}
	}

	/**
	 * Deletes the entry unless it is open; true if anything was deleted.
	 */
	public boolean isWritable(final String s) {
		synchronized (this.lock) {
			if (this.isOpen(s)) {
				return false;
			}
			return this.fetchEntry(s).isAvailable();
		}
	}

	/**
	 * deleteStore, deleteRecord and delete all share isWritable's result, and so refuse any open
	 * name.
	 */
	public boolean deleteStore(final String s) { return this.isWritable(s); }

	public boolean deleteRecord(final String s) { return this.isWritable(s); }

	public boolean delete(final String s) { return this.isWritable(s); }

	/**
	 * Only an open writer blocks reading, so several readers may share a name. The count is raised
	 * only after the entry's stream opens, so a failed open leaves the counts unchanged.
	 */
	public InputStream openInput(final String s) throws WrappedIOException {
		synchronized (this.lock) {
			if (this.writeLocks.containsKey(s)) {
				return null;
			}
			final InputStream d = this.fetchEntry(s).openInput();
			final Integer n = (Integer) this.readCounts.get(s);
			this.readCounts.put(
					s,
					new Integer((n != null ? n.intValue() : 0) + 1));
			return new CountedInputStream(this, d, s);
		}
	}

	/**
	 * Any open reader or writer blocks this, so a writer always has the name to itself.
	 */
	public OutputStream openOutput(final String s) throws WrappedIOException {
		synchronized (this.lock) {
			if (this.isOpen(s)) {
				return null;
			}
			final OutputStream e = this.fetchEntry(s).openOutput();
			this.writeLocks.put(s, new Integer(1));
			return new TrackedOutputStream(this, e, s);
		}
	}
}
