/*
 * Acts as the application's MIDlet and central hub: it lazily creates each screen, list, form and
 * record provider on its first getter call and releases it through a matching Destroy method.
 * Startup runs in a fixed order: detect the device, read the settings, read the site list, build
 * the localized commands, then create the viewer canvas. Screen changes go through
 * switchDisplayable, which records in a Hashtable the screen shown before each target, so
 * switchToPreviousDisplayable can step back. A language change destroys the localized screens and
 * rebuilds the commands, and the viewer's menu is re-added whenever the connection state changes.
 */
package tw.com.talsavan;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the command listener only for the exit command; the lists and forms it builds get their
 * own listeners, such as the site form or the snapshot form.
 */
public class Main extends MIDlet implements CommandListener
{
	// Device
	public final static int DEVICE_TYPE_COMMON = 0;
	public final static int DEVICE_TYPE_BLACK_BERRY = 1;


	/**
	 * Order matters: bSupportAudio must be set before the viewer adds its menu, and the settings
	 * are read before rebuild writes them back. Inside rebuild the viewer step returns early
	 * because no canvas exists yet; getViewer then creates the canvas and builds its commands.
	 */
	public Main()
	{
		this.getDeviceInfo();//check the device info
		this.getProviderSetting().ReadSetting();//read current setting.
		this.getProviderSite().ReadSiteList();//read site list
		rebuild();//build all form objects
		this.getViewer();//start play video
	}
	
	//Get Device info
	public void getDeviceInfo()
	{
	  String strPlatform = System.getProperty("microedition.platform");
		String strEncoding = System.getProperty("microedition.encoding");
		String strLocale = System.getProperty("microedition.locale");
		String strDescription = getAppProperty("MIDlet-Description");
		
	  // Any platform string starting with "RIM" or "BlackBerry" selects the BlackBerry type; a
	  // null or other string keeps the DEVICE_TYPE_COMMON default.
	  if(strPlatform != null && (strPlatform.startsWith("RIM") || strPlatform.startsWith("BlackBerry")))
		{
			iDeviceType = DEVICE_TYPE_BLACK_BERRY;
		}
		
	  // Read by addCommandViewer, which offers the audio connect or disconnect commands only when
	  // this is true.
	  bSupportAudio = AudioReceiver.isSupported();
	  
	  System.out.println("\n-------getDeviceInfo()---------------");
		System.out.println("microedition.platform=" + strPlatform);
		System.out.println("microedition.encoding=" + strEncoding);
		System.out.println("microedition.locale=" + strLocale);
		System.out.println("MIDlet-Description=" + strDescription);
		System.out.println("-------------------------------------");
	}
	
	/**
	 * Shared by startup and ChangeLanguage: cached screens whose titles and commands hold
	 * localized text are dropped so their getters rebuild them with the current language. The main
	 * commands are recreated, and the getters attach them to new screens.
	 */
	public void rebuild()
	{
		DestroySiteList();

		DestroyViewInfo();
		DestroyViewHelp();
		DestroyListChannel();
		DestroyListPTZ();
		DestroyListDVR();
		DestroyListGPIO();
		DestroyListLanguage();

		this.cmdMainExit = new Command(GetResString("BtnExit"), Command.EXIT, 1);
	  this.cmdMainBack = new Command(GetResString("BtnBack"), Command.BACK, 1);
		this.cmdMainOK = new Command(GetResString("BtnOK"), Command.OK, 1);
		this.cmdMainCancel = new Command(GetResString("BtnCancel"), Command.BACK, 1);
		this.cmdMainSelect = new Command(GetResString("BtnSelect"), Command.SCREEN, 1);
		this.cmdMainNo = new Command(GetResString("BtnNo"), Command.CANCEL, 1);
		this.cmdMainYes = new Command(GetResString("BtnYes"), Command.OK, 1);
		
		// The setting is written each time rebuild runs, including after every language change.
		getProviderSetting().WriteSetting();//write new setting
	  
		rebuildViewer();
	}
	
