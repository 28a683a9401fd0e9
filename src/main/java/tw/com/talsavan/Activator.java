/*
 * Runs a receiver's connection lifecycle on its own thread. run() initializes the receiver,
 * fetches system info once, connects, and pumps receive() until it returns a negative value or the
 * thread is stopped, then disconnects and may reconnect. Each state change is stored in iAction
 * and posted to the optional event handler as an EventTypes.ACTION message, ending with
 * ACTION_END, which isTerminated() checks. terminate() can be called from another thread to clear
 * bRunning and terminate the receiver.
 */
package tw.com.talsavan;

public class Activator extends Thread
{
	
	public static final int ACTION_IDLE = 0;
	public static final int ACTION_CONNECT = 1;
	public static final int ACTION_CONNECTING = 2;
	public static final int ACTION_DISCONNECT = 3;
	public static final int ACTION_RETRY = 4;
	
	public static final int ACTION_END = 6;
	public static final int ACTION_GET_INFO = 7;
	
	
	/**
	 * Failure codes start at 100 so they stay apart from the ordinary state codes 0 to 7.
	 */
	public static final int ACTION_ERROR = 100;
	public static final int ACTION_GET_INFO_FAIL = ACTION_ERROR+1;
	public static final int ACTION_CONNECT_FAIL = ACTION_ERROR+2;
	public static final int ACTION_CONNECTING_FAIL = ACTION_ERROR+3;
	

	
	private static final String TAG = "Activator";
	
	private IReceiver receiver=null;
	/**
	 * Volatile because terminate() clears it from another thread while run() polls it.
	 */
	volatile boolean bRunning = false;
	/**
	 * A successful connect() resets the retry count and a failed one stops the loop, so any limit
	 * above 0 lets run() reconnect after every dropped stream, while 0 stops after the first drop.
	 */
	private int iMaxRetry=3;
	private Handler eventHandler = null;
	private int iAction=ACTION_IDLE;

	public boolean isTerminated()
	{
		if(iAction==ACTION_END)
		{
			return true;
		}
		return false;
	}
	
	public Activator(IReceiver receiver)
	{
		this.receiver = receiver;
		bRunning = false;
		iAction = ACTION_IDLE;
	}

	public void setEventHandler(Handler eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	public void setRetry(int iMaxRetry)
	{
		this.iMaxRetry = iMaxRetry;
	}
	
	/**
	 * receiver.terminate() is called even if run() has not started yet.
	 */
	public synchronized void terminate()
	{
		bRunning = false;
		receiver.terminate();
	}
	
	/**
	 * Does nothing without an event handler; otherwise the message carries err in arg1, the action
	 * code in arg2, and obj and ch as payload.
	 */
	private void onAction(int what, int err, int iReason, Object obj, int ch)
	{
		if(eventHandler!=null)
		{
			// remove pending events
			eventHandler.removeMessages(0);
			Message msg = eventHandler.obtainMessage(EventTypes.ACTION, 0, what, obj, ch);
			msg.arg1 =  err;
			msg.arg2 = iReason;
			msg.ch = ch;
			eventHandler.sendMessage(msg);
		}
	}
	/**
	 * iAction is set before posting, so isTerminated() is already true when the ACTION_END message
	 * is handled.
	 */
	private void onAction(int iReason)
	{
		iAction = iReason;
		onAction(EventTypes.ACTION, 0, iReason, this, 0);
	}
	private void onAction(int iReason, Object obj, int ch)
	{
		iAction = iReason;
		onAction(EventTypes.ACTION, 0, iReason, obj, ch);
	}
	
	public void run()
	{
		Log.i(TAG, "run() start");
		// Without a receiver the thread ends without posting ACTION_END, so isTerminated() stays
		// false.
		if(receiver==null)
		{
			return;
		}
		
		bRunning = true;
		receiver.init();
		int _iRetry=0;
		int _iResult = 0;
		// System info is fetched only once per run; later passes go straight to connect().
		boolean _bGotSystemInfo = false;
		while(bRunning)
		{
			if( _iRetry==0)
			{
				onAction(ACTION_CONNECT);
			}
			else
			{
				onAction(ACTION_RETRY, new Integer(_iRetry), 0);
			}
			if(!_bGotSystemInfo)
			{
				_iResult = receiver.getSystemInfo();
				if(ErrorCodes.isSuccess(_iResult))
				{
					onAction(ACTION_GET_INFO);
					_bGotSystemInfo = true;
				}
				else
				{
					// A failed system-info request ends the run with no retry.
					bRunning = false;
				}
			}
			if(bRunning && _bGotSystemInfo)
			{
				_iResult = receiver.connect();
				if(ErrorCodes.isSuccess(_iResult))
				{
					_iRetry = 0;
					onAction(ACTION_CONNECTING);
					// Keeps reading while receive() returns zero or more; a negative result ends
					// this session.
					do
					{
						_iResult = receiver.receive();
					}
					while (bRunning && _iResult>=0);
					Log.i(TAG, "CONNECTING="+_iResult);
					// Only errors with codes above HTTP_RECONNECT end the run; any other result
					// falls through to the reconnect step below.
					if(ErrorCodes.isError(_iResult) && _iResult>ErrorCodes.HTTP_RECONNECT)
					{
						bRunning = false;
					}
				}
				else
				{
					bRunning = false;
				}
			}
			onAction(ACTION_DISCONNECT);
			receiver.disconnect();
			if(bRunning)
			{
				if(_iRetry<iMaxRetry)
				{
					_iRetry++;
					continue;
				}
				bRunning = false;
			}
		}
		// disconnect() runs again here after the one at the end of the last pass, then destroy()
		// releases the receiver.
		receiver.disconnect();
		receiver.destroy();
		Log.i(TAG, "run() end");
		onAction(ACTION_END);
	}
}
