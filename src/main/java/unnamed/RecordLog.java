package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Writes log entries to a series of record stores
 * 
 */
public final class RecordLog extends RecordStoreFile
{
	/**
	 * Starts a fresh log: every existing store with this base name is deleted, and record 1 of
	 * store 0 holds a header marked -1, meaning unfinished.
	 */
	RecordLog(String baseName) throws RecordStoreException
	{
		super(baseName);
		RecordStoreFile.deleteAllStores(baseName);
		recordStore = RecordStore.openRecordStore(RecordStoreFile.recordStoreName(baseName, recordSize), true);
		byte[] b = buildHeader(-1);
		recordStore.addRecord(b, 0, b.length);
		recordCount++;
	}

	/**
	 * Writes a record log header to a byte array
	 *
	 * @param typeKind   the header type; {@code -1} while the log is being written, {@code 1} once it has been finished
	 * @return the header bytes
	 */
	private byte[] buildHeader(int typeKind)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(b);
		try
		{
			// Header layout: 1 type byte, 1 zero byte, then a 4-byte capacity, 6 bytes in total.
			// The IOException cannot occur with an in-memory stream.
			dos.writeByte((byte) typeKind);
			dos.writeByte(0);
			dos.writeInt(capacity);
			dos.close();
		}
		catch(IOException ioe)
		{
		}

		return b.toByteArray();
	}

	/**
	 * Appends a buffer (array of bytes) that contains a log entry to the record log. After 24 records a new
	 * record store is started.
	 * 
	 * @param _data the data to add to the log
	 * @param _len the size of the valid data in the buffer
	 */
	final void append2(byte[] _data, int _len) throws RecordStoreException
	{
		// Each store holds 24 records; store 0 counts its header as one of them. A leftover store
		// with the next index is replaced.
		if(this.recordCount == 24)
		{
			this.recordStore.closeRecordStore();
			this.recordStore = null;

			final int recordSize = ++this.recordSize;
			final String recordStoreName = RecordStoreFile.recordStoreName(this.name, recordSize);
			// delete the old record store, if it exists
			try
			{
				RecordStore.deleteRecordStore(recordStoreName);
			}
			catch(RecordStoreNotFoundException rsnfe)
			{
				// it's okay...ignore
			}
			// create the new record store
			this.recordStore = RecordStore.openRecordStore(recordStoreName, true);
			this.recordCount = 0;
		}

		this.recordStore.addRecord(_data, 0, _len);
		this.recordCount++;
		// capacity totals the payload bytes written, and flushHeader records it in the header.
		this.capacity += _len;
	}

	/**
	 * Writes the final header to the first record store and closes it
	 */
	final void flushHeader() throws RecordStoreException
	{
		if(recordStore == null)
		{
			return;
		}
		// Only store 0 holds the header, so it is reopened when writing has moved on to a later
		// store. Afterwards the log is closed and further appends fail.
		if(recordSize > 0)
		{
			recordStore.closeRecordStore();
			recordStore = null;
			recordStore = RecordStore.openRecordStore(recordStoreName(name, 0), false);
		}
		byte[] b = buildHeader(1);
		try
		{
			recordStore.setRecord(0 + 1, b, 0, b.length);
		}
		finally
		{
			recordStore.closeRecordStore();
			recordStore = null;
		}
	}
}