	/**
	 * If viewInfo already exists, getViewInfoWelcome returns it unchanged rather than setting up
	 * the welcome title, OK command and auto close again.
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		switchDisplayable(null, getViewInfoWelcome());
	}
	
	protected void pauseApp(){}

	public void exitMIDlet()
	{
		// A null target skips the history entry and hands the display a null screen before
		// shutdown.
		this.switchDisplayable(null, null);
		try
		{
			// A failure while releasing resources is only printed, so notifyDestroyed still runs
			// and the MIDlet always ends.
			destroyApp(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		notifyDestroyed();
	}
  
	protected void destroyApp(boolean _bUnconditional) throws MIDletStateChangeException
	{
		DestroyViewInfo();
		DestroySiteList();
		DestroyViewSnapshot();
		DestroyListFolderSelector();
		DestroyListChannel();
		DestroyListPTZ();
		DestroyListLanguage();

		DestroyProviderImage();
		DestroyProviderSite();
		DestroyProviderSetting();
		DestroyProviderParameter();
		DestroyViewer();
		DestroyCultureInfo();
		
		// The main commands are cleared last; the getters that would use them are not expected to
		// run after this.
		this.cmdMainExit = null;
	  this.cmdMainBack = null;
		this.cmdMainOK = null;
		this.cmdMainCancel = null;
		this.cmdMainSelect = null;
		this.cmdMainNo = null;
		this.cmdMainYes = null;
	}

	public void commandAction(Command _cmd, Displayable _disp)
	{
		// Main Form
		if(_cmd == this.cmdMainExit)
		{
			this.exitMIDlet();
			return;
		}
	}

	/**
	 * Records the current screen as the "previous" of the target, replacing any earlier entry for
	 * that target. Example: with the viewer showing, a switch to the channel list stores
	 * channelList → viewer. Going back then stores viewer → channelList. When an Alert is passed,
	 * getCurrent still returns the screen below it, so the alert itself never enters the history.
	 */
	public void switchDisplayable(Alert alert, Displayable nextDisplayable)
	{
		Display display = getDisplay();
		Displayable currentDisplayable = display.getCurrent();
		
		if(currentDisplayable != null && nextDisplayable != null)
		{
			this.htPreviousDisplayables.put(nextDisplayable, currentDisplayable);
		}
		if(alert == null)
		{
			display.setCurrent(nextDisplayable);
		}
		else
		{
			display.setCurrent(alert, nextDisplayable);
		}
	}
	
	public void switchDisplayable(Alert alert, Displayable nextDisplayable, boolean bKeepCurrent)
	{
	  Display display = getDisplay();
		Displayable currentDisplayable = display.getCurrent();
		
		if(currentDisplayable != null && nextDisplayable != null)
		{
			this.htPreviousDisplayables.put(nextDisplayable, currentDisplayable);
		}
		if(alert == null)
		{
			display.setCurrent(nextDisplayable);
		}
		else
		{
			display.setCurrent(alert, nextDisplayable);
		}
	}
	
	/**
	 * Looks up the screen recorded for the current one and shows it; with nothing current or no
	 * entry, nothing happens. Going back goes through switchDisplayable, so it records a new entry
	 * too.
	 */
	private void switchToPreviousDisplayable()
	{
	  Display display = getDisplay();
		Displayable currentDisplayable = display.getCurrent();
		
		if(currentDisplayable != null)
		{
			Displayable nextDisplayable = (Displayable)htPreviousDisplayables.get(currentDisplayable);
			if(nextDisplayable != null)
			{
				switchDisplayable(null, nextDisplayable);
			}
		}
	}
	
	public Display getDisplay()
	{
		return Display.getDisplay(this);
	}

	public Alert ShowWaiting(Displayable displayable)
	{
	  // A gauge with no label, non-interactive, and indefinite range and running state is the form
	  // MIDP accepts as an Alert indicator.
	  Gauge progressBar = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
	  Alert alertWait = new Alert("", "Please wait", null, AlertType.INFO);
	  try
	  {
	    alertWait.setIndicator(progressBar);
	  }
	  catch(IllegalArgumentException e)
	  {
	    // A host that refuses the gauge shows the alert without an indicator.
	  }
	  
	  // The alert is shown first and the given screen follows when it is dismissed; the alert is
	  // returned so the caller can replace or dismiss it once the work ends.
	  switchDisplayable(alertWait, displayable);
	  
	  return alertWait;
	}
	
	/**
	 * A timeout of 0 or below makes the alert stay until the user dismisses it; any positive value
	 * is in milliseconds, e.g. 3000 hides it after three seconds. It goes through
	 * setCurrent(Alert), so dismissal returns to the screen that was current and no history entry
	 * is stored.
	 */
	public Alert ShowInfo(String sMsg, int iTimeout, Displayable displayable)
	{
		Alert dlg = new Alert(GetResString("MenuInfo"), sMsg, null, AlertType.INFO);
		if(iTimeout < 1)
		{
			dlg.setTimeout(Alert.FOREVER);
		}
		else
		{
			dlg.setTimeout(iTimeout);
		}
		getDisplay().setCurrent(dlg);
		
		return dlg;
	}
	
	/**
	 * Same timeout rule as ShowInfo: iTimeout below 1 gives Alert.FOREVER; otherwise the value is
	 * in milliseconds. The title comes from the "AlertError" resource.
	 */
	public Alert ShowError(String sMsg, int iTimeout, Displayable displayable)
	{
		Alert dlg = new Alert(GetResString("AlertError"), sMsg, null, AlertType.ERROR);
		if(iTimeout < 1)
		{
			dlg.setTimeout(Alert.FOREVER);
		}
		else
		{
			dlg.setTimeout(iTimeout);
		}
		getDisplay().setCurrent(dlg);
		
		return dlg;
	}

