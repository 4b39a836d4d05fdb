/*
 * Passes 4096 to the buffering superclass and appends each block it hands over to a RecordLog,
 * then flushes the log's header on close.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Provides an output stream for the MIDP record store to which bytes are
 * written.
 */
class RecordStoreOutput extends BufferedOutput {
   private final RecordLog store;

   RecordStoreOutput(String name) throws WrappedIOException {
      super(4096);

      try {
         this.store = new RecordLog(name);
      } catch (RecordStoreFullException ex) {
         // A full store is reported as AppException3 and any other store error as
         // WrappedIOException. writeBlock and onClose map errors the same way, so callers can tell
         // a lack of space apart from other failures.
         throw new AppException3(ex);
      } catch (RecordStoreException ex) {
         throw new WrappedIOException(ex);
      }
   }

   protected void onClose() throws WrappedIOException {
      try {
         store.flushHeader();
      } catch (RecordStoreFullException ex) {
         throw new AppException3(ex);
      } catch (RecordStoreException ex) {
         throw new WrappedIOException(ex);
      }
   }

   protected void writeBlock(byte[] output, int len)
         throws WrappedIOException {
      try {
         store.append2(output, len);
      } catch (RecordStoreFullException ex) {
         throw new AppException3(ex);
      } catch (RecordStoreException ex) {
         throw new WrappedIOException(ex);
      }
   }
}
