/*
 * Reads a framed audio stream from the HTTP connection and plays it as WAV clips through the MIDP
 * media Player. receive() is called repeatedly. It reads a 20-byte frame header, takes the payload
 * length and start from it, then reads the rest of the frame, possibly over several calls, and
 * keeps its progress in iOffset, iWaitToRecv and iFirstRecvLen. Each complete frame of type 5 goes
 * to post(), which runs the payload through MuLawDecoder.decode and queues the result. Once enough
 * frames are queued, post() joins them behind the 44-byte WAV header and passes them to
 * playAudio(), which first stops any clip still playing.
 */
package tw.com.talsavan;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class AudioReceiver extends HttpReceiver
{
	private static final String TAG = "AudioPlayer";
	private final boolean DEBUG=false;
	Player player =null;
	Vector list = new Vector();
	/**
	 * post() plays once the queue holds more than this, so each clip is made from 31 frames.
	 */
	static final int FRAME_BUFFER=30;
	final int BUF_SIZE = 8192;		
	/**
	 * Holds one whole frame, header plus payload; a frame needing more than BUF_SIZE bytes is
	 * reported as ERR_DATA_INVALID_AUDIO_SIZE.
	 */
	private byte [] buf = new byte[BUF_SIZE];
	static final int FIRST_RECV_LEN = 20;
	/**
	 * Header bytes still to read; 0 means the 20-byte header is complete.
	 */
	int iFirstRecvLen = FIRST_RECV_LEN;
	int iDataType =0;
	int iRecv = 0;
	int iOffset = 0;
	/**
	 * Payload length from the header; zero or less means no header has been parsed yet, and it is
	 * set to -1 after each frame.
	 */
	int iDataLength = 0;
	int iDataStart = 0;
	/**
	 * Frame bytes still to read after the header.
	 */
	int iWaitToRecv = 0;
	
	public AudioReceiver(String sUrl, String sAccount, String sPassword)
	{
		super();
		
		this.sUrl = sUrl;
		this.sAccount = sAccount;
		this.sPassword = sPassword;
	}
	
	/**
	 * Passing null asks for content types over any protocol; true only if "audio/x-wav" is among
	 * them.
	 */
	public static boolean isSupported()
	{
        String[] sa = Manager.getSupportedContentTypes(null);
        if (sa != null) {
            for(int i = 0; i < sa.length; i++) {
                if(sa[i].equalsIgnoreCase("audio/x-wav"))
                {
                	return true;
                }
            }
        }
        return false;
	}
	
	/**
	 * Walks the player down its states one step at a time, re-reading the state after each step:
	 * stop if started, deallocate if prefetched, then close once realized or unrealized.
	 */
	protected void stopAudio()
	{	
		if(player!=null)
		{
			if(player.getState()==Player.STARTED)
			{
				try
				{
					player.stop();
				}
				catch (MediaException ex)
				{
					ex.printStackTrace();
				}
			}
			if(player.getState()==Player.PREFETCHED)
			{
				player.deallocate();
			}
			if(player.getState()==Player.REALIZED || player.getState()==Player.UNREALIZED)
			{
				player.close();
			}
		}
		player = null;
	}
	/**
	 * bRunning is checked after stopping the old clip, so no new clip starts once the receiver is
	 * stopped; any failure leaves player null and drops the clip.
	 */
	protected void playAudio(byte[] buf)
	{
		if(buf==null)
		{
			return;
		}
		
		if(player!=null)
		{
			stopAudio();
		}
		
		if(bRunning==false)
		{
			return;
		}
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(buf);
			player = Manager.createPlayer(in,"audio/x-wav");
			// A loop count of 1 plays the clip once.
			player.setLoopCount(1);
			player.realize();
			player.prefetch();
			player.start();
			
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			player = null;
		}
		catch (MediaException ex)
		{
			ex.printStackTrace();
			player = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			player = null;
		}
	}

	public void destroy()
	{
		stopAudio();
	}
	
	public int connect()
	{
		// A retry reads a new stream, so parsing starts again at a frame header.
		iFirstRecvLen = FIRST_RECV_LEN;
		iOffset = 0;
		iDataLength = 0;
		iWaitToRecv = 0;
		return super.connect();
	}
	
	public void terminate()
	{
		super.terminate();
		stopAudio();
	}
	
	protected void post(final byte[] buf, final int pos, final int len)
	{
		// Decodes the current frame's payload, which starts at iDataStart and runs for iDataLength
		// bytes.
		byte[] raw = MuLawDecoder.decode(buf, iDataStart, iDataLength);
		
		list.addElement(raw);
		
		// once enough frames are buffered, build a WAV clip from them and play it
		if(list.size()>FRAME_BUFFER)
		{
			{
				// Example: 31 queued frames of 320 bytes each give a clip of 44 + 31*320 = 9964
				// bytes.
				int iBufSize = headerData.length;
				for (int i = 0; i < list.size(); i++)
				{
					iBufSize += ((byte[]) list.elementAt(i)).length;
				}
				
				byte[] baBuf = new byte[iBufSize];
				System.arraycopy(headerData, 0, baBuf, 0, headerData.length);
				
				iBufSize = headerData.length;
				// The queue is emptied while copying, so the next clip starts from fresh frames.
				while(list.size()>0)
				{
					raw = (byte[]) list.elementAt(0);
					list.removeElementAt(0);
					
					System.arraycopy(raw, 0, baBuf, iBufSize, raw.length);
					iBufSize += raw.length;
					raw = null;
				}
				
				playAudio(baBuf);
			}
		}
	}
	
	
	
	
	
	/**
	 * The same header is copied unchanged in front of every clip.
	 */
	private static byte[] headerData = new byte[44];
	static
	{
	      headerData[0]='R'; //RIFF
	      headerData[1]='I';
	      headerData[2]='F';
	      headerData[3]='F';
	      headerData[4]=0x7F; //size of data+36
	      headerData[5]=0x7F;
	      headerData[8]='W'; //WAVE
	      headerData[9]='A';
	      headerData[10]='V';
	      headerData[11]='E';
	      headerData[12]='f'; //fmt<0x20>
	      headerData[13]='m';
	      headerData[14]='t';
	      headerData[15]=' ';
	      headerData[16]=0x10; //HeaderLength (10h)
	      headerData[17]=0x00;
	      headerData[18]=0x00;
	      headerData[19]=0x00;
	      headerData[20]=0x01; //audio format (PCM)
	      headerData[21]=0x00;
	      headerData[22]=0x01; //channel
	      headerData[23]=0x00;
	      headerData[24]=0x40; //Samples per sec (1f40 = 8000)
	      headerData[25]=0x1f;
	      headerData[26]=0x00;
	      headerData[27]=0x00;
	      headerData[28]=(byte) 0x80; //Bytes per sec (3e80 = 16000)
	      headerData[29]=(byte) 0x3e;
	      headerData[30]=0x00;
	      headerData[31]=0x00;
	      headerData[32]=0x02; //Block size
	      headerData[33]=0x00;
	      headerData[34]=0x10; //Bits per sample
	      headerData[35]=0x00;
	      headerData[36]='d'; //data
	      headerData[37]='a';
	      headerData[38]='t';
	      headerData[39]='a';
	      headerData[40]=(byte) 0x5b; //data size
	      headerData[41]=0x7f;
	      headerData[42]=0x0;
	      headerData[43]=0x0;
	}

	/**
	 * Returns the bytes read by this call (0 when stopped), or an ErrorCodes value that has also
	 * been passed to onError.
	 */
	public int receive()
	{
		iRecv = 0;
		if(bRunning==false)
		{
			return iRecv;
		}
		
		try
		{
			if(bRunning)
			{
				if(iDataLength<=0)
				{

					///////////////////////////////////////////////
					// To read out "first-20-byte"
					// => header information (DataLength...etc)
					///////////////////////////////////////////////
					if(bRunning && iFirstRecvLen>0)
					{
						// The header may arrive in pieces, so each read asks only for the bytes
						// still missing and stores them at iOffset.
						iRecv = is.read(buf, iOffset, iFirstRecvLen);
						if(iRecv<0)
						{
							// End of stream before any header byte counts as no data; end of
							// stream part-way through passes the partial bytes, trimmed as text,
							// with the error.
							if( iOffset==0)
							{
								iRecv = ErrorCodes.HTTP_NO_INPUT_DATA;
								this.onError(iRecv, null);
							}
							else
							{
								iRecv = ErrorCodes.HTTP_INVALID_DATA;
								String s = new String(buf, 0, iOffset);
								this.onError(iRecv,s.trim() );
							}
						}
						else
						{
							iOffset += iRecv;
							iFirstRecvLen -= iRecv;
						}
					}
					
					if(bRunning && iFirstRecvLen==0)
					{
						// The header must start with the ASCII digits "3297". Byte 4 gives the
						// payload start, byte 5 the data type, and bytes 12 to 14 a little-endian
						// 24-bit count that is halved. For example, 0x80, 0x02, 0x00 gives 640,
						// halved to 320.
						if(buf[0] == '3' && buf[1] == '2'&& buf[2] == '9'&& buf[3] == '7')
						{
							int iEnd = buf[4];
							iDataType = buf[5];
							iDataLength = 0;
							iDataLength += (buf[14] & 0xff) << 16;
							iDataLength += (buf[13] & 0xff) << 8;
							iDataLength += (buf[12] & 0xff) << 0;
							iDataLength >>= 1;
							iDataLength = iDataLength & 0x00FFFFFF;
		
							iOffset = FIRST_RECV_LEN;
							iDataStart = iEnd;
							// Covers the payload plus any gap between the header's end and the
							// payload's start. For example, a start of 20 and a length of 320
							// leave 320 bytes to read.
							iWaitToRecv = iDataLength + (iDataStart - FIRST_RECV_LEN);
							
							iFirstRecvLen = FIRST_RECV_LEN;
		
							// The whole frame must fit in buf: 20 + iWaitToRecv may be at most
							// 8192.
							if(BUF_SIZE < (FIRST_RECV_LEN+ iWaitToRecv))
							{
								iRecv = ErrorCodes.ERR_DATA_INVALID_AUDIO_SIZE;
								this.onError(iRecv, null);
							}
							if(iWaitToRecv<1)
							{
								iRecv = ErrorCodes.ERR_DATA_INVALID_AUDIO_LENGTH;
								this.onError(iRecv, null);
							}
		
		
						}
						else
						{
							iRecv = ErrorCodes.ERR_DATA_UNSUPPORT_AUDIO_FORMAT;
							this.onError(iRecv, null);
						}
					}
				}
				if(bRunning && iWaitToRecv>0)
				{
					// Each read is bounded by the bytes still missing, so a frame may take several
					// calls.
					iRecv = is.read(buf, iOffset, iWaitToRecv);
					if(iRecv>=0)
					{
						iOffset += iRecv;
						iWaitToRecv -= iRecv;
					}
					else
					{
						iRecv = ErrorCodes.HTTP_STREAM_CLOSED;
						this.onError(iRecv, null);
					}
					if(iWaitToRecv==0)
					{
						// add audio data for compressed format => PCM
						/// => play voice
						if(iDataType==5)
						{
							post(buf, iDataStart, iDataLength);
						}
						
						// reset all flag
						iDataLength = -1;
						iWaitToRecv = -1;
						iOffset =0;
					}
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
			iRecv = ErrorCodes.ERR_ARRAY_INDEX_OUT_OF_BOUNDS;
			this.onError(iRecv, ex.getMessage());
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
			iRecv = ErrorCodes.ERR_NULL_POINTER;
			this.onError(iRecv, ex.getMessage());
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			// Interrupted I/O gets its own code, separate from other I/O errors.
			if(ex instanceof InterruptedIOException)
			{
				iRecv = ErrorCodes.HTTP_INTERRUPTED_IO;
			}
			else
			{
				iRecv = ErrorCodes.HTTP_IO_ERROR;
			}
			this.onError(iRecv, ex.getMessage());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if(ex instanceof InterruptedException )
			{
				iRecv = ErrorCodes.HTTP_INTERRUPTED;
				this.onError(iRecv, ex.getMessage());
			}
			else
			{
				iRecv = ErrorCodes.ERR_GENERAL;
				this.onError(iRecv, ex.getMessage());
			}
		}
		
		return iRecv;
	}
}
