/*
 * Reads JPEG frames from an HTTP stream into a fixed 153600-byte buffer. Progress is kept in
 * fields between calls, so each receive() call makes at most one header read and one body read.
 * The first FIRST_RECV_LEN bytes are gathered as the part header, Content-Length is parsed from
 * them, and the rest of the body is read in place after those bytes. A complete body that begins
 * and ends with the JPEG markers is copied out and passed to onData with the channel; errors go to
 * onError and become the call's return value.
 */
package tw.com.talsavan;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * @description HTTP Video Receiver
 *
 */
public class VideoReceiver extends HttpReceiver  {
  
	private final static String TAG = "VideoReceiver";
	private final boolean		DEBUG = false;    
    
	
	final int		BUF_SIZE 		= 153600;
	private byte[]	buf				= new byte[BUF_SIZE];
	
    final int		FIRST_RECV_LEN	= 256;
    
	/**
	 * Bytes still missing from the 256-byte header read; reset to 256 once a length is parsed.
	 */
	int				iFirstRecvLen	= FIRST_RECV_LEN;
	int				iRecv			= 0;
	int				iOffset			= 0;
	/**
	 * Body length from Content-Length; a value of 0 or less means a header is still awaited.
	 */
	int				iDataLength		= 0;
	/**
	 * Buffer index where the body begins, just past the blank line that ends the header.
	 */
	int				iDataStart		= 0;
	int				iWaitToRecv		= 0;
	
	/**
	 * Constructor with video channel.
	 * 
	 * @param url
	 * @param account
	 * @param password
	 * @param channel
	 */
	public VideoReceiver(String url, String account, String password, int channel)
	{
		super();
		
		sUrl		= url;
		sAccount	= account;
		sPassword	= password;
		iChannel	= channel;
	}
	
	/**
	 * Constructor. 
	 * 
	 * @param url HTTP Url
	 * @param account String
	 * @param password String
	 */
	public VideoReceiver(String url, String account, String password)
	{
		super();
		
		sUrl		= url;
		sAccount	= account;
		sPassword	= password;
	}
	
	protected void post(byte[] buf, int pos, int len)
	{
		// Send Data to UI
		int ch = iChannel;
		
		// The frame is copied from iDataStart for iDataLength bytes into its own array, so buf can
		// be reused for the next frame.
		byte[] raw = new byte[iDataLength];
		System.arraycopy(buf, iDataStart, raw, 0, iDataLength);
		onData(raw, ch);
	}
		