	/**
	 * Uses the shared cmdMainYes and cmdMainNo objects, so the listener finds the answer by
	 * comparing against those fields. With its own commands and listener, the alert no longer
	 * closes by itself; the listener must switch to the next screen.
	 */
	public Alert ShowConfirm(String sMsg, CommandListener commandListener)
	{
		Alert dlg = new Alert(GetResString("AlertConfirmation"), sMsg, null, AlertType.CONFIRMATION);
		dlg.addCommand(this.cmdMainYes);
		dlg.addCommand(this.cmdMainNo);
		dlg.setCommandListener(commandListener);
		getDisplay().setCurrent(dlg);
		return dlg;
	}
	
///////////////////////////////////
// ViewSnapshot
///////////////////////////////////
	public void DestroyViewSnapshot()
	{
		// The null check makes repeated calls harmless; clearing the three commands makes the next
		// getViewSnapshot build them again.
		if(this.viewSnapshot == null)
		{
			return;
		}
		this.viewSnapshot.deleteAll();
		this.viewSnapshot.Destroy();
		this.viewSnapshot = null;
		this.cmdSnapSaveAs = null;
		this.cmdSnapNext = null;
		this.cmdSnapPrevious = null;
	}
	
	/**
	 * The save-as command exists only when FolderSelector.isSupport() is true, so cmdSnapSaveAs
	 * can stay null. cmdMainBack must already exist from rebuild, since MIDP addCommand rejects
	 * null.
	 */
	public SnapForm getViewSnapshot()
	{
		if(this.viewSnapshot == null)
		{
			this.viewSnapshot = new SnapForm(this);
			this.viewSnapshot.setTitle(GetResString("ViewerMenuImage"));
		
			this.cmdSnapNext = new Command(GetResString("SnapMenuNext"), Command.SCREEN, 1);
			this.cmdSnapPrevious = new Command(GetResString("SnapMenuPrevious"), Command.SCREEN, 1);
			this.viewSnapshot.addCommand(this.cmdSnapNext);
			this.viewSnapshot.addCommand(this.cmdSnapPrevious);
			if(FolderSelector.isSupport())
			{
				this.cmdSnapSaveAs = new Command(GetResString("SnapMenuSaveAs"), Command.SCREEN, 1);
				this.viewSnapshot.addCommand(this.cmdSnapSaveAs);
			}
			this.viewSnapshot.addCommand(this.cmdMainBack);
		}
		return this.viewSnapshot;
	}
	
///////////////////////////////////
// FolderSelector
///////////////////////////////////
	public void DestroyListFolderSelector()
	{
		if(this.listFolderSelector == null)
		{
			return;
		}
	  this.listFolderSelector.deleteAll();
		this.listFolderSelector.Destroy();
		this.listFolderSelector = null;
	  this.cmdFileSave = null;
	}
	 
	/**
	 * Creating the folder selector also creates the snapshot form if needed, because that form
	 * receives its commands. The save command is recreated with each new selector.
	 */
	public FolderSelector getListFolderSelector()
	{
		if(this.listFolderSelector == null)
		{
			this.listFolderSelector = new FolderSelector(this, FolderSelector.PHOTOS_DIR);
			
			this.listFolderSelector.addCommand(this.cmdMainExit);
			this.listFolderSelector.addCommand(this.cmdMainBack);
			this.cmdFileSave = new Command(GetResString("FileMenuSave"), Command.SCREEN, 1);
			this.listFolderSelector.addCommand(this.cmdFileSave);
			this.listFolderSelector.setCommandListener(getViewSnapshot());//viewSnapshot.commandAction()
		}
		return this.listFolderSelector;
	}
	  
///////////////////////////////////
// ListChannel
///////////////////////////////////
	public void DestroyListChannel()
	{
		if(this.listChannel == null)
		{
			return;
		}
		this.listChannel.Destroy();
		this.listChannel = null;
	}
	 
	/**
	 * The title is localized at creation, which is why rebuild and rebuildViewer drop the cached
	 * list. The same pattern holds for the PTZ, DVR, language and GPIO lists.
	 */
	public ChannelList getListChannel()
	{
		if(this.listChannel == null)
		{
			this.listChannel = new ChannelList(this, this.GetResString("ViewerMenuTitleChannel"));
			this.listChannel.addCommand(this.cmdMainCancel);
			this.listChannel.addCommand(this.cmdMainSelect);
		}
		return this.listChannel;
	}
	  
///////////////////////////////////
// ListPTZ
///////////////////////////////////
	public void DestroyListPTZ()
	{
		if(this.listPTZ == null)
		{
			return;
		}
		this.listPTZ.Destroy();
		this.listPTZ = null;
	}
	   
	public PTZList getListPTZ()
	{
		if(this.listPTZ == null)
		{
			this.listPTZ = new PTZList(this, this.GetResString("ViewerMenuTitlePTZ"));
			this.listPTZ.addCommand(this.cmdMainCancel);
			this.listPTZ.addCommand(this.cmdMainSelect);
		}
		return this.listPTZ;
	}
	  
///////////////////////////////////
// ListDVR
///////////////////////////////////
	public void DestroyListDVR()
	{
		if(this.listDVR == null)
		{
			return;
		}
		this.listDVR.Destroy();
		this.listDVR = null;
	}
	  
