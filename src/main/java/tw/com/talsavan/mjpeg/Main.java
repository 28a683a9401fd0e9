/*
 * Serves as the MIDlet that owns the application's screens, shared commands and stores. The
 * constructor detects the device type, loads settings and sites, builds the localized commands and
 * creates the viewer, and startApp then shows a welcome about form. Screens are made on demand by
 * get methods and released by Destroy methods that null the field, so the next get builds a fresh
 * one. rebuild and rebuildViewer discard screens whose labels came from language strings, and
 * ChangeLanguage relies on this: it sets the language id and then rebuilds. switchDisplayable
 * records each screen's predecessor in previousScreens.
 */
package tw.com.talsavan.mjpeg;

import java.util.Hashtable;
import java.util.Timer;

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

/**
 * ประกาศ Class หลักของ Midlet เป็น Main CLass
 */
public class Main extends MIDlet implements CommandListener{

	// Device Type
	public final static int DEVICE_TYPE_COMMON = 0;
	/**
	 * Set by getDeviceInfo when the platform property names RIM or BlackBerry; otherwise
	 * DEVICE_TYPE_COMMON stays.
	 */
	public final static int DEVICE_TYPE_BLACK_BERRY = 1;
	
	//version
	public final static int VERSION_BASIC = 1;
	/**
	 * iVersion selects these tiers; rebuildViewer and getFormInput change the commands and image
	 * sizes they offer by tier.
	 */
	public final static int VERSION_STANDARD = 2;
	public final static int VERSION_PRO = 3;
	public final static int VERSION_PREMIUM = 4;
	
	//image size
	public final static int IMAGE_SIZE_QCIF = 0;
	/**
	 * Their values 0 to 3 follow the order of the "QCIF", "CIF", "VGA", "D1" entries that
	 * getFormInput gives the image size choice.
	 */
	public final static int IMAGE_SIZE_CIF = 1;
	public final static int IMAGE_SIZE_VGA = 2;
	public final static int IMAGE_SIZE_D1 = 3;
	
	//path
	public final static String PATH_LANGUAGE = "/lang/";
	public final static String PATH_RESOURCE = "/res/";
	
	/**
	 * Multi-language resource manager
	 */
	public LanguageManager cultureInfo = null;
	
	/**
	 * Maintains references to previously seen screens, so that we can return to them
	 */
	private Hashtable	previousScreens	= new Hashtable();
	
	// Declare screens (screens are only created/initialized on-demand)
	private HelpForm viewHelp = null;
	private AboutForm viewInfo = null;
	public MjpegViewer viewViewer = null;
	private SiteEditForm siteScreen = null;
	public SnapshotForm viewSnapshot = null;
	
	public FileBrowser listFolderSelector = null;
	public ChannelMenu listChannel = null;
	public PtzMenu listPTZ = null;
	public LanguageList listLanguage = null;
	
	// Shared commands
	//Main menu commands
	public Command cmdViewConnect = null;
	public Command cmdViewDisconnect = null;
	public Command cmdViewChannel = null;
	public Command cmdViewPTZ = null;
	public Command cmdViewSnapshot = null;
	public Command cmdViewRecall = null;
	public Command cmdViewFullScreen = null;
	public Command cmdViewLanguage = null;
	public Command cmdViewInfo = null;
	public Command cmdViewHelp = null;
	public Command cmdViewSiteList = null;
	public Command cmdViewExit = null;
	
	public Command cmdAdd = null;
	public Command cmdEdit = null;
	public Command cmdDelete = null;
	public Command cmdCopy = null;
	
	//Menu utilities commands
	public Command cmdMainExit = null;
	public Command cmdMainBack = null;
	public Command cmdMainOK = null;
	public Command cmdMainCancel = null;
	public Command cmdMainSelect = null;
	public Command cmdMainNo = null;
	public Command cmdMainYes = null;
	public Command cmdFileSave = null;
	public Command cmdSnapSaveAs = null;
	public Command cmdSnapNext = null;
	public Command cmdSnapPrevious = null;
	
	
	// SiteList
	public List listSite = null;
	public Form formInput = null;
	
	//Setting fields
	public TextField tfldSiteName = null;
	public TextField tfldHost = null;
	public TextField tfldPort = null;
	public TextField tfldAccount = null;
	public TextField tfldPassword = null;
	public ChoiceGroup chgpImageSize = null;
	public ChoiceGroup chgpShortcut = null;
	public TextField tfldChannel = null;
	public ChoiceGroup chgpFitToScreen = null;
	
