/*
 * Exposes a record store to RecordBufferedStream through a RecordStoreReader, using a 4096-byte
 * buffer. RecordStoreException is wrapped as WrappedIOException, and a missing store becomes
 * StoreNotFoundException so callers can tell an absent store apart from other failures.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

class RecordStoreBuffer extends RecordBufferedStream {
	private final RecordStoreReader store;

	RecordStoreBuffer(String name) throws WrappedIOException {
		super(4096);

		try {
			store = new RecordStoreReader(name);
		} catch (RecordStoreNotFoundException e) {
			throw new StoreNotFoundException(e);
		} catch (RecordStoreException e) {
			throw new WrappedIOException(e);
		}
	}

	public void close() throws WrappedIOException {
		try {
			store.close();
		} catch (RecordStoreException e) {
			throw new WrappedIOException(e);
		}
	}

	/**
	 * The length is the count reported by the reader.
	 */
	protected long length() {
		return store.getCount();
	}

	protected int readRecord(byte[] record) throws WrappedIOException {
		try {
			return store.readRecord(record);
		} catch (RecordStoreException e) {
			throw new WrappedIOException(e);
		}
	}

	/**
	 * Seeking is passed straight to the reader's skip with the given offset.
	 */
	protected void seek(long offset) throws WrappedIOException {
		try {
			store.skip(offset);
		} catch (RecordStoreException e) {
			throw new WrappedIOException(e);
		}
	}
}
