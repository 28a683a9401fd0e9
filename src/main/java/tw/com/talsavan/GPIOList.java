/*
 * Presents a menu of GPIO outputs for the current camera site. Its rows are the entries loaded
 * from /res/GPIO.txt, labelled with localized strings, and choosing one sends that entry's query
 * string to the device's SetGPIO.cgi over HTTP. SendGPIO and GetGPIO each run one request on a new
 * thread and build the URL from the host, port and channel held by Main. They add Basic
 * authentication when an account or password is set. GetGPIO reads the Output1 to Output9 states
 * from GetGPIO.cgi into cgGPIO, only while the viewer is connected and bGetGPIO is still true, and
 * then shows the PTZ list. After a selection or Cancel, commandAction returns to the viewer.
 */
package tw.com.talsavan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class GPIOList extends List implements CommandListener {
    
    Main main = null;
    private ResourceProperties propGPIO = null;
    
    /**
     * Cleared after the first GetGPIO request that completes without an exception, so later
     * GetGPIO calls return at once.
     */
    boolean bGetGPIO = true;
    /**
     * Receives one item per output read by GetGPIO; since the group is EXCLUSIVE, when several
     * outputs read 1 the last of them ends up selected.
     */
    ChoiceGroup cgGPIO = new ChoiceGroup("test", ChoiceGroup.EXCLUSIVE); 
    
    public GPIOList(Main _main, String title) {
        super(title, List.IMPLICIT);
        
        main = _main;
        this.setCommandListener(this);

        
        //----------------------------------------------------------------------
        // Load GPIO settiing
        //----------------------------------------------------------------------
        propGPIO = new ResourceProperties();
        String sPath = "/res/GPIO.txt";
        propGPIO.loadFromResource(sPath, "UTF-8");
        
        String sGPIO = null;
        // One row per loaded property; row i (counted from 0) maps to key "GPIO"+(i+1) in
        // getValue.
        int iLen = propGPIO.size();
        for (int i=0; i<iLen; i++)
        {
            // Looks up "ViewerMenuGPIO1", "ViewerMenuGPIO2" and so on; when that string is empty,
            // the third row becomes the generic "ViewerMenuGPIO" label followed by " 3".
            sGPIO = main.GetResString("ViewerMenuGPIO"+(i+1));
            if (sGPIO.length() == 0)
            {
                sGPIO = main.GetResString("ViewerMenuGPIO");
                sGPIO += " "+(i+1);
            }
            append(sGPIO, null);
        }

    }
    
    public void Destroy() 
    {
        // Clears the rows and drops Main; propGPIO and cgGPIO are kept.
        this.deleteAll();
        main = null;
    }
    
    //==========================================================================
    // Get GPIO value
    //==========================================================================
    private String getValue()
    {
        // With no selection getSelectedIndex is -1, so the key looked up is "GPIO0".
        String sValue = propGPIO.getProperty("GPIO"+(getSelectedIndex()+1));
       
        return sValue;
    }
    
	public void commandAction(Command _cmd, Displayable _disp) 
	{
		if (_cmd == main.cmdMainSelect ||  _cmd == List.SELECT_COMMAND) 
		{
           // SendGPIO only starts its thread, so the viewer is shown before the request finishes.
           SendGPIO();
           main.switchDisplayable(null, main.getViewer());
		}
		else if (_cmd == main.cmdMainCancel )      
		{
		   main.switchDisplayable(null, main.getViewer());
		}
    }

       
    
    //==========================================================================
    // Read GPIO output states in a background thread
    //==========================================================================
    public void GetGPIO()
    {
        
        if (bGetGPIO == false )
        {
            return;
        }
        // Nothing is fetched unless the viewer is connecting video.
        if (main.getViewer().isConnectingVideo() == false)
        {
            return;
        }
        Thread thrd = new Thread()
        {
            public void run()
            {
                StringBuffer sb = new StringBuffer();
                byte[] bs = new byte[512];
                int iRecv = 0;
                HttpConnection hcGPIO = null;
                InputStream isGPIO = null;
                OutputStream osGPIO = null;

                try 
                {
                    String s = "http://" +
                               main.getProviderSite().getCurrentSite().sHost+":"+
                               main.getProviderSite().getCurrentSite().iPort+
                               "/GetGPIO.cgi?CH="+
                               main.getListChannel().getChannel()+
                               main.getViewer().getExtensionParameters();

                    // Open connection
                    hcGPIO = (HttpConnection) Connector.open(s);
                    System.out.println("\nGPIO Command: Connection OPEN");
                   
                    // Trimmed account and password joined by a colon; a length above 1 means at
                    // least one of them is non-empty, since the colon alone has length 1.
                    s = main.getProviderSite().getCurrentSite().sAccount.trim() + ":" +
                        main.getProviderSite().getCurrentSite().sPassword.trim();
                    if (s.length() > 1)
                    {
                        // Add -H "Authorization: Basic " -u user:passwd
                        hcGPIO.setRequestProperty("Authorization", "Basic "+Base64.Encode(s.getBytes()));
                    }

                    // Opening the input stream sends the request, and the response code is read
                    // after it.
                    isGPIO = hcGPIO.openInputStream();

                    if (hcGPIO.getResponseCode() == HttpConnection.HTTP_OK)
                    {
                        iRecv = 0;
                        // Reads 512-byte chunks until read returns -1 or 0; each chunk is turned
                        // into text with the platform default encoding.
                        while ((iRecv = isGPIO.read(bs, 0, bs.length)) > 0)
                        {
                            sb.append(new String(bs, 0, iRecv));
                        }      
                    }

                    //-----------------------------------------------------------
                    // Terminate all connection link
                    //-----------------------------------------------------------
                    isGPIO.close();
                    hcGPIO.close();

                    // Nulling after closing keeps the finally block from closing these a second
                    // time.
                    isGPIO = null;
                    osGPIO = null;
                    hcGPIO = null;
                    System.out.println("\nGPIO Command: Connection CLOSE");

                    //----------------------------------------------------------
                    // Update GPIO display value.
                    //----------------------------------------------------------
                    s = sb.toString();
                    if (s.length() > 0)
                    {
                        int iStart = 0;
                        int iEnd = 0;
                        String sName = "";
                        String sValue = "";
                        System.out.println(s);
                        // Scans Output1 to Output9; each value runs from after "OutputN=" up to
                        // the next "<br>", so "Output2=1<br>" gives "1".
                        for (int i=1; i<10; i++)
                        {
                            sName = "Output"+i+"=";
                            sValue = "";
                            iStart = s.indexOf(sName);
                            if (iStart > -1)
                            {
                                iStart += sName.length();
                                iEnd = s.indexOf("<br>", iStart);
                                // A missing name or a missing "<br>" leaves the value empty, which
                                // counts as not set.
                                if (iEnd > 0)
                                {
                                    sValue = s.substring(iStart, iEnd);
                                }
                                System.out.println(sName+sValue);
                            }
                            
                            // Every output is appended whether or not it was found, so each
                            // non-empty response adds exactly nine items.
                            cgGPIO.append("Output"+i, null);
                            cgGPIO.setSelectedIndex(cgGPIO.size()-1, sValue.trim().equalsIgnoreCase("1"));
                            
                        }
                        
                        

                    }
                    // Reached only when nothing above threw, so a failed read leaves the flag set
                    // and a later call tries again.
                    bGetGPIO = false;
                }
                catch (Exception ex) 
                {
                    // Any failure is only printed; the user gets no error message from this
                    // thread.
                    System.out.println(ex.getMessage());
                }
                finally 
                {
                    if (isGPIO != null) 
                    {
                        try 
                        {
                            isGPIO.close();
                            isGPIO = null;
                        } 
                        catch (Exception ex) 
                        {
                            System.out.print(ex.getMessage());
                        }
                    }
                    if (osGPIO != null) 
                    {
                        try 
                        {
                            osGPIO.close();
                            osGPIO = null;
                        } 
                        catch (Exception ex) 
                        {
                            System.out.print(ex.getMessage());
                        }
                    }
                    if (hcGPIO != null) 
                    {
                        try 
                        {
                            hcGPIO.close();
                            hcGPIO = null;
                        } 
                        catch (Exception ex) 
                        {
                            System.out.print(ex.getMessage());
                        }
                    }
                }
                // Runs after both success and failure, so the PTZ list is shown either way.
                main.switchDisplayable(null, main.getListPTZ());
            }
        };

        thrd.start();
        thrd = null;
    }

    //==========================================================================
    // Send the selected GPIO command in a background thread
    //==========================================================================
    public void SendGPIO() 
    {
        
        final String sCommand = this.getValue();
        // A missing or empty entry for the selected row sends no request.
        if (sCommand == null || sCommand.length() == 0)
        {
            return;
        }

        Thread thrd = new Thread()
        {
            public void run()
            {
                HttpConnection hc = null;
                InputStream is = null;
                OutputStream os = null;

                try 
                {
                    // A '&' is inserted unless the command already starts with one, so channel 2
                    // with "A=1" or with "&A=1" both give "?CH=2&A=1".
                    String s = "http://" +
                               main.getProviderSite().getCurrentSite().sHost+":"+
                               main.getProviderSite().getCurrentSite().iPort+
                               "/SetGPIO.cgi?CH="+
                               main.getProviderSite().getCurrentSite().iChannel+
                               ((sCommand.length() > 0 && sCommand.charAt(0) != '&' ) ? "&" : "")+
                               sCommand+               
                               main.getViewer().getExtensionParameters();


                    // Open connection
                    hc = (HttpConnection) Connector.open(s);

                    // Same credential rule as in GetGPIO: the header is added when the joined
                    // string is longer than the lone colon.
                    s = main.getProviderSite().getCurrentSite().sAccount.trim() + ":" +
                        main.getProviderSite().getCurrentSite().sPassword.trim();
                    if (s.length() > 1)
                    {
                        // Add -H "Authorization: Basic " -u user:passwd
                        hc.setRequestProperty("Authorization", "Basic "+Base64.Encode(s.getBytes()));
                    }

                    System.out.println("\nGPIO Command: Connection OPEN");
                    is = hc.openInputStream();

                    // Only the status is checked and the body is not read; any other status is
                    // reported through the viewer's ShowError with code and message.
                    if (hc.getResponseCode() == HttpConnection.HTTP_OK)
                    {
                        System.out.println("\nGPIO Command: "+sCommand+" Done");
                    }
                    else
                    {
                        s = "\n GPIO Error: " + hc.getResponseCode() + " " + hc.getResponseMessage();
                        main.getViewer().ShowError(s);
                        System.out.println(s);
                    }

                    is.close();
                    is = null;
                    os = null;
                    hc.close();
                    hc = null;
                    System.out.println("\nGPIO Command: Connection CLOSE");

                } 
                catch (ConnectionNotFoundException e) 
                {
                    // Connection, security and I/O failures are only printed; the user sees
                    // nothing for them.
                    e.printStackTrace();
                } 
                catch (SecurityException e) 
                {
                    e.printStackTrace();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                } 
                finally 
                {
                    // Closes whatever is still open after an exception; on success these are
                    // already null.
                    if (is != null) 
                    {
                        try 
                        {
                            is.close();
                        } catch (Exception ex) 
                        {
                            ex.printStackTrace();
                        }
                        is = null;
                    }
                    if (os != null) 
                    {
                        try 
                        {
                            os.close();
                        } catch (Exception ex) 
                        {
                            ex.printStackTrace();
                        }
                        os = null;
                    }
                    if (hc != null) 
                    {
                        try 
                        {
                            hc.close();
                        } catch (Exception ex) 
                        {
                            ex.printStackTrace();
                        }
                        hc = null;
                    }
                }
            }
        };
        thrd.start();
        thrd = null;

    }
    


}