	public DVRList getListDVR()
	{
		if(this.listDVR == null)
		{
			this.listDVR = new DVRList(this, this.GetResString("ViewerMenuTitleDVR"));
			this.listDVR.addCommand(this.cmdMainCancel);
			this.listDVR.addCommand(this.cmdMainSelect);
		}
		return this.listDVR;
	}
	   
///////////////////////////////////
// ListLanguage
///////////////////////////////////
	public void DestroyListLanguage()
	{
		if(this.listLanguage == null)
		{
			return;
		}
		this.listLanguage.Destroy();
		this.listLanguage = null;
	}
	 
	public LanguageList getListLanguage()
	{
		if(this.listLanguage == null)
		{
			this.listLanguage = new LanguageList(this, this.GetResString("ViewerMenuLanguage"));
			this.listLanguage.addCommand(this.cmdMainCancel);
			this.listLanguage.addCommand(this.cmdMainSelect);
		}
		return this.listLanguage;
	}
	  
///////////////////////////////////
// ListGPIO
///////////////////////////////////
	public void DestroyListGPIO()
	{
		if(this.listGPIO == null)
		{
			return;
		}
		this.listGPIO.Destroy();
		this.listGPIO = null;
	}
	 
	public GPIOList getListGPIO()
	{
		if(this.listGPIO == null)
		{
			this.listGPIO = new GPIOList(this, this.GetResString("ViewerMenuTitleGPIO"));
			this.listGPIO.addCommand(this.cmdMainCancel);
			this.listGPIO.addCommand(this.cmdMainSelect);
		}
		return this.listGPIO;
	}
	  
///////////////////////////////////
// Viewer
///////////////////////////////////
	  public void DestroyViewer()
	  {
	    if(this.viewViewer == null)
	    {
	      return;
	    }
		  // The command fields are cleared after the canvas is released. With cmdViewSiteList
		  // null, removeCommandViewer skips removal on the next canvas.
		  this.viewViewer.Destroy();

		  this.cmdViewInfo = null;
	    this.cmdViewHelp = null;
		  this.cmdViewSiteList = null;
		  this.cmdViewConnect = null;
		  this.cmdViewDisconnect = null;
		  this.cmdViewConnectAudio = null;
		  this.cmdViewDisconnectAudio = null;
	    this.cmdViewChannel = null;
		  this.cmdViewPTZ = null;
	    this.cmdViewSnapshot = null;
	    this.cmdViewRecall = null;
		  this.cmdViewFullScreen = null;
		  this.cmdViewGPIO = null;
		  this.viewViewer = null;
	    this.cmdViewDVR = null;
	    this.cmdViewReplacementDVRPage = null;
	  }

	  /**
	   * Does nothing until a canvas exists, so the call inside rebuild during construction is a
	   * no-op and getViewer makes the real first call.
	   */
	  public void rebuildViewer()
	  {
	    if(this.viewViewer == null)
	    {
	      return;
	    }

			// The old command objects must be removed before the fields are replaced, or they stay
			// on the canvas. On the first call the fields are still null and nothing is removed.
			removeCommandViewer();

			viewViewer.setTitle(GetResString("MenuViewer"));
		  // Every command is new, so labels follow the current language; the old objects were
		  // detached just above.
		  cmdViewSiteList = new Command(GetResString("MenuSiteList"), Command.SCREEN, 1);
		  cmdViewConnect = new Command(GetResString("ViewerMenuVideoConnect"), Command.SCREEN, 1); 
		  cmdViewDisconnect = new Command(GetResString("ViewerMenuVideoDisconnect"), Command.SCREEN, 1);
		  cmdViewConnectAudio = new Command(GetResString("ViewerMenuAudioConnect"), Command.SCREEN, 1);
		  cmdViewDisconnectAudio = new Command(GetResString("ViewerMenuAudioDisconnect"), Command.SCREEN, 1);
		  cmdViewChannel = new Command(GetResString("ViewerMenuChannel"), Command.SCREEN, 1);
		  cmdViewPTZ = new Command(GetResString("ViewerMenuPTZ"), Command.SCREEN, 1);
	    cmdViewSnapshot = new Command(GetResString("ViewerMenuSnapshot"), Command.SCREEN, 1);	
	    cmdViewRecall = new Command(GetResString("ViewerMenuImage"), Command.SCREEN, 1);
		  cmdViewInfo = new Command(GetResString("MenuInfo"), Command.SCREEN, 1);
	    cmdViewHelp = new Command(GetResString("MenuHelp"), Command.SCREEN, 1);
	    cmdViewFullScreen = new Command(GetResString("ViewerMenuFullScreen"), Command.SCREEN, 1);
		  cmdViewGPIO = new Command(GetResString("ViewerMenuGPIO"), Command.SCREEN, 1);
		  cmdViewLanguage = new Command(GetResString("ViewerMenuLanguage"), Command.SCREEN, 1);
		  cmdViewExit = new Command(GetResString("BtnExit"), Command.SCREEN, 1);
	    cmdViewDVR = new Command(GetResString("ViewerMenuDVR"), Command.SCREEN, 1);
	    cmdViewReplacementDVRPage = new Command(GetResString("ViewerMenuReplacementDVRPage"), Command.SCREEN, 1);

			// The menu always restarts in the disconnected state; the viewer reports later changes
			// through onStatusChange.
			addCommandViewer(false, false);

			// These lists and forms carry localized text and may reference the old command set, so
			// they are dropped and rebuilt on the next request.
			DestroyListChannel();
			DestroyListPTZ();
			DestroyListDVR();
			DestroyListLanguage();
			DestroyViewSnapshot();
			DestroyListFolderSelector();

			viewViewer.ChangeSite();
	  }