	/**
	 * Device type
	 */
	public int iDeviceType = DEVICE_TYPE_COMMON;
	
	public int iVersion = VERSION_PRO;
	
	/**
	 * Site storage
	 */
	public SiteStore providerSite = null;
	
	public LanguageSettingStore providerSetting = null;

	/**
	 * Image storage
	 */
	private ImageStore providerImage = null;

	/**
	 * Parameter storage
	 */
	private SettingsStore providerParameter = null;
	
	/**
	 * Constructor
	 */
	public Main()
	{
		// Runs first so iDeviceType is set before any screen is created.
		getDeviceInfo();
		
		// Settings and sites are loaded before rebuild, which reads language strings and writes
		// the settings back.
		getProviderSetting().loadSettings();
		getProviderSite().loadSites();
		
		// rebuild's own call to rebuildViewer returns at once here because viewViewer is still
		// null.
		rebuild();
		
		// Creating the viewer here runs rebuildViewer on it, after rebuild has made the cmdMain
		// commands.
		getViewer();
	}
	
	
	/**
	 * Device Information
	 */
	public void getDeviceInfo()
	{
		String platform = System.getProperty("microedition.platform");
		String encoding = System.getProperty("microedition.encoding");
		String locale = System.getProperty("microedition.locale");
		String MIDletDescription = getAppProperty("MIDlet-Description");
		
		// The property may be missing, so it is tested for null before the prefix checks.
		if(platform!=null && (platform.startsWith("RIM") || platform.startsWith("BlackBerry")))
		{
			iDeviceType = DEVICE_TYPE_BLACK_BERRY;
		}
		
		System.out.println("\n-------getDeviceInfo()---------------");
		System.out.println("microedition.platform=" + platform);
		System.out.println("microedition.encoding=" + encoding);
		System.out.println("microedition.locale=" + locale);
		System.out.println("MIDlet-Description=" + MIDletDescription);
		System.out.println("-------------------------------------");
	}
	
	
	/**
	 * Re-build command menu
	 */
	public void rebuild()
	{
		// Screens made earlier hold the previous cmdMain objects and labels, so they are dropped
		// before new commands replace those fields; their getters rebuild them with the new
		// objects.
		DestroySiteList();
		DestroyViewInfo();
		DestroyViewHelp();
		DestroyListChannel();
		DestroyListPTZ();
		DestroyListLanguage();
		
		//re-create common commands
		this.cmdMainExit = new Command(GetResString("BtnExit"), Command.EXIT, 1);
		this.cmdMainBack = new Command(GetResString("BtnBack"), Command.BACK, 1);
		this.cmdMainOK = new Command(GetResString("BtnOK"), Command.OK, 1);
		// Cancel shares the BACK type with Back; listeners tell them apart by identity, as in c ==
		// cmdMainCancel.
		this.cmdMainCancel = new Command(GetResString("BtnCancel"), Command.BACK, 1);
		this.cmdMainSelect = new Command(GetResString("BtnSelect"), Command.SCREEN, 1);
		
		this.cmdMainNo = new Command(GetResString("BtnNo"), Command.CANCEL, 1);
		this.cmdMainYes = new Command(GetResString("BtnYes"), Command.OK, 1);
		
		// The settings store is written each time commands are rebuilt, which includes every
		// language change.
		getProviderSetting().saveSettings();
		
		rebuildViewer();
	}
	
    /**
     * Set Displayable for JME Platform. Construct MIDlet's Screen. 
	 * เป็นการเริ่มแรกที่เมตอดจะถูกเรียกเมื่อเริ่มโปรแกรม
     */
    protected void startApp()
    {
    	// getViewInfoWelcome builds the about form with an OK command and a 3000 ms timer, unless
    	// an about form already exists.
    	switchDisplayable(null, getViewInfoWelcome());
    }
	
	
    protected void pauseApp()
    { 
        // Since there is nothing to be done on pause, the body of this method is empty.
    }
    
    /**
     * Exits MIDlet.
     */
    public void exitMIDlet()
    {
       // A null next screen is passed straight to setCurrent and is not recorded in
       // previousScreens.
       switchDisplayable(null, null); //Remove all screen
       try {
           destroyApp(true);
       } catch (Exception e) {
           e.printStackTrace();
       }
        // The platform does not call destroyApp after notifyDestroyed, so cleanup is run
        // explicitly just before it.
        notifyDestroyed();
    }
    
