/*
 * Shows a help screen built from a per-language UTF-8 text resource. readAll loads the file chosen
 * by the current culture's short name, and showHelp splits it into lines: an unindented line
 * starts a new titled section, and a line indented by four spaces is added to that section's body.
 * Each finished section becomes one StringItem on the form.
 */
package tw.com.talsavan;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class HelpForm extends Form implements CommandListener  {

	private Main main  = null;
	
	public HelpForm(Main _main) {
		super("");
		main = _main;
		this.setCommandListener(this);
		
		this.showHelp();
		
	}
	
	
	
	//==========================================================================
    // Show help information
    //==========================================================================
	public void showHelp()
	{
		deleteAll();
		this.setTitle(main.GetResString("MenuHelp"));
		
		StringBuffer sb = new StringBuffer();
		String sContext = this.readAll();
		int iEnd = 0;
		int iStart = 0;
		String sTitle = "";
		String sTemp = "";
		
		while ((iEnd = sContext.indexOf("\n",iStart)) > -1)
		{
			// Drops a trailing carriage return, so files with CRLF line ends give the same lines
			// as LF files.
			sTemp = sContext.substring(iStart, (iEnd > iStart && sContext.charAt(iEnd-1) == '\r') ? iEnd-1 : iEnd);
			System.out.println(sTemp);
			
			if (sTemp.startsWith("    "))
			{
				sb.append("\n");
				sb.append(sTemp);
			}
			else
			{
				// Body lines seen before the first title stay in sb and join the first section's
				// body.
				if(sTitle.length() > 0)
				{
					this.append(new StringItem(sTitle, sb.toString()));
                    sb.delete(0, sb.length());
				}
				sTitle = sTemp;
			}
			iStart = iEnd+1;
		}
		
		// readAll trims its result, so the last line has no newline and is always added as body,
		// indented or not.
		if ((sContext.length()-iStart) > 0)
		{
			sTemp = sContext.substring(iStart);
			sb.append("\n");
			sb.append(sTemp);
		}
		
		if (sTitle.length() > 0)
		{
			this.append(new StringItem(sTitle, sb.toString()));
		}
        
	}
	
	//--------------------------------------------------------------------------
	// Read all information in help file, it always is big file,
	// Now is not support multi-file.
	//--------------------------------------------------------------------------
	public String readAll() 
	{
		InputStreamReader  sRead = null;
		InputStream   inStream = null;
		
		String enc = "UTF-8";
		// With short name "en", this reads "/lang/help/en.txt".
		String path = "/lang/help/"+main.getCultureInfo().getShortName()+".txt";
		char[]  buf = new char[256];
		StringBuffer sb = new StringBuffer();

		try
		{
			inStream = this.getClass().getResourceAsStream(path);
			sRead = new InputStreamReader(inStream, enc);
			int iLen = 0;
			// Skip a leading byte order mark
			if ((iLen = sRead.read(buf, 0, 1)) >  0)
			{
				// Only the first character is checked for the byte order mark; any other first
				// character is kept.
				if (buf[0] != 0xfeff)
				{
					sb.append(buf, 0, 1);
				}
			}
			while ((iLen = sRead.read(buf)) > 0)
			{
				sb.append(buf, 0, iLen);
			}
				
		} 
		catch(Exception ex)
		{ex.printStackTrace();}
		if (sRead != null)
		{
			try
			{sRead.close();}
			catch(Exception ex){ex.printStackTrace();}
			sRead = null;
		}
		if (inStream != null)
		{
			try
			{inStream.close();}
			catch(Exception ex){ex.printStackTrace();}
			inStream = null;
		}
		buf = null;

		return sb.toString().trim();
	}

	public void Destroy()
	{
		this.deleteAll();
	}
	
	public void commandAction(Command _cmd, Displayable _disp) 
	{	
	    if (_cmd == main.cmdMainBack) 
		{
		   main.switchDisplayable(null, main.getViewer());
		   main.DestroyViewInfo();
		}
	}
	
}
