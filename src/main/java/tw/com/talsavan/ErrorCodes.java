/*
 * Defines integer status codes shared across the program and two tests on them: zero and positive
 * values count as success, negative values as errors. The negative codes are grouped by range:
 * general failures near -1, array and null-pointer faults at -100 and -101, image and audio data
 * problems from -500 to -522, and HTTP problems from -1000 down.
 */
package tw.com.talsavan;

public class ErrorCodes {
	public static final int SUCCESS = 1;
	public static final int ERR_NONE = 0;
	public static final int ERR_GENERAL = -1;
	public static final int ERR_NOT_FOUND = -2;
	public static final int ERR_NOT_SUPPORTED = -3;

	public static final int ERR_ARRAY_INDEX_OUT_OF_BOUNDS = -100;
	public static final int ERR_NULL_POINTER = -101;

	public static final int ERR_DATA_NOT_JEPG_IMAGE = -500;
	public static final int ERR_DATA_BOUNDARY_NOT_MATCH = -501;
	
	public static final int ERR_DATA_UNSUPPORT_IMAGE_FORMAT = -510;
	public static final int ERR_DATA_INVALID_IMAGE_SIZE = -511;
	public static final int ERR_DATA_INVALID_IMAGE_LENGTH = -512;

	public static final int ERR_DATA_UNSUPPORT_AUDIO_FORMAT = -520;
	public static final int ERR_DATA_INVALID_AUDIO_SIZE = -521;
	public static final int ERR_DATA_INVALID_AUDIO_LENGTH = -522;
	
	// HTTP Related Error Code
	public static final int HTTP_ERROR = -1000;
	public static final int HTTP_UNAUTHORIZED = -1001;
	public static final int HTTP_NOT_FOUND = -1002;
	public static final int HTTP_IO_ERROR = -1003;
	public static final int HTTP_NO_INPUT_DATA  = -1004;
	public static final int HTTP_INVALID_DATA  = -1005;
	public static final int HTTP_CONNECTION_NOT_FOUND  = -1006;
	public static final int HTTP_SECURITY  = -1007;
	public static final int HTTP_ILLEGAL_ARGUMENT  = -1008;
	public static final int HTTP_PROTOCOL_EXCEPTION  = -1011;
	
	public static final int HTTP_RECONNECT = -1050;
	public static final int HTTP_INVALID_DATA_LENGTH = -1051;
	public static final int HTTP_STREAM_CLOSED = -1052;	
	public static final int HTTP_INTERRUPTED = -1053;
	public static final int HTTP_INTERRUPTED_IO = -1054;
		
	/**
	 * ERR_NONE (0) and SUCCESS (1) both pass, so this test cannot tell them apart.
	 */
	public static boolean isSuccess(int i){
		if (i>=0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Returns the exact opposite of isSuccess for every int.
	 */
	public static boolean isError(int i){
		if (i<0){
			return true;
		}else{
			return false;
		}
	}
}