	  /**
	   * The canvas is assigned before rebuildViewer, because that method returns at once while
	   * viewViewer is null.
	   */
	  public ViewerCanvas getViewer()
	  {
	   	if(this.viewViewer == null)
	    {
	    	this.viewViewer = new ViewerCanvas(this);
				rebuildViewer();
	    }
	    return viewViewer;
	  }

		/**
		 * All viewer commands are created together, so cmdViewSiteList being null means none exist
		 * yet. MIDP ignores removing a command that is not on the canvas, so both members of each
		 * connect/disconnect pair can be removed whichever one was shown.
		 */
		private void removeCommandViewer()
		{
			if(cmdViewSiteList == null) return;
			viewViewer.removeCommand(cmdViewSiteList);
	    viewViewer.removeCommand(cmdViewConnect);
	    viewViewer.removeCommand(cmdViewDisconnect);
	    viewViewer.removeCommand(cmdViewConnectAudio);
	    viewViewer.removeCommand(cmdViewDisconnectAudio);
	    viewViewer.removeCommand(cmdViewChannel);
	    viewViewer.removeCommand(cmdViewPTZ);
	    viewViewer.removeCommand(cmdViewSnapshot);
	    viewViewer.removeCommand(cmdViewRecall);
	    viewViewer.removeCommand(cmdViewInfo);
	    viewViewer.removeCommand(cmdViewHelp);
			viewViewer.removeCommand(cmdViewFullScreen);
			viewViewer.removeCommand(cmdViewLanguage);
			viewViewer.removeCommand(cmdViewGPIO);
			viewViewer.removeCommand(cmdViewExit);
			viewViewer.removeCommand(cmdViewDVR);
			viewViewer.removeCommand(cmdViewReplacementDVRPage);
		}

		/**
		 * Builds the menu from state: one command of each connect pair, audio only when supported,
		 * and extras by version. Example with the default VERSION_PRO (3): both PTZ and full
		 * screen appear; VERSION_PREMIUM (4) gets PTZ only; BASIC and STANDARD get neither.
		 */
		private void addCommandViewer(boolean bConnectVideo, boolean bConnectAudio)
		{
			viewViewer.addCommand(cmdViewSiteList);

			if(bConnectVideo == false)
			{
				viewViewer.addCommand(cmdViewConnect);
			}
			else
			{
				viewViewer.addCommand(cmdViewDisconnect);
			}

			if(bSupportAudio)
			{
				if(bConnectAudio == false)
				{
					viewViewer.addCommand(cmdViewConnectAudio);
				}
				else
				{
					viewViewer.addCommand(cmdViewDisconnectAudio);
				}
			}

			viewViewer.addCommand(cmdViewChannel);
			if(this.iVersion == VERSION_PRO || this.iVersion == VERSION_PREMIUM)
			{
				viewViewer.addCommand(cmdViewPTZ);
			}
			viewViewer.addCommand(cmdViewSnapshot);
			viewViewer.addCommand(cmdViewRecall);
			viewViewer.addCommand(cmdViewGPIO);
			viewViewer.addCommand(cmdViewInfo);
			viewViewer.addCommand(cmdViewDVR);
			viewViewer.addCommand(cmdViewReplacementDVRPage);
			if(this.iVersion == VERSION_PRO)
			{
				viewViewer.addCommand(cmdViewFullScreen);
			}
			// The language command appears only when more than one language is listed; a null list
			// or a single entry leaves it out.
			if(getCultureInfo().getListNum() != null && getCultureInfo().getListNum().length > 1)
			{
				viewViewer.addCommand(cmdViewLanguage);
			}
			viewViewer.addCommand(cmdViewHelp);
			viewViewer.addCommand(cmdViewExit);
		}

	// call by viewer, when connect/disconnect status changed
	public void onStatusChange(boolean bConnectVideo, boolean bConnectAudio)
	{
		removeCommandViewer();
		addCommandViewer(bConnectVideo, bConnectAudio);
	}

///////////////////////////////////
// SiteList
///////////////////////////////////
	  public void DestroySiteList()
	  {
	    if(this.viewSiteList != null)
	    {
		    this.viewSiteList.deleteAll();
			  this.viewSiteList.Destroy();
			  this.viewSiteList = null;
	    }
	    if(this.listSite != null)
	    {
		    this.listSite.deleteAll();
			  this.DestroyListSite();
			  this.cmdAdd = null;
		    this.cmdEdit = null;
		    this.cmdDelete = null;
		    this.cmdCopy = null;
	    }
	    if(this.formInput != null)
		  {
		    formInput.deleteAll();
		    this.DestroyFormInput();
		    this.tfldSiteName = null;
				this.tfldHost = null;
			  this.tfldPort = null;
			  this.tfldAccount = null;
			  this.tfldPassword = null;
			  this.chgpImageSize = null;
			  this.tfldChannel = null;
				this.chgpFitToScreen  = null;
			  this.chgpShortcut  = null;
		  }
	  }
	  
