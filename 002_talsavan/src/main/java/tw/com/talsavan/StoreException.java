package tw.com.talsavan;

/**
 * StoreException
 */
public final class StoreException extends Exception {
	
	public StoreException() {
		// Do Nothing
	}
	
}
