/*
 * Shows stored snapshots one at a time and saves the shown one to a folder the user picks.
 * InitImage gets the image count from main's image provider and displays the last index; the next
 * and previous commands step through the indexes, and loadImage ignores steps past either end.
 * Saving takes three commands: Save As on the snapshot view opens the folder selector, Save there
 * builds a numbered name into sFileName and asks for confirmation, and Yes writes the raw bytes of
 * the current index.
 */
package tw.com.talsavan;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SnapForm extends Form implements CommandListener 
{
	private Main		main		= null;
	private Image		imgJpeg		= null;
	/**
	 * Number of stored images, or -1 until InitImage finds the provider open.
	 */
	private int			iCount		= -1;
	/**
	 * Index of the image on screen, or -1 when none is shown; the Yes command uses it to fetch the
	 * raw bytes.
	 */
	private int			iIndex		= -1;
	
	
	public SnapForm(Main _main)
	{
		super("");
		main = _main;
		super.setTitle(main.GetResString("ViewerMenuImage"));
		setCommandListener(this); 
	}
	
	
	// load stored images and show the latest one
	public void InitImage()
	{
		iIndex		= -1;
		iCount		= -1;
		imgJpeg		= null;
		// The form is cleared before opening, so a failed open leaves an empty form rather than
		// the previous image.
		deleteAll();
		if (main.getProviderImage().open()) {
			main.getProviderImage().Binding();
			iCount		= main.getProviderImage().getNumRecords();
			// Index count-1 is shown first; for example, with 5 images, index 4 is shown.
			if (iCount > 0) loadImage(iCount -1);
		}
	}

	
	protected void loadImage(int iNum)
	{
		// Out-of-range numbers leave the form and iIndex unchanged, so stepping past either end
		// does nothing.
		if (iNum > -1 && iNum < iCount) {
			iIndex		= iNum;
			deleteAll();
			imgJpeg = main.getProviderImage().getImage(iIndex);
			append(imgJpeg);
		}
	}
	
	public void Destroy()
	{
		deleteAll();
		imgJpeg = null;
		main = null;
		iIndex= -1;
		iCount= -1;		
	}
	
	
	protected void paint(Graphics g) 
	{
        // The area is filled black over the full width and height, and then the image is drawn at
        // the top-left corner.
        g.setColor(0x00000000);

        g.fillRect(0, 0, getWidth(), getHeight());

        if (imgJpeg != null) {
        	g.drawImage(imgJpeg, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }
 

	
	/**
	 * Set when Save is chosen and read when Yes confirms, which ties the two commands together.
	 */
	String sFileName = "";
	// CommandListener
	// 發生一些事件後，會自動呼叫這裡，此處可以決定按下某個鈕後處理的動作。
	public void commandAction(Command _cmd, Displayable _disp) 
	{	
			// The branch is chosen by the source displayable; Yes and No are matched only when the
			// event came from neither the folder selector nor the snapshot view.
			if (_disp == main.listFolderSelector) {			
				if (_cmd == main.cmdMainExit) {
					main.switchDisplayable(null, this);
				}
	
				if (_cmd == main.cmdFileSave)  {
					sFileName = getFileNameByCount();
					main.ShowConfirm(main.GetResString("SnapSaveTo") + " " + main.getListFolderSelector().getSelectDirPath() + sFileName + " ?", this);
				}
				
			} else if (_disp == main.viewSnapshot) {
				if (_cmd == main.cmdSnapSaveAs) {
					if (imgJpeg != null) main.switchDisplayable(null, main.getListFolderSelector());						
				}
				
				else if(_cmd == main.cmdMainBack) {
					main.switchDisplayable(null, main.getViewer());
				} 
				
				else if (_cmd == main.cmdSnapNext) {
					// Next lowers the index toward 0, and Previous raises it toward the last
					// index.
					loadImage(iIndex-1);
				}
				
				else if (_cmd == main.cmdSnapPrevious) {
					loadImage(iIndex+1);
				}
				
			} else if (_cmd == main.cmdMainYes) {
				// The form is shown before the write starts, so the writer's result alert comes
				// up over it instead of being replaced by it.
				main.switchDisplayable(null, this);
				// A null raw buffer skips the write without any message.
				byte[] baBuf	= main.getProviderImage().getRawData(iIndex);
				if (baBuf != null) {
					String sPath	= main.getListFolderSelector().getSelectDirPath();
					FolderSelector.WriteFile(main, sPath + sFileName, baBuf, 0, baBuf.length);
				}
				
			} else if (_cmd == main.cmdMainNo) {
				main.switchDisplayable(null, this);
			}
	}
	
	/**
	 * Builds SNAPS, a five-digit counter and .JPG, using the counter stored under Snap.Count and
	 * saving the incremented value. For example, a stored 41 gives SNAPS00042.JPG; a missing or
	 * unparsable value counts as 0 and gives SNAPS00001.JPG.
	 */
	private String getFileNameByCount()
	{
		System.out.println("image......1...");
		System.out.println("image......1...");
		System.out.println("image......1...");
		String PARAMETER_SNAP_COUNT	= "Snap.Count";

		StringBuffer	sb			= new StringBuffer();
	    main.getProviderParameter().open();
		String 			sTemp		= main.getProviderParameter().get(PARAMETER_SNAP_COUNT);
		int				iSnapCount	= 0;
		try
		{
			if (sTemp != null && sTemp.length() > 0) iSnapCount = Integer.parseInt(sTemp);
			else iSnapCount = 0;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			iSnapCount = 0;
		}
		
		// After 99999 the counter wraps to 1, so the name always keeps five digits.
		if (++iSnapCount > 99999) iSnapCount = 1;

		String sCount = String.valueOf(iSnapCount);
		main.getProviderParameter().add(PARAMETER_SNAP_COUNT, sCount);

		sb = new StringBuffer();
		sb.append("SNAPS");
		int iLen = 5 - sCount.length();
		for (int i=0;i<iLen;i++) sb.append("0");
		sb.append(sCount);
		sb.append(".JPG");		
		
		System.out.println("image......1...");
		System.out.println("image......1...");
		
		main.getProviderParameter().close();
		
		return sb.toString();
	}
	
	// method for snap capture
	private String getFileNameByDateTime()
	{
		StringBuffer sb = new StringBuffer();
		Calendar c = Calendar.getInstance();
		String sYear	= String.valueOf(c.get(Calendar.YEAR));

		String sMonth = "";
		// Calendar months are numbered from 0, so each constant is mapped to its two-digit number;
		// any other value leaves the month empty.
		switch (c.get(Calendar.MONTH))
		{
			case Calendar.JANUARY	: sMonth = "01"; break;
			case Calendar.FEBRUARY	: sMonth = "02"; break;
			case Calendar.MARCH		: sMonth = "03"; break;
			case Calendar.APRIL		: sMonth = "04"; break;
			case Calendar.MAY		: sMonth = "05"; break;
			case Calendar.JUNE		: sMonth = "06"; break;
			case Calendar.JULY		: sMonth = "07"; break;
			case Calendar.AUGUST	: sMonth = "08"; break;
			case Calendar.SEPTEMBER	: sMonth = "09"; break;
			case Calendar.OCTOBER	: sMonth = "10"; break;
			case Calendar.NOVEMBER	: sMonth = "11"; break;
			case Calendar.DECEMBER	: sMonth = "12"; break;
			default: break;
		}
		
		String sDay		= String.valueOf(c.get(Calendar.DATE));
		if (sDay.length() == 1) sDay = "0" + sDay;
		
		String sHour	= String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		if (sHour.length() == 1) sHour = "0" + sHour;

		String sMinute	= String.valueOf(c.get(Calendar.MINUTE));
		if (sMinute.length() == 1) sMinute = "0" + sMinute;

		String sSecnd	= String.valueOf(c.get(Calendar.SECOND));
		if (sSecnd.length() == 1) sSecnd = "0" + sSecnd;
				
		sb.append("SNAPS");
		sb.append(sYear);
		sb.append(sMonth);
		sb.append(sDay);
		sb.append(sHour);
		sb.append(sMinute);
		sb.append(sSecnd);
		sb.append(".JPG");
	
		return sb.toString();
	}
} // end of class