	  public void DestroyListSite()
	  {
	    if(this.listSite == null)
	    {
	      return;
	    }
	    this.listSite.deleteAll();
	    this.listSite = null;
	  }
	  
	  /**
	   * The field is assigned before ReloadList(-1) runs, so any call back into getListSite from
	   * the site form returns this list rather than building a second one.
	   */
	  public List getListSite()
	  {
		  if(this.listSite == null)
	    {
	      this.listSite = new List(GetResString("MenuSiteList"), List.IMPLICIT);
			  //Reload site list
		  	this.getSiteList().ReloadList(-1);
		    this.cmdAdd = new Command(GetResString("SiteListMenuAdd"), Command.SCREEN, 1);
		    this.cmdEdit = new Command(GetResString("SiteListMenuEdit"), Command.SCREEN, 1);
		    this.cmdDelete = new Command(GetResString("SiteListMenuDelete"), Command.SCREEN, 1);
		    this.cmdCopy = new Command(GetResString("SiteListMenuCopy"), Command.SCREEN, 1);
		    this.listSite.addCommand(this.cmdMainBack);
		    this.listSite.addCommand(this.cmdMainSelect);
		    this.listSite.addCommand(this.cmdAdd);
			  this.listSite.addCommand(this.cmdEdit);
		    this.listSite.addCommand(this.cmdDelete);
		    this.listSite.addCommand(this.cmdCopy);
	      // The site form handles every command on this list; getSiteList creates it if it does
	      // not exist yet.
	      this.listSite.setCommandListener(this.getSiteList());
	    }
	    return this.listSite;
	  }
	  
	  public void DestroyFormInput()
	  {
	    if(this.formInput == null)
	    {
	      return;
	    }
	    this.formInput.deleteAll();
	    this.formInput = null;
	  }
	  
	  public Form getFormInput()
	  {
		  if(this.formInput == null)
	    {
		  	this.tfldSiteName = new TextField(GetResString("SiteListFldName"), "", 50, TextField.ANY);
		    this.tfldHost = new TextField(GetResString("SiteListFldHost"), "", 50, TextField.ANY);
			  this.tfldPort = new TextField(GetResString("SiteListFldPort"), "", 6, TextField.NUMERIC);
			  this.tfldAccount = new TextField(GetResString("SiteListFldUser"), "", 50, TextField.ANY);
			  this.tfldPassword = new TextField(GetResString("SiteListFldPassword"), "", 50, TextField.PASSWORD);
			  // The choice index is meant to match the IMAGE_SIZE constants: QCIF 0, CIF 1, VGA 2,
			  // D1 3. BASIC and PREMIUM only get index 0.
			  this.chgpImageSize = new ChoiceGroup(GetResString("SiteListFldImageSize"), Choice.POPUP, this.iVersion == VERSION_BASIC || this.iVersion == VERSION_PREMIUM ? new String[]{"QCIF"} : new String[]{"QCIF", "CIF", "VGA", "D1"}, null);
			  this.tfldChannel = new TextField(GetResString("SiteListFldChannel"), "", 6, TextField.NUMERIC);
			  // Index 0 means No and index 1 means Yes.
			  this.chgpFitToScreen = new ChoiceGroup(GetResString("SiteListFldFitToScreen"), Choice.POPUP, new String[]{this.GetResString("BtnNo"), this.GetResString("BtnYes")}, null);
			  // Index 0 is the empty entry for no shortcut; indexes 1 to 9 match their digit
			  // labels.
			  this.chgpShortcut = new ChoiceGroup(GetResString("SiteListFldShortcut"), Choice.POPUP, new String[]{"","1","2","3","4","5","6","7","8","9"}, null);
			  this.formInput = new Form("");
		    this.formInput.append(this.tfldSiteName);
		    this.formInput.append(this.tfldHost);
		    this.formInput.append(this.tfldPort);
			  this.formInput.append(this.tfldAccount);
			  this.formInput.append(this.tfldPassword);
			  this.formInput.append(this.chgpImageSize);
		    this.formInput.append(this.tfldChannel);
		    this.formInput.append(this.chgpFitToScreen);
		    this.formInput.append(this.chgpShortcut);
			  this.formInput.addCommand(this.cmdMainCancel);
			  this.formInput.addCommand(this.cmdMainOK);
			  // The same site form listens to both the site list and this input form, so it must
			  // tell them apart by the Displayable argument.
			  this.formInput.setCommandListener(this.getSiteList());
	    }
	    return this.formInput;
	  }
	  
	  public SiteForm getSiteList()
	  {
	   	if(this.viewSiteList == null)
	    {
	    	this.viewSiteList = new SiteForm(this);
				this.viewSiteList.setTitle(GetResString("MenuSiteList"));
	    }
	    return viewSiteList;
	  }
	  