    protected void destroyApp(boolean unconditional)
    {
        // "unconditional" indicates if the MIDlet must cleanup and release all resources. If the
        // value is "false" the MIDlet may throw "MIDletStateChangeException" to indicate that it does
        // not want to be destroyed at this time.
        // We should clean up only local resources (i.e. resources that only this MIDlet uses).
    	
    	DestroyViewInfo();
    	// Each Destroy method returns early or skips work when its field is null, so this sequence
    	// is harmless for screens that were never created.
    	DestroySiteList();
    	
    	DestroyViewSnapshot();
    	DestroyListFolderSelector();
    	DestroyListChannel();
    	DestroyListPTZ();
    	DestroyListLanguage();
    	
    	//	release resource managers
    	DestroyProviderImage();
		DestroyProviderSite();
		DestroyProviderSetting();
		DestroyProviderParameter();
		DestroyViewer();
		DestroyCultureInfo();
		
		//release commands
		cmdMainExit = null;
		cmdMainBack = null;
		cmdMainOK = null;
		cmdMainCancel = null;
		cmdMainSelect = null;
		cmdMainNo = null;
		cmdMainYes = null;
    }
    
	 /**
     * CommandListener
     *
     * @param c
     * @param d
     */
    public void commandAction(Command c, Displayable d)
    {
        /*
         * First check for the "exit" command, which is a global command
         * which is available from every MIDlet screen.
         */
        if (c == cmdMainExit) // Exit
        {
            // Only Exit is handled here; the screens shown in this class have their own listeners
            // for other commands.
            exitMIDlet();
            return;
        }
    }
    
    /**
     * Switches a display to a given displayable 
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable)
    {
        Display display = getDisplay();
        Displayable current = display.getCurrent();

        // The map key is the screen being shown, so showing the same screen again overwrites its
        // recorded predecessor instead of building a stack.
        if ((current != null) && (nextDisplayable != null))
        {
            previousScreens.put(nextDisplayable, current);
        }

        if (alert == null)
        {
            display.setCurrent(nextDisplayable);
        }
        else
        {
            // The alert appears first and nextDisplayable follows when it is dismissed.
            display.setCurrent(alert, nextDisplayable);
        }
    }
    
    /**
     * Gets the Display object for this MIDlet
     */
	public Display getDisplay()
	{
		return Display.getDisplay(this);
	}
    
    /**
     * Show Waiting
     */
    public Alert ShowWaiting(Displayable next)
    {
    	// A non-interactive indefinite gauge in CONTINUOUS_RUNNING mode is the form an Alert
    	// indicator takes.
    	Gauge g = new Gauge(null, false, Gauge.INDEFINITE , Gauge.CONTINUOUS_RUNNING);
		Alert alert = new Alert("", "Please wait", null, AlertType.INFO);
		try {
			alert.setIndicator(g);
		} catch (IllegalArgumentException e) {
			// A host that refuses the gauge shows the alert without an indicator.
		}
    	
    	// Unlike ShowInfo and ShowError, this path goes through switchDisplayable, so next is
    	// recorded with its predecessor and shown after the alert.
    	this.switchDisplayable(alert, next);
    	return alert;
    }

    /**
     * Alert Information message
     */
    public Alert ShowInfo(String message, int time, Displayable next)
    {
        Alert alert = new Alert(GetResString("MenuInfo"), message, null, AlertType.INFO);
        
        // Any time below 1 keeps the alert up until the user dismisses it; for example, 0 or -5
        // give FOREVER and 2000 gives two seconds.
        if (time < 1)
        {
            alert.setTimeout(Alert.FOREVER);
        }
        else
        {
            alert.setTimeout(time);
        }

        // setCurrent with only the alert returns to whichever screen was current once the alert
        // closes, and records nothing in previousScreens.
        getDisplay().setCurrent(alert);
        
        return alert;
    }
    
    /**
     * Alert error message
     */
    public Alert ShowError(String message, int time, Displayable next)
    {
        Alert alert = new Alert(GetResString("AlertError"), message, null, AlertType.ERROR);
        
        if (time < 1)
        {
            alert.setTimeout(Alert.FOREVER);
        }
        else
        {
            alert.setTimeout(time);
        }

        getDisplay().setCurrent(alert);
        
        return alert;
    }
    
