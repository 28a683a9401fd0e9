/*
 * Opens one authenticated HTTP request to sUrl and reports failures to a Handler as ERROR
 * messages. Callers set the URL, credentials, channel and handler, then call connect, which
 * returns an ErrorCodes value, and later disconnect, which closes the stream and connection.
 * terminate clears bRunning, after which onError and onData send nothing. receive returns -1 and
 * init and destroy do nothing here; the connection fields are protected, so subclasses can read
 * the stream left open in is.
 */
package tw.com.talsavan;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpReceiver implements IReceiver {

    /**
     * Set false only by terminate; onError and onData check it, so no events follow a shutdown.
     */
    protected boolean bRunning = true;
    protected HttpConnection hc = null;
    protected InputStream is = null;
    protected OutputStream os = null;
    protected String sUrl = "";
    protected String sAccount = "";
    protected String sPassword = "";
    protected int iChannel = 0;
    protected Handler mEventHandler = null;
    
    public void setUrl(String s)         { sUrl = s; }    
    public void setAccount(String s)     { sAccount = s; }
    public void setPassword(String s)    { sPassword = s; }
    public void setChannel(int i)        { iChannel = i; }
    public void setEventHandler(Handler handler)  { mEventHandler = handler; }

    
    protected void onMessage(int what, int arg1, int arg2, Object obj, int ch)
    {
        // Delivered synchronously through Handler.sendMessage, on whichever thread calls this;
        // without a handler the event is dropped.
        if (mEventHandler != null)
        {
            mEventHandler.sendMessage(new Message(what, arg1, arg2,
                   obj, ch));
        }            
    }
    protected void onError(int code, String ms)
    {
        if (bRunning == true)
        {
            onMessage(EventTypes.ERROR, 0, code, ms, 0);        
        }
    }
    protected void onData(Object obj, int ch)
    {
        if (bRunning == true)
        {
            onMessage(EventTypes.DATA, 0, 0, obj, ch);        
        }
    }

    public int connect() 
    {

        String sTemp = "";
        // Stays ERR_GENERAL unless a branch below sets another code.
        int iResult = ErrorCodes.ERR_GENERAL;

        try {

            System.out.println("\nConnecting to : "+sUrl);
            hc = (HttpConnection) Connector.open(sUrl);

            sTemp = sAccount + ":" + sPassword;
            System.out.println("...........sAccount="+sAccount+"  &CH="+iChannel);
            // The joined string always contains the colon, so the header is added even when both
            // credentials are empty.
            if (sTemp.length() > 0) 
            {
                // Add -H "Authorization: Basic " -u user:passwd
                hc.setRequestProperty("Authorization", "Basic " + Base64.Encode(sTemp.getBytes()));
            }

            System.out.println("\nConnection : hc.OPEN");
            is = hc.openInputStream();
            System.out.println("\nConnection : is.OPEN");
            System.out.println("\nConnection : os.OPEN");
        
            // Only status 200 counts as success; the input stream stays open in is for reading
            // until disconnect.
            if (hc.getResponseCode() == HttpConnection.HTTP_OK) 
            {
                iResult = ErrorCodes.SUCCESS;
            }
            else
            {
                iResult = ErrorCodes.HTTP_ERROR;
                // The message carries the status code and reason text, e.g. "404 Not Found".
                onError(iResult, hc.getResponseCode()+" "+hc.getResponseMessage() );
            }
            
        } 
        catch (ConnectionNotFoundException ex) 
        {
            iResult = ErrorCodes.HTTP_CONNECTION_NOT_FOUND;
            ex.printStackTrace();
            onError(iResult, ex.getMessage());
        } 
        catch (SecurityException ex) 
        {
            iResult = ErrorCodes.HTTP_SECURITY;
            ex.printStackTrace();
            onError(iResult, ex.getMessage());
        } 
        catch (IllegalArgumentException ex) 
        {
            iResult = ErrorCodes.HTTP_ILLEGAL_ARGUMENT;
            ex.printStackTrace();
            onError(iResult, ex.getMessage());
        }         
        catch (IOException ex) 
        {
            ex.printStackTrace();
            // InterruptedIOException is a subclass of IOException, so it is told apart here
            // instead of in a catch of its own.
            if (ex instanceof InterruptedIOException)
            {
                iResult = ErrorCodes.HTTP_INTERRUPTED_IO;
            }
            else
            {
                iResult = ErrorCodes.HTTP_IO_ERROR;
            }
            onError(iResult, ex.getMessage());
        }         
        catch (Exception ex) 
        {
            iResult = ErrorCodes.ERR_GENERAL;
            onError(iResult, ex.getMessage());
        } 

        return iResult;
    }

    
    public int disconnect()
    {
        System.out.println("\nConnection : CLOSING...");
        // Closes in order stream, output, connection; each field is nulled even when close fails,
        // so a second call closes nothing and still returns 0.
        if (is != null) 
        {
            try {
                is.close();
                System.out.println("\nConnection : is.CLOSE");
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = null;
        }
        if (os != null) 
        {
            try {
                os.close();
                System.out.println("\nConnection : os.CLOSE");
            } catch (IOException e) {
                e.printStackTrace();
            }
            os = null;
        }
        if (hc != null) 
        {
            try {
                hc.close();
                System.out.println("\nConnection : hc.CLOSE");
            } catch (IOException e) {
                e.printStackTrace();
            }
            hc = null;
        }
        // Asks for garbage collection once the connection objects are released.
        System.gc();

        return 0;

    }
    
    public int receive()
    {
        return -1;
    }
    public void init()
    {
        
    }
    public void destroy()
    {
        
    }

    
    
    public int getSystemInfo()
    {
        return 1;
    }

    public void terminate()
    {
        bRunning = false;
        
    }
    

}
