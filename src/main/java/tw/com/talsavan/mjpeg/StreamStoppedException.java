package tw.com.talsavan.mjpeg;

/**
 * Thrown by the streaming worker to leave a read once a stop or restart is requested.
 */
public final class StreamStoppedException extends Exception {
	
	public StreamStoppedException() {
		// Do Nothing
	}
	
}