    /**
     * Alert Confirmation message
     */
    public Alert ShowConfirm(String message, CommandListener listener)
    {
        Alert alert = new Alert(GetResString("AlertConfirmation"), message, null, AlertType.CONFIRMATION);
        // cmdMainYes and cmdMainNo exist only after rebuild, and the caller's listener receives
        // them by identity.
        alert.addCommand(cmdMainYes);
        alert.addCommand(cmdMainNo);
        alert.setCommandListener(listener);

        getDisplay().setCurrent(alert);
        
        return alert;
    }

    // View Snapshot
    public void DestroyViewSnapshot()
    {
    	// Returning early on null lets this run from destroyApp and rebuildViewer even when no
    	// snapshot form was ever made.
    	if (this.viewSnapshot == null) { return; }
    	
    	this.viewSnapshot.deleteAll();
    	this.viewSnapshot.clear();
    	this.viewSnapshot = null;
		
    	// The snapshot commands are tied to this form's lifetime; getViewSnapshot makes new ones
    	// with current labels.
    	cmdSnapSaveAs = null;
    	cmdSnapNext = null;
    	cmdSnapPrevious = null;
    }
    public SnapshotForm getViewSnapshot()
    {
        if (this.viewSnapshot == null)
        {
        	viewSnapshot = new SnapshotForm(this);
        	viewSnapshot.setTitle(GetResString("ViewerMenuImage"));
        	
        	cmdSnapNext = new Command(GetResString("SnapMenuNext"), Command.SCREEN, 1);
        	cmdSnapPrevious = new Command(GetResString("SnapMenuPrevious"), Command.SCREEN, 1);
        	
        	viewSnapshot.addCommand(cmdSnapNext);
        	viewSnapshot.addCommand(cmdSnapPrevious);
        	
        	// Save As is offered only when FileBrowser reports file connection support, so
        	// cmdSnapSaveAs can stay null while the form exists.
        	if(FileBrowser.hasFileConnection())
        	{
        		cmdSnapSaveAs = new Command(GetResString("SnapMenuSaveAs"), Command.SCREEN, 1);
        		viewSnapshot.addCommand(cmdSnapSaveAs);
        	}
        	
            viewSnapshot.addCommand(cmdMainBack);
        }

        return viewSnapshot;
    }
    
    // List SaveLiveImage
    public void DestroyListFolderSelector()
    {
    	if (this.listFolderSelector == null) { return; }
    	
    	this.listFolderSelector.deleteAll();
    	this.listFolderSelector.release();
    	this.listFolderSelector = null;
    	
    	cmdFileSave = null;
    }
    public FileBrowser getListFolderSelector()
    {
        if (this.listFolderSelector == null)
        {
        	// The browser opens on FileBrowser.photosDir.
        	listFolderSelector = new FileBrowser(this, FileBrowser.photosDir);
        	
            listFolderSelector.addCommand(cmdMainExit);
            listFolderSelector.addCommand(cmdMainBack);
            
            cmdFileSave = new Command(GetResString("FileMenuSave"), Command.SCREEN, 1);
            listFolderSelector.addCommand(cmdFileSave);
            // The browser's commands go to the snapshot form's listener; this creates the snapshot
            // form if it does not exist yet.
            listFolderSelector.setCommandListener(getViewSnapshot());
        }

        return listFolderSelector;
    }
    
    // List Channel
    public void DestroyListChannel()
    {
    	if (this.listChannel == null) { return; }
    	
    	// The channel list keeps no command fields of its own, so only its release and the field
    	// reset are needed.
    	this.listChannel.release();
    	this.listChannel = null;
    }
    public ChannelMenu getListChannel()
    {
    	if (this.listChannel == null)
		{
			String sCaption = GetResString("ViewerMenuTitleChannel");
			listChannel = new ChannelMenu(this, sCaption);
			// Cancel and Select are the current cmdMain objects, which is why rebuild destroys
			// this list before replacing them.
			listChannel.addCommand(this.cmdMainCancel);
			listChannel.addCommand(this.cmdMainSelect);
		}
    	
		return listChannel;
    }
    
    // List PTZ
    public void DestroyListPTZ()
    {
    	if (this.listPTZ == null) { return; }
    	
    	this.listPTZ.release();
    	this.listPTZ = null;
    }
    public PtzMenu getListPTZ()
    {
    	if (this.listPTZ == null)
		{
			String sCaption = GetResString("ViewerMenuTitlePTZ");
			listPTZ = new PtzMenu(this, sCaption);
			listPTZ.addCommand(this.cmdMainCancel);
			listPTZ.addCommand(this.cmdMainSelect);
		}
    	
		return listPTZ;
    }
    
