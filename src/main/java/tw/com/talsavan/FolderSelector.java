package tw.com.talsavan;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FolderSelector extends List implements CommandListener{

    /**
     * Null when the platform reports no FileConnection version; isSupport depends only on this.
     */
    static public final String VERSION   = System.getProperty("microedition.io.file.FileConnection.version");
    static public final String SEPARATOR = System.getProperty("file.separator");
    static public final String PHOTOS_DIR = System.getProperty("fileconn.dir.photos");	
   
    private static final String  UP_DIRECTORY = "..";	   // parent dir	
    private static final String  SEP_STR      = "/";      // file separator
    /**
     * Entries returned by FileConnection.list that end in this character are directories;
     * showCurrDir keeps only those.
     */
    private static final char    SEP          = '/'; 	   // file separator
    private Image dirIcon  = null;
    private Image fileIcon = null;
    private Main main = null;
    private String  title = null;
    private String currDirPath = ""; 
    /**
     * Outer listener for Exit and Save, kept apart because setCommandListener is overridden and
     * the List's real listener is this object.
     */
    private CommandListener commandListener = null; 

    /**
     * Runs parallel to the list rows: element i is Boolean.TRUE when row i is a directory, and
     * commandAction reads it by the selected index.
     */
    private Vector vFiles = new Vector();
    /**
     * Current listing thread; showDir starts no new one while it is alive.
     */
    private Thread tSearch = null;

    public FolderSelector(Main m, String sPath) {
        super("", List.IMPLICIT);
        main  = m;
        // Calls List's own setCommandListener, since this class overrides it to store the outer
        // listener instead.
        super.setCommandListener(this);

        try 
        {
            // A missing icon leaves the field null, and rows are then appended with text only.
            dirIcon = Image.createImage("/res/dir.png");
        } 
        catch(IOException e) 
        {
            e.printStackTrace();
            dirIcon = null;
        }
        try 
        {
            fileIcon = Image.createImage("/res/file.png");
        } 
        catch(IOException e) 
        {
            e.printStackTrace();
            fileIcon = null;
        }
                 
        // Starts the first listing at once, so the list fills on a background thread after
        // construction.
        setDirPath(sPath);
       
    }

    /**
     * Drops all references and interrupts a running listing thread; other methods read these
     * fields, so nothing else should be called afterwards.
     */
    public void Destroy() 
    {
        dirIcon = null;
        fileIcon = null;
        main = null;
        title = null;
        currDirPath = null;
        commandListener = null;
        if (vFiles != null)
        {
            vFiles.removeAllElements();
        }
        vFiles = null;
        if (tSearch != null)
        {
            try 
            {
                tSearch.interrupt();
            } 
            catch(Exception ex) 
            {ex.printStackTrace();}
        }
        tSearch = null;
    }

    //==========================================================================
    // Return true if FileConnection supported
    //==========================================================================
    static public boolean isSupport() 
    {    
        if (VERSION != null)
        {
            return true;
        }
        return false;
    }
    
    
    //==========================================================================
    // Write file in a background thread
    //==========================================================================
    static public void WriteFile(Main main, String path, byte[] buf, int offset, int len)
    {
        // Returns at once without keeping the thread, so the caller gets no completion signal from
        // this method.
        Thread thrd = new Thread(new WriteFileThread(main, path, buf, offset, len));
        thrd.start();
        thrd = null;
    }
    
    //==========================================================================
    // Set dir=file:///C:/RecRoot/west/Device_0
    //==========================================================================
    public void setDirPath(String sPath)
    {
        // A null path shows the file system roots.
        if (sPath == null)
        {
            currDirPath = "";
        }
        else
        {
            String sSearch = "file:///";
            int i = sPath.indexOf(sSearch);
            if (i>-1)
            {
                currDirPath = sPath.substring(i+sSearch.length());
                // The trailing slash lets openDir append child names directly and lets going up
                // find the previous slash.
                if (currDirPath.length() > 0 && !currDirPath.endsWith(SEP_STR))
                {
                    currDirPath += SEP_STR;
                }
            }
        }
        showDir();
    }    
    
    public void showDir()
    {

        // A request made while a listing is still running is dropped, not queued.
        if (tSearch !=null && tSearch.isAlive() == true)
        {
            // At least one fileserach thread alive
            return;
        }
        tSearch = new Thread(new Runnable() {
            public void run() {
                try 
                {
                    showCurrDir();
                }
                catch(SecurityException e)
                {
                    // The platform refused file access, so an error is shown for 2000 with this
                    // list as the screen to return to.
                    main.ShowError("You are not authorized to access the "+
                            "restricted API", 2000, FolderSelector.this);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        tSearch.start();
        
    }

    //--------------------------------------------------------------------------
    // Set Title
    //--------------------------------------------------------------------------
    public void setTitle(String title)
    {
        this.title = title;
        super.setTitle(title);
    }

    //--------------------------------------------------------------------------
    // Show current directory
    //--------------------------------------------------------------------------
    private void showCurrDir() 
    {
        System.out.println("showCurrDir="+this.currDirPath);
        if (title == null) 
        {
            super.setTitle( this.currDirPath );
        }
        Enumeration e = null;
        FileConnection currDir = null;
        // The waiting screen comes first; the rebuilt list is shown only by switchDisplayable at
        // the end.
        main.ShowWaiting(this);

        // Rows and vFiles are cleared together so their indices stay aligned.
        this.deleteAll();
        this.vFiles.removeAllElements();

        if( "".equals( this.currDirPath ) ) 
        {
            // special case - list the file system roots
            e = FileSystemRegistry.listRoots();
        } 
        else 
        {
            try 
            {
                currDir = (FileConnection) Connector.open("file:///"+this.currDirPath);
                e = currDir.list();
            } 
            catch (IOException ioe) 
            {
                ioe.printStackTrace();
                // When the directory cannot be opened, this falls back to the roots and resets the
                // path, though the ".." row below is still added.
                e = FileSystemRegistry.listRoots();
                this.currDirPath = "";
            }
            // The ".." row is flagged as a directory so vFiles stays aligned; commandAction does
            // not add a slash to it.
            vFiles.addElement(Boolean.TRUE);
            append(UP_DIRECTORY, dirIcon);
        }

        if (e == null) 
        {
            try 
            {
                currDir.close();
            } 
            catch(IOException ioe) 
            {
                ioe.printStackTrace();
            }
            return;
        }
        String fileName = null;
        while (e.hasMoreElements()) 
        {
            fileName = (String) e.nextElement();
            // Plain files are skipped, so every entry added to vFiles here is TRUE.
            if (fileName.charAt(fileName.length() - 1) == SEP) 
            {
                vFiles.addElement(Boolean.TRUE);
                // The trailing slash is removed for display; commandAction adds it back before
                // opening.
                append(fileName.substring(0, fileName.length() - 1), dirIcon);
            } 
        }
        if (currDir != null) 
        {
            try 
            {
                currDir.close();
            } 
            catch(IOException ioe) 
            {
                ioe.printStackTrace();
            }
        }
        if (this.size() > 0)
        {
            // Preselects the first row, which is ".." whenever a directory rather than the roots
            // is shown.
            this.setSelectedIndex(0, true);
        }

        this.main.switchDisplayable(null, this);

    }

    //--------------------------------------------------------------------------
    // Open sub directory
    //--------------------------------------------------------------------------
    private void openDir(String fileName) 
    {
        System.out.println("openDir="+fileName);
        
        // Only names ending in "/" and ".." change the path; any other name is ignored.
        if (fileName.endsWith("/") || fileName.equals("..")) 
        {
            if("".equals(fileName)) 
            {
                this.currDirPath = "";
            } 
            else if(fileName.equals(UP_DIRECTORY)) 
            {
                // Go up one directory
                int i = this.currDirPath.lastIndexOf(SEP, this.currDirPath.length() - 2);
                // The search starts at length-2 to skip the trailing slash: for "C:/RecRoot/" the
                // previous '/' is at index 2, giving "C:/"; for "C:/" none is found and the path
                // becomes empty, meaning the roots.
                if(i != -1) 
                {
                    this.currDirPath = this.currDirPath.substring(0, i + 1);
                } 
                else 
                {
                    this.currDirPath = "";
                }
            } 
            else 
            {
                // Descends into the child, e.g. "C:/" + "RecRoot/" gives "C:/RecRoot/"; at the
                // roots the empty path plus "C:/" gives "C:/".
                this.currDirPath = this.currDirPath + fileName;
            }
            // showDir is reached through a new thread; if a listing is still running, it returns
            // without listing even though currDirPath has already changed.
            Thread thrd = new Thread(new Runnable() {
                public void run() 
                {
                    showDir();
                }
            });
            thrd.start();
            
        }
    }

    //--------------------------------------------------------------------------
    // Command action
    //--------------------------------------------------------------------------
    public void commandAction(Command _cmd, Displayable _disp) 
    {
        if (_cmd.equals(main.cmdMainBack )) 
        {
            // At the roots, Back acts as Exit for the outer listener; anywhere else it goes up one
            // level.
            if (this.currDirPath.equals("")) 
            {
                if (this.commandListener != null)
                {
                    this.commandListener.commandAction(main.cmdMainExit, _disp);
                }
            } 
            else 
            {
                this.openDir(UP_DIRECTORY);
            }
        }
        else if ( _cmd.equals(main.cmdMainExit)) 
        {
            if (this.commandListener != null)
            {
                this.commandListener.commandAction(main.cmdMainExit, _disp);
            }
        }
        else if ( _cmd.equals(main.cmdFileSave)) 
        {
           if (this.commandListener != null)
           {
               // Save is only forwarded; the listener can read the current folder through
               // getSelectDirPath.
               this.commandListener.commandAction(main.cmdFileSave, _disp);
           }
        }
        else if (_cmd == main.cmdMainSelect ||  _cmd == List.SELECT_COMMAND) 
        {
            List curr = (List) _disp;
            int iIndex = curr.getSelectedIndex();
            if (iIndex > -1)
            {
                String currFile = curr.getString(iIndex);
                // Directory rows are shown without their slash, so it is restored here; ".." is
                // passed unchanged so openDir goes up.
                if (!UP_DIRECTORY.equals(currFile) && Boolean.TRUE.equals(vFiles.elementAt(iIndex))) 
                {
                    currFile = currFile+SEP_STR;
                }
                this.openDir(currFile);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Get currenct command listener
    //--------------------------------------------------------------------------
    protected CommandListener getCommandListener() 
    {
        return this.commandListener;
    }

    //--------------------------------------------------------------------------
    // Set command listener
    //--------------------------------------------------------------------------
    public void setCommandListener(CommandListener commandListener) 
    {
        this.commandListener = commandListener;
    }
    
    public String getSelectDirPath()
    {
        return "file:///"+this.currDirPath;
    }
            

}
