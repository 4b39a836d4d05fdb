package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Encapsulates a file that is stored in an MIDP record store.
 */
class RecordStoreHandle implements StorageFile {
   /**
    * Kept from construction for the codec that owns this handle.
    */
   private final Codec factory;
   private final String name;

   /**
    * Constructs a new {@code RecordStoreHandle} for the named record store.
    *
    * @param   factory  the owning codec.
    * @param   name     the name of the record store.
    */
   RecordStoreHandle(Codec factory, String name) {
      this.factory = factory;
      this.name = name;
   }

   /**
    * Gets the size reported by the record store.
    *
    * @return  the size reported by the record store.
    *
    * @throws  WrappedIOException
    *          if a store access error occurs.
    */
   public int getSize()
         throws WrappedIOException {
      // Opens the store just to count its records; if getCount throws, the reader is left open.
      try {
         RecordStoreReader reader = new RecordStoreReader(this.name);
         int size = reader.getCount();

         reader.close();

         return size;
      } catch (RecordStoreNotFoundException ex) {
         // A missing store is reported as its own exception type, separate from other store
         // errors.
         throw new StoreNotFoundException(ex);
      } catch (RecordStoreException ex) {
         throw new WrappedIOException(ex);
      }
   }

   /**
    * Checks whether this file exists.
    *
    * @return  {@code true} if and only if this file exists.
    *
    * @throws  WrappedIOException
    *          if a problem occurs while checking for the file's existence.
    */
   public boolean exists()
         throws WrappedIOException {
      RecordStoreReader reader = null;

      // Being able to open the store is the test for existence.
      try {
         reader = new RecordStoreReader(this.name);

         return true;
      } catch (RecordStoreNotFoundException ex) {
         return false;
      } catch (RecordStoreException ex) {
         throw new WrappedIOException(ex);
      } finally {
         // The reader is closed even on success; a close failure overrides the true result.
         if (reader != null) {
            try {
               reader.close();
            } catch (RecordStoreException ex) {
               throw new WrappedIOException(ex);
            }
         }
      }
   }

   /**
    * Returns the result of deleteAllStores for this name.
    */
   public boolean isAvailable() {
      return RecordStoreFile.deleteAllStores(this.name);
   }

   /**
    * Opens an input stream for reading from this file.
    *
    * @return  an input stream for reading from this file.
    *
    * @throws  WrappedIOException
    *          if a store access error occurs.
    */
   public InputStream openInput()
         throws WrappedIOException {
      // Each call opens a new reading stream on the named store.
      return new RecordStoreBuffer(this.name);
   }

   /**
    * Opens an output stream for writing to this file.
    *
    * @return  an output stream for writing in this file.
    *
    * @throws  WrappedIOException
    *          if a store access error occurs.
    */
   public OutputStream openOutput()
         throws WrappedIOException {
      // Each call opens a new writing stream; closing it flushes the store header.
      return new RecordStoreOutput(this.name);
   }
}