    // List Language
    public void DestroyListLanguage()
    {
    	if (this.listLanguage == null) { return; }
    	
    	// close empties the list and drops its reference to this midlet, so a closed list must not
    	// be reused.
    	this.listLanguage.close();
    	this.listLanguage = null;
    }
    public LanguageList getListLanguage()
    {
    	if (this.listLanguage == null)
		{
			String sCaption = GetResString("ViewerMenuLanguage");
			// The list's item order comes from getSupportedNames, and its selected index is later
			// looked up in getSupportedIds.
			listLanguage = new LanguageList(this, sCaption);
			listLanguage.addCommand(this.cmdMainCancel);
			listLanguage.addCommand(this.cmdMainSelect);
		}
    	
		return listLanguage;
    }
    
    
    // View Viewer
    public void DestroyViewer()
    {
    	if (this.viewViewer == null) { return; }
    	
    	// The viewer's destroy runs before its command fields are cleared.
    	this.viewViewer.destroy();
    	
    	this.cmdViewInfo = null;
    	this.cmdViewHelp = null;
    	this.cmdViewSiteList = null;
    	this.cmdViewConnect = null;
    	this.cmdViewDisconnect = null;
    	this.cmdViewChannel = null;
    	this.cmdViewPTZ = null;
    	this.cmdViewSnapshot = null;
    	this.cmdViewRecall = null;
    	this.cmdViewFullScreen = null;
    	this.viewViewer = null;
    }
    
    /**
     * Rebuld MjpegViewer commands
     */
    public void rebuildViewer()
    {
        // Returns at once when there is no viewer; getViewer calls this again after creating one.
        if (this.viewViewer == null) { return; }
 
        // Before the first call the commands are still null and nothing is removed.
        if (this.cmdViewSiteList != null) {
       	this.viewViewer.removeCommand(this.cmdViewSiteList);
        this.viewViewer.removeCommand(this.cmdViewConnect);
        this.viewViewer.removeCommand(this.cmdViewDisconnect);
        this.viewViewer.removeCommand(this.cmdViewChannel);
        this.viewViewer.removeCommand(this.cmdViewPTZ);
        this.viewViewer.removeCommand(this.cmdViewSnapshot);
        this.viewViewer.removeCommand(this.cmdViewRecall);
        this.viewViewer.removeCommand(this.cmdViewInfo);
        this.viewViewer.removeCommand(this.cmdViewHelp);
        this.viewViewer.removeCommand(this.cmdViewFullScreen);
        this.viewViewer.removeCommand(this.cmdViewLanguage);
        this.viewViewer.removeCommand(this.cmdViewExit);
        }
        
        // The title and every label below are read again so a language change shows on the viewer.
        this.viewViewer.setTitle(GetResString("MenuViewer"));
        
        this.cmdViewSiteList = new Command(GetResString("MenuSiteList"), Command.SCREEN, 1);
        this.cmdViewConnect = new Command(GetResString("ViewerMenuConnect"), Command.SCREEN, 1);
        this.cmdViewDisconnect = new Command(GetResString("ViewerMenuDisconnect"), Command.SCREEN, 1);
        this.cmdViewChannel = new Command(GetResString("ViewerMenuChannel"), Command.SCREEN, 1);
        this.cmdViewPTZ = new Command(GetResString("ViewerMenuPTZ"), Command.SCREEN, 1);
        this.cmdViewSnapshot = new Command(GetResString("ViewerMenuSnapshot"), Command.SCREEN, 1);
        this.cmdViewRecall = new Command(GetResString("ViewerMenuImage"), Command.SCREEN, 1);
        this.cmdViewInfo = new Command(GetResString("MenuInfo"), Command.SCREEN, 1);
        this.cmdViewHelp = new Command(GetResString("MenuHelp"), Command.SCREEN, 1);
        this.cmdViewFullScreen = new Command(GetResString("ViewerMenuFullScreen"), Command.SCREEN, 1);
        this.cmdViewLanguage = new Command(GetResString("ViewerMenuLanguage"), Command.SCREEN, 1);
        this.cmdViewExit = new Command(GetResString("BtnExit"), Command.SCREEN, 1);

        this.viewViewer.addCommand(this.cmdViewSiteList);
        this.viewViewer.addCommand(this.cmdViewConnect);
        this.viewViewer.addCommand(this.cmdViewDisconnect);
        this.viewViewer.addCommand(this.cmdViewChannel);
        
        // PTZ appears only for PRO and PREMIUM and Full Screen only for PRO; with the default
        // iVersion of PRO, both are added.
        if(iVersion==VERSION_PRO || iVersion==VERSION_PREMIUM)
        	this.viewViewer.addCommand(this.cmdViewPTZ);
        
        this.viewViewer.addCommand(this.cmdViewSnapshot);
        this.viewViewer.addCommand(this.cmdViewRecall);
        this.viewViewer.addCommand(this.cmdViewInfo);
        
        if(iVersion==VERSION_PRO)
        	this.viewViewer.addCommand(this.cmdViewFullScreen);
        
        // The language command appears only when more than one language is supported; for example,
        // two ids add it and one does not.
        if(this.getCultureInfo().getSupportedIds()!=null && this.getCultureInfo().getSupportedIds().length>1)
        	this.viewViewer.addCommand(this.cmdViewLanguage);
        
        this.viewViewer.addCommand(this.cmdViewHelp);
        this.viewViewer.addCommand(this.cmdViewExit);
 
        //refresh list channel/PTZ/Language ...
        DestroyListChannel();
        DestroyListPTZ();
        DestroyListLanguage();
        
        //refresh viewers ...
        this.DestroyViewSnapshot();
        this.DestroyListFolderSelector();
        
        //receates View
        this.viewViewer.onSiteChanged();
    }
    /**
     * Gets Viewer for this MIDlet
     */
    public MjpegViewer getViewer()
    {
        if (this.viewViewer == null)
        {
        	// The field is assigned before rebuildViewer, which would otherwise return early on
        	// null.
        	viewViewer = new MjpegViewer(this);
        	
        	rebuildViewer();
        }

        return viewViewer;
    }
    
