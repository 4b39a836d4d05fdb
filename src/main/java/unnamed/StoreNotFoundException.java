/*
 * Exception that AccountManager.wrapStoreException returns when the record store does not exist.
 */
package unnamed;

public class StoreNotFoundException extends WrappedIOException {
	
    public StoreNotFoundException()
    {
    }
    
	public StoreNotFoundException(String message) {
		super(message);
	}
	
    public StoreNotFoundException(Exception inner)
    {
        super(inner);
    }
    
}
