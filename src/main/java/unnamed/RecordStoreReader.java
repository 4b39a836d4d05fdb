/*
 * Reads a sequence of records spread over numbered record stores that share one base name, moving
 * on to the next store when the current one runs out. The constructor reads a header record
 * holding a version byte, a second byte and a count. readRecord and skip then continue from the
 * record after the header, and close releases the open store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreReader
extends RecordStoreFile {
    RecordStoreReader(String name) throws RecordStoreException {
        super(name);
        // Passing false means the store is not created, so a missing first store makes
        // construction fail.
        this.recordStore = RecordStore.openRecordStore((String)RecordStoreFile.recordStoreName(name, this.recordSize), (boolean)false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.recordStore.getRecord(++this.recordCount)));
        byte version = 0;
        try {
            version = in.readByte();
            in.readByte();
            this.capacity = in.readInt();
        }
        catch (IOException e) {
            throw new RecordStoreException(new StringBuffer().append(e.getClass()).append(": ").append(e.getMessage()).toString());
        }
        finally {
            StreamUtil.closeInputQuietly(in);
            // Version 0, which is also what remains when the header read fails, closes the store
            // so that later reads return 0. Version -1 closes the store and throws. Any other
            // value keeps it open.
            switch (version) {
                default: {
                    break;
                }
                case 0: {
                    this.recordStore.closeRecordStore();
                    this.recordStore = null;
                    break;
                }
                case -1: {
                    this.recordStore.closeRecordStore();
                    this.recordStore = null;
                    throw new RecordStoreException("S");
                }
            }
        }
    }

    final void close() throws RecordStoreException {
        if (this.recordStore != null) {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        }
    }

    final int readRecord(byte[] target) throws RecordStoreException {
        if (this.recordStore == null) {
            return 0;
        }
        // Record IDs are read in sequence from 1. For example, with 5 records and recordCount at
        // 5, the next store is opened and its record 1 is returned.
        if (this.recordCount >= this.recordStore.getNumRecords()) {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            try {
                this.recordStore = RecordStore.openRecordStore((String)RecordStoreFile.recordStoreName(this.name, ++this.recordSize), (boolean)false);
            }
            catch (RecordStoreNotFoundException e) {
                // When no further store exists, the sequence ends. recordStore stays null, so
                // later calls return 0 at once.
                return 0;
            }
            this.recordCount = 0;
        }
        if (this.recordCount < this.recordStore.getNumRecords()) {
            int len = this.recordStore.getRecord(++this.recordCount, target, 0);
            return len;
        }
        return 0;
    }

    final int getCount() {
        return this.capacity;
    }

    final void skip(long n) throws RecordStoreException {
        int j = 0;
        // Each step counts even when a newly opened store is empty, and the loop stops once no
        // further store exists.
        while ((long)j < n && this.recordStore != null) {
            if (this.recordCount >= this.recordStore.getNumRecords()) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
                try {
                    this.recordStore = RecordStore.openRecordStore((String)RecordStoreFile.recordStoreName(this.name, ++this.recordSize), (boolean)false);
                }
                catch (RecordStoreNotFoundException e) {
                    return;
                }
                this.recordCount = 0;
            }
            if (this.recordCount < this.recordStore.getNumRecords()) {
                ++this.recordCount;
            }
            ++j;
        }
    }
}
