/*
 * Keeps two byte values in the single-record store "nx.reginfo" and hands them out as strings.
 * getInstance builds the singleton once: it makes sure the store has a record, moves any
 * registered RegistrationInfo values into it, then loads the record into the fields. setValues and
 * clearValues rewrite record 1 right away. The record holds a short 0 and a boolean, followed by
 * the two arrays when the boolean is true.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AccountManager {

	private static AccountManager instance;
	private byte[] firstValue;
	private byte[] secondValue;

	private AccountManager() {
	}

	/**
	 * Both must be set; otherwise saveToStore writes only a false flag, so a lone value is not
	 * stored.
	 */
	public boolean hasValues() {
		return this.firstValue != null && this.secondValue != null;
	}

	public void setValues(String s1, String s2) throws WrappedIOException {
		try {
			this.firstValue = s1.getBytes("UTF-8");
			this.secondValue = s2.getBytes("UTF-8");
			saveToStore();
		} catch (UnsupportedEncodingException e) {
			throw new WrappedIOException(e.getMessage());
		}
	}

	public String getFirstValue() {
		if (this.firstValue != null) {
			return new String(this.firstValue);
		} else {
			return null;
		}
	}

	public String getSecondValue() {
		if (this.secondValue != null) {
			return new String(this.secondValue);
		} else {
			return null;
		}
	}

	public void clearValues() throws WrappedIOException {
		this.firstValue = null;
		this.secondValue = null;
		saveToStore();
	}

	public static synchronized AccountManager getInstance() throws WrappedIOException {
		if (instance != null) {
			return instance;
		}
		try {
			// Order matters: record 1 must exist before migration saves to it and loading reads
			// it, and instance must be set before migration writes its fields.
			createStoreIfMissing();
			instance = new AccountManager();
			migrateLegacyStore();
			instance.loadFromStore();
		} catch (RecordStoreException e) {
			// A RecordStoreException during set-up deletes the whole store, so the next call
			// starts afresh, and then the mapped exception is thrown.
			WrappedIOException ex = wrapStoreException(e);
			deleteStore();
			throw ex;
		}
		return instance;
	}

	private static void deleteStore() {
		try {
			RecordStore.deleteRecordStore("nx.reginfo");
		} catch (RecordStoreException e) {
		}
	}

	private static void migrateLegacyStore() throws WrappedIOException {
		RegistrationInfo info = null;
		try {
			info = new RegistrationInfo();
		} catch (Exception e) {
		}
		if (info != null && info.isRegistered()) {
			instance.firstValue = info.keyA;
			instance.secondValue = info.keyB;
			// The values are saved to the new store before the legacy registration is reset.
			instance.saveToStore();
			RegistrationInfo.resetRegistration();
		}
	}

	private static void createStoreIfMissing() throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore("nx.reginfo", true);
		try {
			// A new store gets one zero-filled 1024-byte record, which becomes the record 1 that
			// saveToStore overwrites.
			if (rs.getNumRecords() == 0) {
				byte[] buffer = new byte[1024];
				rs.addRecord(buffer, 0, buffer.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	private void saveToStore() throws WrappedIOException {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("nx.reginfo", false);
		} catch (RecordStoreException e) {
			throw wrapStoreException(e);
		}
		try {
			// Record 1 is always rewritten at 1024 bytes; the serialized values must fit, and the
			// tail stays zero.
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				StreamUtil.writeShort(baos, (short) 0);
				if (hasValues()) {
					StreamUtil.writeBoolean(baos, true);
					StreamUtil.writeByteArray(this.firstValue, baos);
					StreamUtil.writeByteArray(this.secondValue, baos);
				} else {
					StreamUtil.writeBoolean(baos, false);
				}
				baos.close();
			} catch (IOException ioe) {
			}
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, buffer, 0, data.length);
			try {
				rs.setRecord(1, buffer, 0, buffer.length);
			} catch (RecordStoreException e) {
				throw wrapStoreException(e);
			}
		} finally {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				throw wrapStoreException(e);
			}
		}
	}

	private void loadFromStore() throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore("nx.reginfo", false);
		try {
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			try {
				short version = StreamUtil.readShort(bais);
				// unused version check
				if (version != 0) {
				}
				// A false flag clears both fields, so a cleared record loads as no values.
				if (StreamUtil.readBoolean(bais)) {
					this.firstValue = StreamUtil.readByteArray(bais);
					this.secondValue = StreamUtil.readByteArray(bais);
				} else {
					this.firstValue = null;
					this.secondValue = null;
				}
			} catch (IOException ioe) {
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Not-found and store-full failures get their own types; anything else becomes a plain
	 * WrappedIOException.
	 */
	private static WrappedIOException wrapStoreException(RecordStoreException rse) {
		if (rse instanceof RecordStoreNotFoundException) {
			return new StoreNotFoundException(rse);
		}
		if (rse instanceof RecordStoreFullException) {
			return new AppException3(rse);
		}
		return new WrappedIOException(rse);
	}

}
