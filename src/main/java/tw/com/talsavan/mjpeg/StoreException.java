package tw.com.talsavan.mjpeg;

/**
 * StoreException
 */
public final class StoreException extends Exception {
	
	public StoreException() {
		// Do Nothing
	}
	
}