    /**
     * DestroySiteList
     */
    public void DestroySiteList()
    {
        if (this.siteScreen != null)
        {
        	// The edit form, site list and input form are each released only if present, so the
        	// method is harmless when called repeatedly.
        	this.siteScreen.deleteAll();
        	this.siteScreen.close();
        	this.siteScreen = null;
        }
        if (this.listSite != null)
        {
        	this.listSite.deleteAll();
        	DestroyListSite();
        	
        	// The site list commands are cleared with the list; getListSite makes them again.
        	this.cmdAdd = null;
    		this.cmdEdit = null;
    		this.cmdDelete = null;
    		this.cmdCopy = null;
        }
        if (this.formInput != null)
        {
        	this.formInput.deleteAll();
        	DestroyFormInput();
        	
        	// The input fields are cleared with the form; getFormInput makes all of them again
        	// together.
        	this.tfldSiteName = null;
			this.tfldHost = null;
			this.tfldPort = null;
			this.tfldAccount = null;
			this.tfldPassword = null;
			this.chgpImageSize = null;
			this.tfldChannel = null;
			this.chgpFitToScreen = null;
			this.chgpShortcut = null;
        }
    }
    
    // List Site
    public void DestroyListSite()
    {
    	if (this.listSite == null) { return; }
    	
    	// deleteAll runs here as well, although DestroySiteList has already emptied the list.
    	this.listSite.deleteAll();
    	this.listSite = null;
    }
    public List getListSite()
    {
    	if (this.listSite == null)
		{
			// The field is set before refreshList(-1) runs, so any call back into getListSite from
			// there returns this list instead of building a second one.
			listSite = new List(GetResString("MenuSiteList"), Choice.IMPLICIT);
        	
        	getSiteList().refreshList(-1);
        	
        	cmdAdd = new Command(GetResString("SiteListMenuAdd"), Command.SCREEN, 1);
    		cmdEdit = new Command(GetResString("SiteListMenuEdit"), Command.SCREEN, 1);
    		cmdDelete = new Command(GetResString("SiteListMenuDelete"), Command.SCREEN, 1);
    		cmdCopy = new Command(GetResString("SiteListMenuCopy"), Command.SCREEN, 1);
    		
        	listSite.addCommand(this.cmdMainBack);
        	listSite.addCommand(this.cmdMainSelect);
        	
        	listSite.addCommand(this.cmdAdd);
        	listSite.addCommand(this.cmdEdit);
        	listSite.addCommand(this.cmdDelete);
        	listSite.addCommand(this.cmdCopy);
        	
        	// The site list and the input form share the SiteEditForm listener.
        	listSite.setCommandListener(getSiteList());
		}
    	
		return listSite;
    }