	  // Looks up a text of the current language; unknown keys give ""
	  public String GetResString(String _sKey)
	  {
	      // Returning "" rather than null matters because most results become Command or field
	      // labels, and MIDP's Command constructor rejects a null label. The missing key is
	      // printed to help spot gaps in a language table.
	      Object value = getCultureInfo().htLanguage.get(_sKey);
	      if(value == null)
	      {
	      	System.out.println(_sKey + " = null");
	        return "";
	      }
	      else
	      {
	        return value.toString();
	      }
	  }
	 
///////////////////////////////////
// CultureInfo
///////////////////////////////////
	public void DestroyCultureInfo()
	{
		if(this.cultureInfo == null)
		{
			return;
		}
		this.cultureInfo.Destroy();
  		this.cultureInfo = null;
	}

	/**
	 * The first GetResString call creates this object and loads the language table, so every
	 * localized string depends on loadLanguage filling htLanguage.
	 */
	public CultureInfo getCultureInfo()
	{
		if(this.cultureInfo == null)
		{
			this.cultureInfo = new CultureInfo(this);
			this.cultureInfo.loadLanguage();
		}
	  return this.cultureInfo;
	}

///////////////////////////////////
// Information Form
///////////////////////////////////
	  public void DestroyViewInfo()
	  {
	    if(this.viewInfo == null)
	    {
	      return;
	    }
	    this.viewInfo.deleteAll();
		  this.viewInfo.Destroy();
		  this.viewInfo = null;
	  }

	  /**
	   * Shares the viewInfo field with getViewInfoWelcome, so whichever getter runs first sets the
	   * commands. A later call to either returns that form; this one refreshes it through
	   * showInfo.
	   */
	  public InfoForm getViewInfo()
	  {
	   	if(this.viewInfo == null)
	    {
		    this.viewInfo = new InfoForm(this);
			  this.viewInfo.addCommand(this.cmdMainBack);
	    }
			else
			{
				viewInfo.showInfo();
			}
		 
	    return this.viewInfo;
	  }
	  
	  	  /**
	  	   * The title comes from the MIDlet-Name application property; the OK command and auto
	  	   * close are set only when this getter creates the form.
	  	   */
	  	  public InfoForm getViewInfoWelcome()
	  {
	   	if(this.viewInfo == null)
	    {
				this.viewInfo = new InfoForm(this);
			  String sName = getAppProperty("MIDlet-Name");
			  this.viewInfo.setTitle(sName);
			  this.viewInfo.addCommand(this.cmdMainOK);
				this.viewInfo.setAutoClose();
	    }
		 
	    return this.viewInfo;
	  }
	  
///////////////////////////////////
// Help Form
///////////////////////////////////
	  public void DestroyViewHelp()
	  {
	    if(this.viewHelp == null)
	    {
	      return;
	    }
		  this.viewHelp.Destroy();
		  this.viewHelp = null;
	  }

	  public HelpForm getViewHelp()
	  {
	   	if(this.viewHelp == null)
	    {
				this.viewHelp = new HelpForm(this);
				this.viewHelp.addCommand(this.cmdMainBack);
	    }
	    return this.viewHelp;
	  }

///////////////////////////////////
// DataSite Provider
///////////////////////////////////
	  public void DestroyProviderSite()
	  {
	    if(this.providerSite == null)
	    {
	      return;
	    }
		  this.providerSite.Destroy();
		  this.providerSite = null;
	  }

	  public SiteRecordProvider getProviderSite()
	  {
	   	if(this.providerSite == null)
	    {
			  // The providers get the MIDlet and a fixed store name; "SiteList" here and "Setting"
			  // for settings keep the two kinds of record apart.
			  this.providerSite = new SiteRecordProvider(this, "SiteList");
	    }
	    return providerSite;
	  }

///////////////////////////////////
// Setting Provider
///////////////////////////////////
	  public void DestroyProviderSetting()
	  {
	    if(this.providerSetting == null)
	    {
	      return;
	    }
		  this.providerSetting.Destroy();
		  this.providerSetting = null;
	  }

	  public SettingRecordProvider getProviderSetting()
	  {
	   	if(this.providerSetting == null)
	    {
			this.providerSetting = new SettingRecordProvider(this, "Setting");
	    }
	    return providerSetting;
	  }
	  
///////////////////////////////////
// ImageRecord Provider
///////////////////////////////////
	public ImageRecordProvider getProviderImage()
	{
		if(this.providerImage == null)
		{
			// The store is opened once when created; DestroyProviderImage calls drop() on it and
			// clears the field.
			this.providerImage = new ImageRecordProvider("Viewer");
			this.providerImage.open();
		}
		return providerImage;
	}

	public void DestroyProviderImage()
	{
		if(this.providerImage != null)
	  {
			this.providerImage.drop();
	  }
		this.providerImage = null;
	}

///////////////////////////////////
// ParameterRecord Provider
///////////////////////////////////
	public ParameterRecordProvider getProviderParameter()
	{
		if(this.providerParameter == null)
		{
			this.providerParameter = new ParameterRecordProvider("Parameter");
			this.providerParameter.open();
		}
		return providerParameter;
	}

