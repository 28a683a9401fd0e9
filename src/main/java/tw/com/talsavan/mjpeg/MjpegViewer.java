/*
 * Shows a live MJPEG camera feed on a Canvas. A worker thread started from commandAction runs run,
 * which opens an HTTP connection to the current site, reads each multipart header byte by byte
 * into frameBuffer, then reads the JPEG body into the same buffer and decodes it into imageLarge.
 * renderImage composes that frame (scaled or panned), or the status text, into the offscreen
 * displayImage, and paint copies it to the screen with the PTZ overlay and a key-mode icon. The
 * volatile state field is the handshake between threads: the UI side writes STATE_STREAM_STOP or
 * STATE_STREAM_RESTART, setError writes the retry or closed states, and the worker writes
 * STATE_CLOSED_FINISH last. restart and destroy poll for STATE_CLOSED_FINISH before going on.
 */
package tw.com.talsavan.mjpeg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MjpegViewer extends Canvas implements Runnable, CommandListener 
{
	//-----------------------------------------------
	//	Const and Static Variables
	//-----------------------------------------------	
	private boolean started = false;
	
	private Main midlet = null;
	private boolean fullScreen = false;
	private boolean snapshotRequested = false;
	private String sizeNames[] = null;
	/**
	 * Each row starts with a name used in sizeNames, followed by the "WxH" values a frame header's
	 * size= field may carry. run matches the received value against every row and stores the row
	 * index as the site's imageSize, e.g. "352x240" is in the "cif" row, so imageSize becomes 1.
	 */
	private String sizeTable[][] = null; //sizeTable[i][.] -> "size","320x240","352x240","352x288"
	// Using panX/panY to pan imageLarge.
	private int panX = 0, panY = 0;
	/**
	 * Canvas size cached at construction and after a full-screen toggle; renderImage uses it for
	 * the aspect-ratio factor and to limit the region drawn when panning.
	 */
	private int viewWidth = 0, viewHeight = 0;
	
	//-----------------------------------------------
	//	Streaming Variables
	//-----------------------------------------------	
	private HttpConnection connection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	//-----------------------------------------------
	//	Internal Variables
	//-----------------------------------------------	
	// Streaming thread is running
	private static final int STATE_STREAM_START		= 0x01;
	// Close the connection and reconnect at once
	private static final int STATE_STREAM_RESTART	= 0x02;
	// Retriable error, reconnect up to MAX_RETRY_NUM times
	private static final int STATE_RETRY_START		= 0x03;
	// Stop streaming on request
	private static final int STATE_STREAM_STOP	    = 0x04;
	// Fatal error (error message on screen)
	private static final int STATE_CLOSED		    = 0x05;
	// Streaming thread has finished
	private static final int STATE_CLOSED_FINISH    = 0x06;
	/**
	 * Written by the UI thread (commandAction, restart, destroy) and by the worker (run,
	 * setError), and read by the worker between reads; volatile makes a stop or restart request
	 * visible to the running loop without locking.
	 */
	private volatile int state = 0;
	/**
	 * Code of the last error from setError; run clears it before parsing each frame header and
	 * shows errorMessage only when it is non-zero after a closed or retries-exhausted pass.
	 */
	private int errorCode = 0;
	/**
	 * Reconnect attempts since the last decoded frame; reset on each decoded frame and once the
	 * limit is passed.
	 */
	private int retryNum = 0;
	private static final int MAX_RETRY_NUM = 3;
	private String errorMessage = "";
	private String statusText = ""; //status text to display

	//HTTP MJPEG
	private String boundary = ""; //HTTP MJPEG Header: boundary=myboundary
	/**
	 * Holds one multipart header, then that frame's JPEG bytes written over it from index zero;
	 * snapshots are saved from it. A header or body longer than the buffer ends the pass with
	 * retryable error 8.
	 */
	private byte[] frameBuffer = null;

	/**
	 * Last decoded frame, or null when none is held; null makes renderImage show statusText, and
	 * the stop paths use it to decide whether the UI thread closes the connection itself.
	 */
	private Image imageLarge = null;
	private int backgroundColor = 0x808080;
	
	/**
	 * Cycled by the star key; selects what keyPressed does with the other keys and which icon
	 * paint draws.
	 */
	private int keyMode = 0; //  0:normal 1:PTZ 2:Site 3:Channel		
	private PtzOverlay ptzPanel = null;
	private Image iconPtz = null;
	private Image iconSite = null;
	private Image iconChannel = null;
	/**
	 * Offscreen composite built by renderImage; paint only copies it, so system repaints never
	 * rescale the frame.
	 */
	private Image displayImage = null;

	//-----------------------------------------------
	//	Functions
	//-----------------------------------------------
    public MjpegViewer(Main m)
    {
    	//-------------------
    	//	Load images
    	//-------------------
		midlet = m;
		iconPtz = ImageLoader.loadImage("/img/icon_ptz.png");
		iconSite = ImageLoader.loadImage("/img/icon_site.png");
		iconChannel = ImageLoader.loadImage("/img/icon_channel.png");
		this.setCommandListener(this);
		//-------------------
		//	Default ViewSize
		//-------------------    	
       	if( midlet.iVersion == Main.VERSION_BASIC || midlet.iVersion == Main.VERSION_PREMIUM )
       	{
            // Basic and premium versions get a single selectable size name.
            sizeNames = new String[] {"qcif"};
		}
		else
		{
            sizeNames = new String[] {"qcif","cif","vga","d1"};
		} 
		// sizeTable lists all four sizes regardless of version, so run can recognise any listed
		// resolution whichever names are selectable.
		sizeTable = new String[][] {
                new String[] {"qcif","160x120","176x120","176x128","176x144"},
                new String[] {"cif","320x240","352x240","352x256","352x288"},
                new String[] {"vga", "640x480", "704x480", "704x576"},
                new String[] {"d1", "720x480", "720x576"}
                };
   		
   		//-------------------
    	//	Initialize
    	//-------------------
		frameBuffer = new byte[153600];
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		// Background used behind the status text and around a frame smaller than the screen; 0xc0
		// sets only the blue component.
		switch (midlet.iVersion) 
		{
		case Main.VERSION_STANDARD: // dark blue	
			backgroundColor = 0xc0;
			break;
		case Main.VERSION_PRO: // black	
			backgroundColor = 0x000000;
			break;
		default: // Gray
			backgroundColor = 0x808080;
			break;
		}
		ptzPanel = new PtzOverlay(midlet);
    }
    /**
     * @return the selectable view size names.
     */
    final public String[] getSizes()
    {
    	return sizeNames;		
    }
    /**
     * Refreshes the status and, if a stream is open, tears it down and starts a new worker so a
     * changed site or channel takes effect. Closing the connection from this thread makes the
     * worker's pending read fail; the loop then waits for STATE_CLOSED_FINISH so the old worker is
     * gone before a new one uses frameBuffer and the connection fields.
     */
    final public void restart()
    {
    	updateStatus();
    	//Reconnect automatically if it is streaming
    	if(isConnected())
    	{
    		state = STATE_STREAM_STOP;
    		closeConnection();
    		// Wait until the worker has finished before reconnecting
    		while(state != STATE_CLOSED_FINISH)
    		{
    		try {
    			Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		}
	    	// commandAction starts a worker only while connection is null, which closeConnection
	    	// above has ensured.
	    	this.commandAction(midlet.cmdViewConnect, null);	    		
    	}
    }
    final public void updateStatus()
    {
    	// Passing true drops the current frame, so the status text replaces the video at once.
    	setStatus(buildSiteLabel()+", "+getConnectionText(), true);
    }
    private String buildSiteLabel()
    {
    	return (midlet.GetResString("ViewerMsgCurrentSite")
    			+midlet.getProviderSite().currentSite.name+", "
    			+midlet.GetResString("ViewerMenuChannel")+": "
    			+midlet.getProviderSite().currentSite.channel);
    }
    
    /**
     * Stops a streaming worker and waits for it before dropping references, so the worker never
     * runs on with midlet or frameBuffer set to null. The connection is closed here only before
     * the first frame; otherwise the worker sees STATE_STREAM_STOP at its next check and closes it
     * itself. In any other state this returns without waiting.
     */
    final public void destroy()
    {
		System.out.println("\nViewer.Destroy()");

		midlet.DestroyProviderImage();

		if(state == STATE_STREAM_START)
		{
			state = STATE_STREAM_STOP;
	        if(imageLarge==null) 
	        { 
	        	closeConnection(); 
	        }
			while(state != STATE_CLOSED_FINISH)
			{
				try {
					Thread.sleep(5);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}    	
    	midlet=null;
    	sizeNames=null;
    	sizeTable=null;
    	frameBuffer=null;    
    	imageLarge=null;
    }
    
    public final String getStreamParams()
    {
    	// On BlackBerry devices these connection parameters, appended to the URI, request a
    	// device-side connection with a 3000 ms timeout; other devices get no suffix.
    	if(Main.DEVICE_TYPE_BLACK_BERRY == midlet.iDeviceType)
    	{
    		return ";deviceside=true;ConnectionTimeout=3000"; 
    	}
    	else
    	{
    		return "";
    	}	    	
    }
  
	/**
	 * Worker body; each pass of the outer loop is one connection attempt. A pass builds the
	 * request from the current site, reads frames until the state leaves STATE_STREAM_START or
	 * parsing fails, then closes the connection and switches on the state: restart reconnects at
	 * once, retry reconnects up to MAX_RETRY_NUM times, stop exits quietly, and closed exits
	 * showing the error.
	 */
	public final void run() 
	{
		int dataPos = 0;
		state = STATE_STREAM_START;
		retryNum = 0;
		while(state==STATE_STREAM_START)
		{
			try 
			{
				// Example: channel 2 with imageSize 1 on a full version requests
				// /GetData.cgi?Codec=jpeg&CH=2&Size=cif plus any BlackBerry parameters; imageSize
				// must be a valid index into sizeNames.
				String uri = "http://" + 
					midlet.getProviderSite().currentSite.host + ":" + 
					midlet.getProviderSite().currentSite.port + 
					"/GetData.cgi?Codec=jpeg&CH=" + 
					midlet.getProviderSite().currentSite.channel + "&Size=" + 
					sizeNames[midlet.getProviderSite().currentSite.imageSize] + getStreamParams();
				System.out.println("\nConnecting to: "+uri);
				connection = (HttpConnection)Connector.open(uri);
						
				String credentials = midlet.getProviderSite().currentSite.user.trim() + ":" + 
					midlet.getProviderSite().currentSite.password.trim();
				// A trimmed "user:password" is longer than the lone colon only when the user or
				// the password is non-empty, and only then is the Basic header sent.
				if( credentials.length() > 1 )
				{
					connection.setRequestProperty("Authorization", "Basic "+Base64Encoder.encode( credentials.getBytes()));							
				}
				
				System.out.println("\nConnection: hc.OPEN");
				// MIDP sends the request when the connection leaves its setup state, here when the
				// input stream opens, so request properties must be set before this call.
				inputStream = connection.openInputStream();				
				System.out.println("\nConnection: is.OPEN");
				System.out.println("\nConnection: os.OPEN");

				//-----------------------------------------------
				//	Get Boundary information
				//-----------------------------------------------		
				int res = connection.getResponseCode();
				if( res == HttpConnection.HTTP_OK )
				{
	               	String headerMime = connection.getHeaderField("Content-Type");
	              	
	               	//boundary=myboundary
	               	String searchStr = "boundary=";
	               	// Everything after "boundary=" to the end of the header is kept, e.g.
	               	// "multipart/x-mixed-replace;boundary=myboundary" yields "myboundary"; without
	               	// that parameter the boundary stays empty.
	               	int i = headerMime.indexOf(searchStr);
	               	if( i < 0 )
	               	{
	               		boundary = "";
					}
					else
					{
						boundary = headerMime.substring(i+searchStr.length(), headerMime.length());
						System.out.println("HTTP Boundary: "+boundary);
					}
				}
				else
				{
					// A non-200 reply sets STATE_CLOSED, so the header loop never starts. A
					// non-negative code is shown as error 2; a negative code stores code 0, which
					// the final check does not display.
					String s = connection.getResponseCode()+" "+connection.getResponseMessage();
					if(connection.getResponseCode() > -1)
					{
						setError(2, s, false);
					}
					else
					{
						setError(0, s, false);
						
					}
					System.out.println("HTTP ResponseCode:"+s);
				}
				
				//-----------------------------------------------
				//	Main Processing (Header)
				//-----------------------------------------------		
		        dataPos = 0;
				String boundaryReceiver;
				// Each pass stores one byte at dataPos. On '\n' it either parses a complete header
				// and reads its frame, or leaves dataPos unchanged so the next byte overwrites the
				// LF.
				while(state==STATE_STREAM_START) 
				{
					if (dataPos >= frameBuffer.length)
					{
						// Header does not fit into the buffer
						setError(8, midlet.GetResString("ViewerMsgBufferOverflow"), true);
						break;
					}
					// Holds the count returned by read, not the byte; the byte itself lands in
					// frameBuffer[dataPos].
					int data = -1;
					// Ten attempts with a 200 ms pause each give a silent stream about two seconds
					// before error 4; a stop or restart request during a pause leaves at once
					// through StreamStoppedException.
					int retryTimes = 10;
					int retryCounter = 0;
					while(retryCounter < retryTimes)
					{					
						// Read one byte while streaming; otherwise wait once and stop below.
						if (state==STATE_STREAM_START && (data = inputStream.read(frameBuffer,dataPos,1))>=0)
						{
							break;
						}
						try {
        					Thread.sleep(200);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
						if(state!=STATE_STREAM_START)
						{
							throw new StreamStoppedException();
						}
						retryCounter++;
					}									
					if (data < 0) 
					{
						String e = "";
						// More than two bytes read so far are shown as text, so a plain-text
						// server reply appears on screen; otherwise the resource message is used.
						if( dataPos > 2 )
						{
							e = new String(frameBuffer,0, dataPos);
						}	
						if( e.length() == 0 )
						{
							e = midlet.GetResString( "ViewerMsgNoInputData" );
						}	
						setError(4, e ,false);
						System.out.println(e);
						break;
					}
					if ( frameBuffer[dataPos] == '\n' )
					{
						// Line feeds are not stored (the next byte overwrites them),
						// so the end of the header shows as CR CR before this LF.
						int signatureLength = 2;
						// With LFs overwritten, a header of CRLF-terminated lines ending in an
						// empty line is stored as the lines joined by single CRs, ending in CR CR,
						// and the following LF completes it. dataPos > 2 keeps both look-backs
						// inside the buffer.
						if( dataPos > signatureLength && 
							frameBuffer[dataPos-1] == '\r' &&
							frameBuffer[dataPos-2] == '\r' )
						{
							boundaryReceiver = new String(frameBuffer,0, dataPos);
						}
						else
						{
							continue;
						}
					
						if( boundaryReceiver.length() == 0 )
						{
							System.out.println("Empty line !");
							dataPos = 0;
							continue;
						}
						
						// Cleared so that the checks below react only to errors of this header.
						errorCode = 0;
						
						// Ex. --myboundaryCRLFContent-Type: image/jpeg;size=20651 Content-Length: 19362
						int formatStrIndex = boundaryReceiver.indexOf("Content-Type: image/jpeg;");
						// A non-JPEG part sets error 5 but parsing continues, so the boundary
						// check can replace it with error 3 and the raw header, or the errorCode
						// check below ends the pass with a retry.
						if (formatStrIndex < 0) 
						{
							setError(5,	midlet.GetResString("ViewerMsgNotJpegImage"), true);
						}
						
						String receivedBoundary;
						// substring(1, formatStrIndex-1) drops the first stored byte and the CR
						// just before "Content-Type"; without that marker the whole header is
						// compared.
						if( formatStrIndex < 1 )
						{
							receivedBoundary = boundaryReceiver;
						}
						else
						{
							receivedBoundary = boundaryReceiver.substring(1, formatStrIndex-1);
						}
						
						// A mismatch ends the connection without retry; after an earlier error 5,
						// the raw header text is shown instead of the resource message.
						if (receivedBoundary.compareTo(boundary) != 0)
						{
							if (errorCode == 0) 
							{
								setError(3, midlet.GetResString("ViewerMsgBoundaryNotMatch"), true);
							} 
							else 
							{
								//Dump the header to screen
								setError(3, boundaryReceiver, false);
							}
							break;
						}		
						
						if( errorCode!=0 )
						{
							break;
						}

						String stringSize = "size=";
	  					int indexStringSize = boundaryReceiver.indexOf(stringSize);
	  					if (indexStringSize < 0) 
						{
	  						setError(6, midlet.GetResString("ViewerMsgInvalidImageSize"), true);
	  						break;					
	  					}
						indexStringSize+= stringSize.length();
							
						String contenLegthStr = "Content-Length: ";
						int indexContentLength = boundaryReceiver.indexOf(contenLegthStr, indexStringSize);
					  	if (indexContentLength< 0)
					  	{
	  						setError(7, midlet.GetResString("ViewerMsgInvalidImageLength"), true);
					  		break;					
	  					}
						indexContentLength+= contenLegthStr.length();
						
						int size =0;
						// Runs from after "size=" to the CR before "Content-Length: ", e.g.
						// "size=352x288", then a CR, then "Content-Length: 19362", yields
						// "352x288".
						String stringSizeValue = boundaryReceiver.substring(indexStringSize,
							indexContentLength - contenLegthStr.length() - 1);
						// The matching row index becomes the site's imageSize, so renderImage and
						// keyPressed use the row skip and pan limits of the size actually
						// received. With no matching row, size stays -1 and error 6 is retried; if
						// imageSize is already outside sizeTable, the lookup is skipped and size
						// stays 0.
						if (midlet.getProviderSite().currentSite.imageSize < sizeTable.length)
						{
							//set viewSize
							for( int i=0; i<sizeTable.length; i++ )
							{
								String _sizeTable[] = sizeTable[i];						
								size = -1;
								for(int j=0; j<_sizeTable.length; j++ )
								{
									if(_sizeTable[j].compareTo(stringSizeValue) == 0 )
									{
										midlet.getProviderSite().currentSite.imageSize = i;
										size = i;
										break;
									}
								}
	    						if( size > -1 )
	    						{
	    							break;
	    						}						
							}
						}
	  					if (size < 0 )
						{
	  						setError(6, midlet.GetResString("ViewerMsgInvalidImageSize"), true); 
	  						break;					
	  					}
	  					
	  					// The value ends before the trailing CR CR, e.g. "19362". A non-numeric
	  					// value throws NumberFormatException, an IllegalArgumentException, which
	  					// ends the connection with error 1 and no retry.
	  					String dataSizeStr = boundaryReceiver.substring(indexContentLength,
							boundaryReceiver.length() - 2);

						size = Integer.parseInt(dataSizeStr);
						
						if (size < 0)
						{
							setError(7, midlet.GetResString("ViewerMsgInvalidImageLength"), true);
							break;
						}
						
						if (size > frameBuffer.length)
						{
							// Insufficient Buffer to get the image
							setError(8, midlet.GetResString("ViewerMsgBufferOverflow"), true);
							break;
						}
						
						//----------------------------------------
						// *This Frame*, Read MJPEG image data
						//----------------------------------------
						int amountRead = 0;
						// The body is read into frameBuffer from index 0, over the header; read
						// may return fewer bytes than asked, so the loop runs until size reaches
						// zero, checking for a stop after each chunk.
						while (size > 0) 
						{
							int thisRead = 0;
							if( (thisRead = inputStream.read(frameBuffer,amountRead,size))>-1 )
							{
								amountRead += thisRead;
								size -= thisRead;
							}
							else
							{
								// The stream ended inside the frame
								setError(4, midlet.GetResString("ViewerMsgNoInputData"), false);
								break;
							}
							if(state!=STATE_STREAM_START)
							{
								throw new StreamStoppedException();
							}
						}
						if( errorCode!=0 )
						{
							break;
						}
						
						//----------------------------------------
						//	Image (to create MidletImage)
						//----------------------------------------
						imageLarge=null;
						System.gc();
						try {
							imageLarge=Image.createImage(frameBuffer,0,amountRead);
							// Reset only after a decodable frame, so retryNum counts consecutive
							// failed connections.
							retryNum = 0;
						} 
						catch(ArrayIndexOutOfBoundsException e) 
						{
							e.printStackTrace();
						} 
						catch(NullPointerException e) 
						{
							e.printStackTrace();
						} 
						catch(IllegalArgumentException e) 
						{
		         			e.printStackTrace();				
						}						
						renderImage();

						// Saves the raw JPEG bytes of one frame, and only while the image store is
						// open; otherwise the request stays pending.
						if( this.snapshotRequested == true && midlet.getProviderImage().isOpen() )
						{
							this.snapshotRequested = false;
							midlet.getProviderImage().addRecord(frameBuffer,0,amountRead);
						}
						dataPos = 0;
					}
					else
					{
						dataPos++;	
					}
				}
			} 
			//------------------------------------
			//Exception Handling Area (s) -->
			//No midlet.ShowError(), called by setError()
			//------------------------------------
			catch (StreamStoppedException e1 ) 
			{
				e1.printStackTrace();
				// Stopped on request, no error; a restart request still reconnects
				if(state!=STATE_STREAM_RESTART) state = STATE_STREAM_STOP;
			} 
			catch(ConnectionNotFoundException e2)
			{
				// Failures to open or authorise the connection end the worker without retry.
				setError(1, midlet.GetResString("ViewerMsgConnectionNotFound")+e2.getMessage(), false);
				e2.printStackTrace();
			}
			catch (SecurityException e3) 
			{
				setError(1, midlet.GetResString("ViewerMsgSecurityError")+e3.getMessage(), false);
				e3.printStackTrace();
			}
			catch(IllegalArgumentException e4) 
			{
				setError(1, midlet.GetResString("ViewerMsgIllegalArgumentError")+e4.getMessage(), false);
				e4.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// Closing the connection from the UI thread makes a blocked read fail with an
				// IOException; with STATE_STREAM_STOP already set, this counts as a normal stop.
				// Other I/O failures end the worker without retry.
				if ( e instanceof InterruptedIOException || state == STATE_STREAM_STOP ) 
				{
					// Connection interrupted, or closed on a stop request
					state = STATE_STREAM_STOP;
				}
				else
				{
					setError(1, midlet.GetResString("ViewerMsgIOError")+e.getMessage(), false);	
				}
			} 
			catch(Exception e)
			{
				// Any other exception is treated as retryable.
				setError(1, midlet.GetResString("ViewerMsgError")+e.getMessage(), true);
				e.printStackTrace();
			} 
			//-------------------------------------------------------
			//	(1) Close Streaming Connection and Wait for Event 
			//-------------------------------------------------------	
			closeConnection();
			//-------------------------------------------------------
			//	(A) MIDlet Destroy Action waiting for "state"/"finished" 
			//-------------------------------------------------------					
			switch(state)
			{
				// Set by a full-screen toggle: reconnects at once without counting a retry.
				case STATE_STREAM_RESTART:
					this.setStatus(buildSiteLabel()+" ...", false);
					state = STATE_STREAM_START;
					continue; //retry
				case STATE_RETRY_START:
					// Reconnects for retryNum 1, 2 and 3; at 4 it exceeds MAX_RETRY_NUM, falls out
					// of the switch to show the error, and the loop ends because the state is not
					// STATE_STREAM_START.
					retryNum++;
					if(retryNum>MAX_RETRY_NUM)
					{
						retryNum=0;
						updateStatus();
						break;
					}
					System.out.println("\nError Retry: "+retryNum+"\n");
					this.setStatus(midlet.GetResString("ViewerMsgReconnecting")+" "+retryNum, false);
					state = STATE_STREAM_START;
					continue; //retry
				case STATE_STREAM_STOP:
					this.setStatus(buildSiteLabel()+", "+midlet.GetResString("ViewerMsgDisconnected"), true);
					// continue re-tests the loop condition, which fails, so the worker ends
					// without an error message.
					continue;
				// Falls through to show the error; the loop then ends.
				case STATE_CLOSED:
					break;
				default:
					continue;
			}
			
			if(errorCode!=0)
			{
				midlet.ShowError(errorMessage, 0, null);
				System.out.println(errorMessage+"=====================================");
			}			
		}
		//-------------------------------------------
		//	(B) Do-While Loop Finished 
		//-------------------------------------------		
		state = STATE_CLOSED_FINISH; //tell midlet that this thread is finished.
	}

	//------------------------------------------
	//  Key Handling -->
	//------------------------------------------
    final public void commandAction(Command c, Displayable d)
    {
    	if(c==midlet.cmdMainExit || c==midlet.cmdViewExit ) 
    	{
    		midlet.exitMIDlet();
    	}
    	else if(c==midlet.cmdViewInfo) 
    	{
			midlet.switchDisplayable( null, midlet.getViewInfo() ); 
			return;
		}
		else if(c==midlet.cmdViewSiteList) 
		{
			if( midlet.getProviderSite().openStore() )
			{
				midlet.switchDisplayable(null, midlet.getListSite());
			}
			else
			{
				midlet.switchDisplayable(null, midlet.getSiteList());
			}
			return;
		}
		else if(c==midlet.cmdViewConnect)
		{
			// Starts a worker only when no connection is open and a site is selected; run sets its
			// own starting state.
			if(connection==null)
			{
				// Check if any Site selected
				if( midlet.getProviderSite().currentSite.name.length() > 0 )
				{
					this.setStatus(buildSiteLabel()+"...", false);
	    			Thread worker = new Thread(this);
	    			worker.start();
	    		}
			}		
		}
		else if(c==midlet.cmdViewDisconnect)
		{
			// Check if any Site selected
			if( midlet.getProviderSite().currentSite.name.length() > 0 )
			{
				statusText = midlet.getProviderSite().currentSite.name+" "+midlet.GetResString("ViewerMsgDisconnected");
				state = STATE_STREAM_STOP;
				// With a frame on screen the worker sees STATE_STREAM_STOP at its next check and
				// closes the connection itself; before the first frame, this thread closes it so
				// the worker's read fails.
				if(imageLarge==null) 
				{
					closeConnection();
				}
			}
		}
		else if(c==midlet.cmdViewChannel)
		{
			// Check if any Site selected
			if( midlet.getProviderSite().currentSite.name.length() > 0 )
			{
    			midlet.switchDisplayable(null, midlet.getListChannel());
			}
		}
		else if(c==midlet.cmdViewPTZ)
		{
			// Check if any Site selected
			if( midlet.getProviderSite().currentSite.name.length() > 0 )
			{
	    		midlet.getListPTZ().reloadChannels();
				midlet.switchDisplayable(null, midlet.getListPTZ());
			}
		}
		else if(c==midlet.cmdViewSnapshot)
		{
			snapshotRequested = true;
    	}
		else if(c==midlet.cmdViewRecall)
		{
			// A snapshot can be recalled only while not streaming.
			if(state!=STATE_STREAM_START)
			{
				if( midlet.getProviderImage().isSaved() )
				{
					midlet.getViewSnapshot().reload(); //update screen title
					midlet.switchDisplayable(null, midlet.getViewSnapshot());
				}
				else
				{
					statusText = midlet.GetResString("ViewerMsgNoSnapshot");					
					renderImage();
				}
			}
		}   		
		else if(c==midlet.cmdViewFullScreen)
		{
			//Change FullScreen State
			if (fullScreen) 
			{
				fullScreen = false;
			} 
			else 
			{
				fullScreen = true;
			}

			midlet.switchDisplayable(null, midlet.getViewer());
			setFullScreenMode(fullScreen);
			// A running worker drops its connection at its next state check and reconnects at
			// once, with closeConnection clearing the frame. The view size is re-read because the
			// canvas size changes with full-screen mode.
			state = STATE_STREAM_RESTART;
			// Initialize viewWidth and viewHeight
			viewWidth = getWidth();
			viewHeight = getHeight();		
			// With no connection nothing else redraws, so the view is rendered here.
			if(connection==null)
			{
				renderImage();				
			}
		}
		else if(c==midlet.cmdViewLanguage)
		{
			midlet.getListLanguage().selectCulture(midlet.getCultureInfo().getLanguageIndex());
			midlet.switchDisplayable(null, midlet.getListLanguage());
		}
		else if(c==midlet.cmdViewHelp)
		{
			midlet.switchDisplayable(null, midlet.getViewHelp());
		}    	
	}
	
	/**
	 * The star key cycles keyMode from 0 to 3 and back, and the same key is then passed to the
	 * mode handling. In PTZ mode, keys go to ptzPanel while connected and handling stops if it
	 * consumes them. Site and channel modes map keys 1 to 9 to a site shortcut or a channel and
	 * reconnect through restart. Arrow game actions then pan an unscaled frame.
	 */
	protected final void keyPressed(int keyCode)
	{
		if( keyCode == Canvas.KEY_STAR )
		{
			keyMode++;
			if( keyMode > 3 )
			{
				keyMode = 0;
			}
			repaint();
		}
		switch( keyMode )
		{
		case 1: // PTZ
			if( connection != null )
			{
				if (ptzPanel.handleKey(keyCode)) 
					return;
			}
			break;
		case 2: // Site #
		{
			int digit = -1;
			switch( keyCode )
			{
				case Canvas.KEY_NUM1:
					digit = 1;
					break;
				case Canvas.KEY_NUM2:
					digit = 2;
					break;
				case Canvas.KEY_NUM3:
					digit = 3;
					break;
				case Canvas.KEY_NUM4:
					digit = 4;
					break;
				case Canvas.KEY_NUM5:
					digit = 5;
					break;
				case Canvas.KEY_NUM6:
					digit = 6;
					break;
				case Canvas.KEY_NUM7:
					digit = 7;
					break;
				case Canvas.KEY_NUM8:
					digit = 8;
					break;
				case Canvas.KEY_NUM9:
					digit = 9;
					break;
				//-------------------------------	
				default:
					break;
			}
			// The store stays open for the shortcut lookup and is closed whether or not a site is
			// found; a found site becomes current and a running stream reconnects to it.
			if( digit > 0 )
			{
				// Open the store once and close it once
    			midlet.getProviderSite().openStore();
    			// Check if shortcut targeted site exists
    			int i = midlet.getProviderSite().findSiteByShortcut( digit );
    			if( i >= 0 )
    			{
    				midlet.getProviderSite().commitEditSite();
    				onSiteChanged();
					this.restart();
    				midlet.getSiteList().refreshList(-1);
				}
				midlet.getProviderSite().closeStore();
			}
			break;
		}
		case 3: // Channel
		{
			int digit = -1;
			switch( keyCode )
			{
				case Canvas.KEY_NUM1:
					digit = 1;
					break;
				case Canvas.KEY_NUM2:
					digit = 2;
					break;
				case Canvas.KEY_NUM3:
					digit = 3;
					break;
				case Canvas.KEY_NUM4:
					digit = 4;
					break;
				case Canvas.KEY_NUM5:
					digit = 5;
					break;
				case Canvas.KEY_NUM6:
					digit = 6;
					break;
				case Canvas.KEY_NUM7:
					digit = 7;
					break;
				case Canvas.KEY_NUM8:
					digit = 8;
					break;
				case Canvas.KEY_NUM9:
					digit = 9;
					break;
				//-------------------------------	
				default:
					break;
			}
			if( digit > 0 )
			{
				// currentSite takes the channel even when no stored site has its name; the store
				// is updated only when one is found.
				midlet.getProviderSite().currentSite.channel = digit;			
				
				// Save the data
				midlet.getProviderSite().openStore();
				int i = midlet.getProviderSite().findSiteByName(midlet.getProviderSite().currentSite.name);
				if( i >= 0 )
				{
					midlet.getProviderSite().saveSite(midlet.getProviderSite().currentSite,i);
				}
    			midlet.getProviderSite().closeStore();
				onSiteChanged();
				this.restart();
    		}
			break;
		}
		default:
			break;
		}
		if( !midlet.getProviderSite().currentSite.fitToScreen && !fullScreen && imageLarge!=null)
		{
			// Pan the image if it is not scaled to the screen
			int MaxPanX = Math.max(this.imageLarge.getWidth() - this.getWidth(),0);
			int MaxPanY = 0;
			if( midlet.getProviderSite().currentSite.imageSize == Main.IMAGE_SIZE_QCIF )
			{
				MaxPanY = Math.max(this.imageLarge.getHeight() - 5 - this.getHeight(),0);				
			}
			else if( midlet.getProviderSite().currentSite.imageSize == Main.IMAGE_SIZE_CIF )
			{
				MaxPanY = Math.max(this.imageLarge.getHeight() - 10 - this.getHeight(),0);				
			}
			else
			{
				MaxPanY = Math.max(this.imageLarge.getHeight() - this.getHeight(),0);					
			}
			// Each arrow moves 16 pixels, clamped at 0 and the limit; other keys leave the pan
			// unchanged but still re-render.
			switch(this.getGameAction(keyCode))
			{
				case Canvas.LEFT:
				{	
					if(panX > 0)
					{
						panX -= 16;
					}
					if(panX < 0)
					{
						panX = 0;
					}
					break;
				}
				case Canvas.RIGHT:
				{						
					if(panX < MaxPanX )
					{
						panX += 16;
					}
					if( panX > MaxPanX )
					{
						panX = MaxPanX;
					}
					break;
				}
				case Canvas.UP:
				{
					if(panY > 0)
					{
						panY -= 16;
					}
					if(panY < 0)
					{
						panY = 0;
					}
					break;
				}
				
				case Canvas.DOWN:
				{
					if(panY < MaxPanY)
					{
						panY += 16;
					}
					if(panY > MaxPanY)
					{
						panY = MaxPanY;
					}
					break;
				}
			}
			System.out.println("CH: "+ midlet.getListChannel().getChannel() + ", X:"+ panX +", Y:"+ panY+", W:"+MaxPanX+", H:"+ MaxPanY );
			renderImage();					
		}
	}
	
	protected final void keyRepeated(int keyCode)
	{
		// Forwards held keys as repeated presses on devices that report repeats, so panning and
		// PTZ continue while a key is held.
		if (hasRepeatEvents()) 
			keyPressed(keyCode); 
	}	
	protected final void pointerPressed(int x, int y) 
	{		
		// Touch input goes only to the PTZ overlay, which receives the canvas size to place its
		// controls.
		ptzPanel.handlePointer(x, y, getWidth(), getHeight());
	}	
    
    //-----------------------------------------------
	//  Connection handling
	//-----------------------------------------------	
	private void closeConnection() 
	{
		System.out.println("\nConnection: CLOSING...");
        // Each resource is nulled even if its close fails; this runs on both the worker and the UI
        // thread.
        if(inputStream!=null) try { inputStream.close();System.out.println("\nConnection: is.CLOSE"); } catch(IOException e) {e.printStackTrace();} inputStream=null;
        if(outputStream!=null) try { outputStream.close();System.out.println("\nConnection: os.CLOSE");} catch(IOException e) {e.printStackTrace();} outputStream=null;
        if(connection!=null) try { connection.close();System.out.println("\nConnection: hc.CLOSE");} catch(IOException e) {e.printStackTrace();} connection=null;
        
        // The frame is dropped only on a restart; after a stop the last frame stays on screen and
        // the new status is not drawn.
        setStatus(buildSiteLabel()+", "+getConnectionText(), (state==STATE_STREAM_RESTART));
        System.gc();
    }
    /**
     * Redraws only when no frame is held, so status changes during streaming never cover the
     * video.
     */
    private void setStatus(String msg, boolean clearImage)
    {
    	statusText = msg;
    	if(clearImage) imageLarge=null;
    	if(imageLarge==null) renderImage();  	
    }
    /**
     * Only records the error; run's switch on the state acts on it and shows errorMessage. Both
     * STATE_RETRY_START and STATE_CLOSED end the header loop at its next check.
     */
    public final void setError(int errCode, String message, boolean isRetry)
    {
    	if(isRetry) state = STATE_RETRY_START;
    	else state = STATE_CLOSED;

		errorCode = errCode;
		errorMessage = " "+message;
    }
    private String getConnectionText()
    {
        if( connection == null )
        {
            return(midlet.GetResString("ViewerMsgDisconnected"));
        }
        else
        {
            return(midlet.GetResString("ViewerMsgConnected"));
        }
    }
    
    final public boolean isConnected()
    {
    	return (connection!=null);
    }
    
    final public String getImageTitle()
    {
		String title = midlet.getListChannel().getString(midlet.getListChannel().getChannel()-1)+
			((imageLarge==null)?(midlet.GetResString("ViewerMsgNoImage")):(" ("+imageLarge.getWidth()+"x"+imageLarge.getHeight()+")"));
        return(title);
    }

    /**
     * Resets per-site view state: the pan offsets, the PTZ list and overlay idle state, and the
     * channel selection. Only without a connection does it drop the frame and redraw.
     */
    final public void onSiteChanged() 
    {
        if( midlet.getProviderSite().currentSite.name.length() > 0 )
        {
			updateStatus();	
		}
		else
		{
            statusText = midlet.GetResString("ViewerMsgNoSelectedSite");	
		}	
		midlet.getListChannel().setChannel( midlet.getProviderSite().currentSite.channel );	
        panX = 0;
        panY = 0;
        midlet.getListPTZ().reset();
        ptzPanel.resetIdle();
		if( connection == null )
		{
			// Update the viewer
			setStatus(statusText, true);
		}
	}
	/**
	 * Builds a new canvas-sized image on each call: background first, then the status text when no
	 * frame is held, otherwise the frame scaled or panned. The result replaces displayImage before
	 * repaint. With no frame and empty status text, displayImage stays as it was and nothing is
	 * repainted.
	 */
	private void renderImage()
	{
		Image pic = Image.createImage(getWidth(), getHeight());
		Graphics graphics = pic.getGraphics();
		
    	graphics.setColor(backgroundColor);
       	graphics.fillRect(0, 0, getWidth(), getHeight());       			    	
    	
		if( imageLarge  == null )
		{
			if( statusText.length() > 0 )
			{
				//------------------------
				//  Show Status Message
				//------------------------
				
				Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				graphics.setFont(f);
				graphics.setColor(0xffffff);
				int messageLength = f.stringWidth(statusText);
				int x = 0;
				int y = 0;
				if(messageLength<getWidth())
				{
					graphics.drawString(statusText, x+3, y+3, Graphics.TOP|Graphics.LEFT);				
				}
				else
				{
					// Wrap the text into lines that fit the screen width
					int substringLength = 0;
					// Wraps by characters, not words, leaving a margin two 'z' widths wide. The
					// inner loop grows index until the substring reaches maxStringLength or passes
					// the end, and index-- steps back to the last count that fit. Example: with
					// 10-pixel characters and a 40-pixel limit, index stops at 4, so 3 characters
					// go on each line.
					int maxStringLength = getWidth() - f.stringWidth("zz");
					int stringLength = statusText.length();
					int line = 0;
					while( substringLength+1 <= stringLength )
					{
						int index;
						for( index = 0; substringLength+index <= stringLength && f.substringWidth(statusText,substringLength,index) < maxStringLength; index++ );
						index--;
						
						graphics.drawSubstring(statusText, substringLength, index, x+3, y+3+f.getHeight()*line, Graphics.TOP|Graphics.LEFT);
		            	substringLength = substringLength + index;
						line++;
					}
				}
		    	graphics.setColor(backgroundColor);

		    	displayImage = pic;

				this.repaint();
				return;
			}
		}
		else 	
		{	
			int nImageW = imageLarge.getWidth();
			int nImageH = imageLarge.getHeight();
			// Skip the top rows of QCIF and CIF frames
			if ( midlet.getProviderSite().currentSite.imageSize == Main.IMAGE_SIZE_QCIF )
			{
				nImageH -= 5;			
			}
			else if( midlet.getProviderSite().currentSite.imageSize == Main.IMAGE_SIZE_CIF )
			{
				nImageH -= 10;		
			}
			
			// Full screen stretches the frame to the whole canvas, ignoring the aspect ratio;
			// fitToScreen scales both axes by viewWidth divided by the frame width. Example: a CIF
			// frame of 352x288 has 278 usable rows; with viewWidth 240 the factor is about 0.682,
			// giving 240x189.
			if( midlet.getProviderSite().currentSite.fitToScreen || fullScreen == true )
			{
				int scaledWidth = 0;
				int scaledHeight = 0;
				if( fullScreen )
				{
					scaledWidth = getWidth();
					scaledHeight = getHeight();
				}
				else
				{
					//Resize Image In the Height and Width Ratio
					float factor=(((float)viewWidth)/((float)nImageW));
	    			
					scaledWidth = (int)(nImageW*factor); 
					scaledHeight = (int)(nImageH*factor);
					
					System.out.println("\nFactor.: "+factor);
				}
				// Nearest-neighbour scaling: target column i reads source column
				// i*nImageW/scaledWidth, e.g. column 100 of 240 reads column 146 of 352. Each
				// target row reads one source row, offset by the skipped rows.
				int[] xRef = new int[scaledWidth];
				// Source column for each target column
				for( int i=0; i<scaledWidth; i++ )
				{
					xRef[i] = i * nImageW / scaledWidth;
				}
				
				// Only one source row is fetched at a time, so the extra memory is one row plus
				// the scaled result.
				int[] rgbImage = new int[nImageW];
				int[] rgbAll = new int[scaledWidth*scaledHeight];
				try 
				{					
					// Process the image line by line
					for( int y=0; y<scaledHeight; y++ )
					{
						if( midlet.getProviderSite().currentSite.imageSize == Main.IMAGE_SIZE_QCIF )
						{
							imageLarge.getRGB(rgbImage, 0, nImageW, 0, y*nImageH/scaledHeight+5, nImageW, 1);										
						}
						else if( midlet.getProviderSite().currentSite.imageSize == Main.IMAGE_SIZE_CIF )
						{
							imageLarge.getRGB(rgbImage, 0, nImageW, 0, y*nImageH/scaledHeight+10, nImageW, 1);										
						}
						else
						{
							imageLarge.getRGB(rgbImage, 0, nImageW, 0, y*nImageH/scaledHeight, nImageW, 1);															
						}
						int offset = y*scaledWidth;
						for( int x=0 ; x<scaledWidth ; x++, offset++ )
						{
							rgbAll[offset] = rgbImage[xRef[x]];	
						}
					}
					// The scaled copy is drawn, and the frame itself is kept for the next render
					Image imageScaled=Image.createRGBImage(rgbAll,scaledWidth,scaledHeight,true);
					if (imageScaled != null) 
					{
						graphics.drawImage(imageScaled, 0, 0, Graphics.TOP|Graphics.LEFT);	
					}	
				} 
				catch(Exception e) 
				{
					e.printStackTrace();
					midlet.ShowError( "Image Scale Error: "+e.getMessage(), 0, null);
				}
			}
			else
			{
				// Draw the visible part of the image at the pan position
				if ( midlet.getProviderSite().currentSite.imageSize == Main.IMAGE_SIZE_QCIF )
				{
					// The region is limited by both the frame and the view size, and the source y
					// is shifted by the skipped rows, as in the scaled path.
					graphics.drawRegion(imageLarge, panX, panY+5, Math.min(nImageW,viewWidth),
							Math.min(nImageH,viewHeight), Sprite.TRANS_NONE, 0, 0, Graphics.TOP|Graphics.LEFT);				
				}
				else if ( midlet.getProviderSite().currentSite.imageSize == Main.IMAGE_SIZE_CIF )
				{
					graphics.drawRegion(imageLarge, panX, panY+10, Math.min(nImageW,viewWidth),
							Math.min(nImageH,viewHeight), Sprite.TRANS_NONE, 0, 0, Graphics.TOP|Graphics.LEFT);									
				}
				else
				{
					graphics.drawRegion(imageLarge, panX, panY, Math.min(nImageW,viewWidth),
							Math.min(nImageH,viewHeight), Sprite.TRANS_NONE, 0, 0, Graphics.TOP|Graphics.LEFT);									
				}				
			}
			displayImage = pic;
			repaint();
		} //End (imageLarge==null) 
	}
	/**
	 * Only copies the composed image, then draws the PTZ controls while connected and the icon of
	 * the current key mode 10 pixels from the left at the bottom edge.
	 */
	protected final void paint(Graphics graphics)
    {
		if( displayImage != null )
		{
			graphics.drawImage(displayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
	    	graphics.setColor(backgroundColor);
	       	graphics.fillRect(0, 0, getWidth(), getHeight());       			    
		}

		if( connection != null)
		{
			ptzPanel.paint(graphics, getWidth(), getHeight());
		}
		// Show the icon of the current key mode
		switch( keyMode )
		{
		case 0:
			break;
		case 1: // PTZ
			if( iconPtz != null )
			{
				graphics.drawImage(iconPtz, 10, getHeight()-iconChannel.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 2: // site
			if( iconSite != null )
			{
				graphics.drawImage(iconSite, 10, getHeight()-iconChannel.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 3: // channel
			if( iconChannel != null )
			{
				graphics.drawImage(iconChannel, 10, getHeight()-iconChannel.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
    }  
} // End Class Viewer