    // InputForm
    public void DestroyFormInput()
    {
    	if (this.formInput == null) { return; }
    	
    	this.formInput.deleteAll();
    	this.formInput = null;
    }
    public Form getFormInput()
    {
        if (this.formInput == null)
        {
			tfldSiteName = new TextField(GetResString("SiteListFldName"), "", 50, TextField.ANY);
			tfldHost = new TextField(GetResString("SiteListFldHost"), "", 50, TextField.ANY);
			// Port and channel fields accept digits only, with at most 6 characters.
			tfldPort = new TextField(GetResString("SiteListFldPort"), "", 6, TextField.NUMERIC);
			tfldAccount = new TextField(GetResString("SiteListFldUser"), "", 50, TextField.ANY);
			tfldPassword = new TextField(GetResString("SiteListFldPassword"), "", 50, TextField.PASSWORD);
			
			// BASIC and PREMIUM offer only QCIF; the other tiers offer four sizes whose positions
			// 0 to 3 line up with IMAGE_SIZE_QCIF through IMAGE_SIZE_D1.
			chgpImageSize = new ChoiceGroup(GetResString("SiteListFldImageSize"), Choice.POPUP, 	
																(this.iVersion==VERSION_BASIC || this.iVersion == VERSION_PREMIUM) ? 
																new String[] {"QCIF"} : new String[] {"QCIF", "CIF", "VGA", "D1"}, null);
			tfldChannel = new TextField(GetResString("SiteListFldChannel"), "", 6, TextField.NUMERIC);
			// Index 0 is No and index 1 is Yes.
			chgpFitToScreen = new ChoiceGroup(GetResString("SiteListFldFitToScreen"), ChoiceGroup.POPUP, new String[] {GetResString("BtnNo"), GetResString("BtnYes")}, null);
			// Index 0 is a blank entry, and indices 1 to 9 show the digit equal to their index.
			chgpShortcut = new ChoiceGroup(GetResString("SiteListFldShortcut"), ChoiceGroup.POPUP, new String[] {"","1", "2", "3", "4", "5", "6", "7", "8", "9"}, null);
			
			formInput = new Form("");
			formInput.append(tfldSiteName);
			formInput.append(tfldHost);
			formInput.append(tfldPort);
			formInput.append(tfldAccount);
			formInput.append(tfldPassword);
			formInput.append(chgpImageSize);
			formInput.append(tfldChannel);
			formInput.append(chgpFitToScreen);
			formInput.append(chgpShortcut);
			
			formInput.addCommand(cmdMainCancel);
			formInput.addCommand(cmdMainOK);
			// The form is created with an empty title.
			formInput.setCommandListener(getSiteList());
        }

        return formInput;
    }
    
    /**
     * SiteEdit Form
     */
    public SiteEditForm getSiteList()
    {
        if (this.siteScreen == null)
        {
        	siteScreen = new SiteEditForm(this);
        	siteScreen.setTitle(this.GetResString("MenuSiteList")); // site list
        }

        return siteScreen;
    }

    /**
     * Get resource string
     */
    public String  GetResString(String key)
    {
		Object os = null;
        // A missing key is logged and gives an empty label instead of null, so callers never
        // receive null.
        if((os=getCultureInfo().strings.get(key))==null)
        {
            System.out.println(key+" = null");
        	return "";
        }
        else
        	return os.toString();
    }
    
    // CultureInfo
    public void DestroyCultureInfo()
    {
    	if (this.cultureInfo == null) { return; }
    	
    	// The loaded strings are cleared before the manager is dropped; the next GetResString call
    	// creates and loads a new one.
    	this.cultureInfo.clearStrings();
    	this.cultureInfo = null;
    }
    public LanguageManager getCultureInfo()
    {
        if (this.cultureInfo == null)
        {
        	// Language strings load on first access, so any GetResString call, even from the
        	// constructor, makes the manager.
        	this.cultureInfo = new LanguageManager(this);
        	this.cultureInfo.loadLanguage();
        }

        return this.cultureInfo;
    }