	/**
	 * Unlike the image provider, this one is closed rather than dropped; the field is cleared
	 * either way.
	 */
	public void DestroyProviderParameter()
	{
		if(this.providerParameter != null)
	  {
			this.providerParameter.close();
	  }
		this.providerParameter = null;
	}
// Change language
public void ChangeLanguage(int _iLanguage)
{
	// The language must be set before rebuild, because rebuild reads every label through
	// GetResString.
	getCultureInfo().setLanguage(_iLanguage);	//Set and read language	
	rebuild();
	System.out.println("\nChange iLanguage to: " + getCultureInfo().getLanguage());	
	// The screen that was current, usually the language list, becomes the viewer's "previous"
	// entry in the history.
	this.switchDisplayable(null, getViewer());
	getViewer().showStatus();
} 
/**
 * iVersion holds one of these; addCommandViewer and getFormInput check it to choose menu entries
 * and image sizes.
 */
public final static int VERSION_BASIC = 1;
public final static int VERSION_STANDARD = 2;
public final static int VERSION_PRO = 3;
public final static int VERSION_PREMIUM = 4;

/**
 * These values equal the indexes of the image size choice built in getFormInput.
 */
public final static int IMAGE_SIZE_QCIF = 0;
public final static int IMAGE_SIZE_CIF = 1;
public final static int IMAGE_SIZE_VGA = 2;
public final static int IMAGE_SIZE_D1 = 3;

public final static String PATH_LANGUAGE = "/lang/";
public final static String PATH_RESOURCE = "/res/";

public CultureInfo cultureInfo = null;
/**
 * Maps each screen to the one shown before it; written by switchDisplayable and read by
 * switchToPreviousDisplayable.
 */
private Hashtable htPreviousDisplayables = new Hashtable();
/**
 * Viewer
 */
public ViewerCanvas viewViewer = null;

    /**
     * Set by getDeviceInfo during construction to one of the DEVICE_TYPE constants.
     */
    public int iDeviceType = DEVICE_TYPE_COMMON;
    public boolean bSupportAudio = false;
    /**
     * Defaults to VERSION_PRO, which enables both PTZ and full screen in the viewer menu.
     */
    public int iVersion = VERSION_PRO;
/**
 * Providers
 */
    public SiteRecordProvider providerSite = null;
    public SettingRecordProvider providerSetting = null;
private ImageRecordProvider providerImage = null;
private ParameterRecordProvider providerParameter = null;

private HelpForm viewHelp = null;
private InfoForm viewInfo = null;
  
/**
 * Viewer Commands
 */
public Command cmdViewConnect = null;
public Command cmdViewDisconnect = null;
public Command cmdViewConnectAudio = null;
public Command cmdViewDisconnectAudio = null;
public Command cmdViewChannel = null;
public Command cmdViewPTZ = null;
public Command cmdViewSnapshot = null;
public Command cmdViewRecall = null;
public Command cmdViewFullScreen = null;
public Command cmdViewLanguage = null;
public Command cmdViewInfo = null;
public Command cmdViewHelp = null;	
public Command cmdViewSiteList = null;
public Command cmdViewGPIO = null;
public Command cmdViewExit = null;
public Command cmdViewDVR = null;
public Command cmdViewReplacementDVRPage = null;

/**
 * SiteList Commands
 */
public Command cmdAdd = null;
public Command cmdEdit = null;
public Command cmdDelete = null;
public Command cmdCopy = null;

/**
 * SiteList
 */
public List listSite = null;

/**
 * SiteForm
 */
public Form formInput = null; 
public TextField tfldSiteName = null;
public TextField tfldHost = null;
public TextField tfldPort = null;  
public TextField tfldAccount = null;
public TextField tfldPassword = null;
/**
 * Holds one entry for BASIC and PREMIUM and four entries otherwise; see getFormInput.
 */
public ChoiceGroup chgpImageSize = null;
public ChoiceGroup chgpShortcut = null;
public TextField tfldChannel = null;
public ChoiceGroup chgpFitToScreen = null;
private SiteForm viewSiteList = null;

/**
 * Snapshot
 */
public SnapForm viewSnapshot = null;
public Command cmdSnapSaveAs = null;
public Command cmdSnapNext = null;
public Command cmdSnapPrevious = null;

public FolderSelector listFolderSelector = null;
public ChannelList listChannel = null;
public PTZList listPTZ = null;
public DVRList listDVR = null;
public LanguageList listLanguage = null;
public GPIOList listGPIO = null; 
/**
 * FolderSelector Commands
 */
public Command cmdFileSave = null;
/**
 * Main Form Commands
 */
public Command cmdMainExit = null;
/**
 * The main commands are recreated by rebuild, so any screen built earlier keeps the old objects
 * until it is destroyed and rebuilt.
 */
public Command cmdMainBack = null;
public Command cmdMainOK = null;
/**
 * Cancel uses the BACK type and No uses CANCEL. commandAction here compares objects, not types, so
 * the type only affects where the device places the command.
 */
public Command cmdMainCancel = null;
public Command cmdMainSelect = null;
public Command cmdMainNo = null;
public Command cmdMainYes = null;

}