	public int receive()
	{
		iRecv = 0;
		if (! bRunning) return iRecv;
		
		String	s		= null;
		
		
		try
		{   			
			// waiting for http header
			if (bRunning && iDataLength <= 0)
			{
				if (bRunning && iFirstRecvLen > 0)
				{					
					iRecv = is.read(buf, iOffset, iFirstRecvLen);
					// A negative read means end of stream. With nothing buffered it is reported as
					// no input; otherwise the partial header text is sent with the error.
					if (iRecv < 0)
					{
						if (iOffset == 0)
						{
							iRecv = ErrorCodes.HTTP_NO_INPUT_DATA;
							onError(iRecv, null);
						}
						else
						{
							iRecv = ErrorCodes.HTTP_INVALID_DATA;
							s = new String(buf, 0, iOffset);
							onError(iRecv, s.trim());
						}
						
					}
					else
					{
						iOffset			+= iRecv;
						iFirstRecvLen	-= iRecv;
					}
				}			
				
				// got first portion of http block				
				if (bRunning && iFirstRecvLen == 0)
				{
					s = new String(buf, 0, iOffset);
															
					if (s.indexOf("Content-Type: image/jpeg;") < 0)
					{
						onError(ErrorCodes.ERR_DATA_NOT_JEPG_IMAGE, null);
					}
					else
					{
						// get length
						int iStart	= s.indexOf("Content-Length: ");
						// The header ends at the blank line. For example, "Content-Length: 5000"
						// with the blank line at index 96 parses 5000 and moves iEnd to 100, the
						// first body byte.
						int iEnd	= s.indexOf("\r\n\r\n");
						if (iStart  > -1)
						{
							iStart += "Content-Length: ".length();
							if (iEnd > iStart) {
								s = s.substring(iStart, iEnd);
								s = s.trim();
								try {
									iDataLength = Integer.parseInt(s);
								} catch (Exception ex) {
									ex.printStackTrace();
									Log.i(TAG, "iStart="+iStart);
									Log.i(TAG, "iEnd="+iEnd);
									iDataLength = -1;
									onError(ErrorCodes.ERR_DATA_INVALID_IMAGE_SIZE, s);
								}
								iEnd += 4;
								// The body must fit in buf after the header, which allows at most
								// 153600 - iEnd bytes, or 153500 in that example.
								if (iDataLength > BUF_SIZE - iEnd) {
									iDataLength = -1;
									onError(ErrorCodes.ERR_DATA_INVALID_IMAGE_SIZE, s);
								}
							}
						}
						else
						{
							onError(ErrorCodes.ERR_DATA_INVALID_IMAGE_LENGTH, null);
						}
												
						if (iDataLength > 0)
						{
							//save data							
							iOffset = FIRST_RECV_LEN;
							iDataStart = iEnd;
							// Part of the body already arrived with the 256-byte header read, so
							// only the remainder is awaited. In the example that is 5000 - (256 -
							// 100) = 4844 bytes, read into buf from index 256.
							iWaitToRecv = iDataLength - (FIRST_RECV_LEN - iDataStart);
							
							iFirstRecvLen = FIRST_RECV_LEN;
						}
						else
						{
							iRecv = ErrorCodes.HTTP_INVALID_DATA_LENGTH;
						}
					}
				}
			}
			
			// got entire http block tcp frame by frame
	 		if (bRunning && iWaitToRecv > 0)
			{				
				iRecv = is.read(buf, iOffset, iWaitToRecv);
				if (iRecv >= 0)
				{
					iOffset		+= iRecv;
					iWaitToRecv	-= iRecv;
				}
				else
				{
					iRecv = ErrorCodes.HTTP_STREAM_CLOSED;
					onError(iRecv, null);
				}
								
				if (iWaitToRecv == 0)
				{
					// check JPEG SOI/EOI markers
					if (buf[iDataStart]==(byte)0xff &&  buf[iDataStart+1]==(byte)0xd8 && buf[iOffset-2]==(byte)0xff && buf[iOffset-1]==(byte)0xd9)
					{
				    	post(buf, iDataStart, iDataLength);
					}
					
					// Setting iDataLength to -1 sends the next call back to the header phase, with
					// iFirstRecvLen already reset to 256 by the length step.
					iDataLength		= -1;
					iWaitToRecv		= -1;
					iOffset			= 0;
					
				}				
			}			
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();			
			iRecv = ErrorCodes.ERR_ARRAY_INDEX_OUT_OF_BOUNDS;
			onError(iRecv, ex.getMessage());
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			iRecv = ErrorCodes.ERR_NULL_POINTER;
			onError(iRecv, ex.getMessage());
		}  catch (IOException ex) {			
			ex.printStackTrace();
			if (ex instanceof InterruptedIOException) {
				iRecv = ErrorCodes.HTTP_INTERRUPTED_IO;    		
			} else {
				iRecv = ErrorCodes.HTTP_IO_ERROR;
			}
			onError(iRecv, ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			
			if (ex instanceof InterruptedException) { 
				iRecv = ErrorCodes.HTTP_INTERRUPTED;
				onError(iRecv, ex.getMessage());
			} else {
				iRecv = ErrorCodes.ERR_GENERAL;
				onError(iRecv, ex.getMessage());
			}
		}
	
		return iRecv;
	}
}