    // View Info
    public void DestroyViewInfo()
    {
    	if (this.viewInfo == null) { return; }
    	
		this.viewInfo.deleteAll();
		this.viewInfo.clear();
		this.viewInfo = null;
    }
    public AboutForm getViewInfo()
    {
        if (this.viewInfo == null)
        {
            // A new form is given only Back; the welcome path builds its own form with OK instead.
            viewInfo = new AboutForm(this);
            viewInfo.addCommand(this.cmdMainBack);
        }
        else
        {
        	// An existing form is refreshed with populate instead of being rebuilt.
        	viewInfo.populate();
        }

        return viewInfo;
    }
    
    public AboutForm getViewInfoWelcome()
    {
        // If an about form already exists, it is returned unchanged, without the welcome title, OK
        // command or timer.
        if (this.viewInfo == null)
        {
            viewInfo = new AboutForm(this);
            viewInfo.setTitle(getAppProperty("MIDlet-Name"));
            
            viewInfo.addCommand(this.cmdMainOK);
            
            
            // A final local is used so the timer task keeps the form it was created for even if
            // viewInfo is later replaced.
            final AboutForm form = viewInfo;
            //create a timer task
        	InfoTimeoutTask task = new InfoTimeoutTask(form);
        	Timer timer = new Timer();
    		//set timer
        	timer.schedule(task, 3000);
        	// The timer is stored on the form so the form can reach it after this method returns.
        	viewInfo.timer = timer;
        }

        return viewInfo;
    }

    // View Help
    public void DestroyViewHelp()
    {
    	if (this.viewHelp == null) { return; }
    	
    	// Only the form's items are removed before the field is cleared; getViewHelp then builds a
    	// new form, which reads the help text for the current locale.
    	HelpForm f = viewHelp;
    	f.deleteAll();
    	viewHelp = null;
    }
    public HelpForm getViewHelp()
    {
    	if (this.viewHelp == null)
    	{
    		viewHelp = new HelpForm(this);
    		viewHelp.addCommand(this.cmdMainBack);
    	}
    	return viewHelp;
    }
    
 // ProviderSite
    public void DestroyProviderSite()
    {
    	if (this.providerSite == null) { return; }
    	
    	// The store is closed before its site references are dropped.
    	providerSite.closeStore();
    	providerSite.currentSite = null;
    	providerSite.editSite = null;
    	providerSite.siteShortcuts = null;
    	providerSite.siteNames = null;
    	
    	this.providerSite = null;
    }
    public SiteStore getProviderSite()
    {
        if (providerSite == null)
        {
            // The store is created with the name "SiteList".
            providerSite = new SiteStore(this, "SiteList");
        }

        return providerSite;
    }

    // ProviderSetting
    public void DestroyProviderSetting()
    {
    	if (this.providerSetting == null) { return; }
    	
    	providerSetting.closeStore();
		
    	this.providerSetting = null;
    }
    public LanguageSettingStore getProviderSetting()
    {
        if (providerSetting == null)
        {
            // The store is created with the name "Setting".
            providerSetting = new LanguageSettingStore(this, "Setting");
        }

        return providerSetting;
    }

    // ProviderImage
    public ImageStore getProviderImage()
    {
        if (providerImage == null)
        {
        	// The image store is opened as soon as it is created, so callers always receive an
        	// opened store.
        	providerImage = new ImageStore("Viewer");
        	providerImage.open();
        }
        return providerImage;
    }
    public void DestroyProviderImage()
    {
    	if (providerImage != null)
        {
    		// The image store is reset, not closed, and the field is cleared in either case.
    		providerImage.reset();
        }
        
    	this.providerImage = null;
    }

    // Parameter
    public SettingsStore getProviderParameter()
    {
        if (providerParameter == null)
        {
        	providerParameter = new SettingsStore("Parameter");
        	// As with the image store, the parameter store is opened on creation.
        	providerParameter.open();
        }
        return providerParameter;
    }
    public void DestroyProviderParameter()
    {
    	if (providerParameter != null)
        {
   		 	// The store is closed only if it exists, and the field is cleared either way.
   		 	providerParameter.close();
        }
        
    	this.providerParameter = null;
    }
    
    public void ChangeLanguage(int i)
	{
		// The id must be set before rebuild, because rebuild reads every label through
		// GetResString.
		getCultureInfo().setLanguageId(i);
		this.rebuild();
		System.out.println("\nChange iLanguage to: "+ getCultureInfo().getLanguageIndex());
		// getViewer returns the viewer whose commands rebuild just replaced, and updateStatus then
		// refreshes its status display.
		this.switchDisplayable(null, getViewer());
		getViewer().updateStatus();
	}
}
