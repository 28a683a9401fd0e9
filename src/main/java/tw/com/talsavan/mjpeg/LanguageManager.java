package tw.com.talsavan.mjpeg;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tw.com.talsavan.ResourceProperties;

/**
 * Multi-language support
 */
public final class LanguageManager {
	
	// List for Language Code
	private static int[] langIds = {0, 1, 2, 3};
	private static String[] langCodes = {"en-US", "zh-TW", "zh-CN", "pl-PL"};
	
	public Hashtable strings = null;
	
	// For loadLanguage()
	private int langIndex = 0;
	
	// For Support Languages
	private int[] supportedIds = {0};
	private String[] supportedNames = {"English"};

	// Main MIDlet
	private Main midlet = null;
	

	public LanguageManager(final Main midlet) {
		this.midlet = midlet;

		// read APP Setting
		
		String value = this.midlet.getAppProperty("MIDlet-Description");
		
		if (value != null) {
			int iCount = langIds.length;
			for (int i = 0; i < iCount; i++) {
				if (langCodes[i].toUpperCase().equals(value.toUpperCase())) {
					langIndex = langIds[i];
					break;
				}
			}
		}
	}
	
	/*-----------------------------------------------------------------------------------------*/
	/* Public Methods */
	/*-----------------------------------------------------------------------------------------*/
	
	// Current Language Code	
	public final String getCurrentCode() {
		return langCodes[langIndex];
	}
	
	// List of Supported Language Ids
	public final int[] getSupportedIds() {
		return supportedIds;
	}
	
	// List of Supported Language Names
	public final String[] getSupportedNames() {
		return supportedNames;
	}

	// Set Language by Id
	public final void setLanguageId(final int langId) {
		int count = langIds.length;
		int i;
		for (i = 0; i < count; i++) {
			if (langId == langIds[i]) {
				langIndex = i;
				loadLanguage();
				break;
			}
		}
	}
	
	public final int getLanguageIndex() {
		return langIndex;
	}
	
	/*-----------------------------------------------------------------------------------------*/
	/* Implemented Methods */
	/*-----------------------------------------------------------------------------------------*/
	
	/**
	 * Test if the resource file exists
	 */
	private boolean resourceExists(final String file) {
		InputStream is = null;
		if ((is = getClass().getResourceAsStream(file)) != null) {
			try {
				is.close();
			}
			catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return true;
		} else {
			return false;
		}	
	}
	
	/** 
	 * Load strings from properties file
	 */
	private boolean loadStrings(final String file, final String encoding) {
		boolean retVal = false;

		ResourceProperties prop = new ResourceProperties();
		prop.clear();
		prop.loadFromResource(file, encoding);
		
		if (!prop.isEmpty()) {
			// read the properties file
			// key = value ( only one value was taken for the same key )
			Enumeration propKeys = prop.keys();
			
			String tempKey = "";
			String tempValue = "";
  			
			while (propKeys.hasMoreElements()) {
				tempKey = (String) propKeys.nextElement();
				tempValue = prop.getProperty(tempKey);
 
				strings.put(tempKey, tempValue);
			}
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Check supported languages
	 */
	private void scanLanguages() {
		String encoding = "UTF-8";
		
		boolean isUseRes = false;
		
		// load Language List [lang.txt]
		ResourceProperties prop = new ResourceProperties();
		prop.loadFromResource("/res/lang.txt", encoding);
		if (prop.isEmpty()) {
			prop.loadFromResource("/lang/lang.txt", encoding);
		} else {
			isUseRes = true;
		}
		
		if (!prop.isEmpty()) {
			Vector tempIds = new Vector();
			Vector tempNames = new Vector();
			String name = "";
			boolean test = false;
			int id = 0;
			int len = langIds.length;
			for (int i = 0; i < len; i++) {
				id = langIds[i];
				if (langIndex < langCodes.length) {
					name = prop.getProperty(langCodes[id]);
					if (isUseRes) {
						test = resourceExists("/res/"+langCodes[id]+".txt");
					} else {
						test = resourceExists("/lang/"+langCodes[id]+".txt");
					}
					if (name != null && test) {
						System.out.println("Support Language"+id+"-"+name);
						tempIds.addElement(new Integer(id));
						tempNames.addElement(name);
					}
				}
			}
			len = tempIds.size();
			if (len > 0) {
				supportedIds = new int[len];
				supportedNames = new String[len];
				for (int i = 0; i < len; i++) {
					supportedIds[i] = ((Integer) tempIds.elementAt(i)).intValue();
					supportedNames[i] = (String) tempNames.elementAt(i);					
				}
				if (tempIds.size() == 1) {
					langIndex = ((Integer) tempIds.firstElement()).intValue();
					return;
				} else {
					if (tempIds.contains(new Integer(langIndex))) {
						return;
					}
				}
			}
			langIndex = 0;
		}
	}
	
	/**
	 * To set language strings by langCode (properties file name)
	 */
	public final void loadLanguage() {
		if (strings == null) {
			strings = new Hashtable();
		} else {
			strings.clear();
		}
		
		scanLanguages();
		
		String encoding = "UTF-8";
		
		LanguageManager lang = this;
		
		// creation & initialization of Language
		if (lang.strings == null) {
			lang.strings = new Hashtable();
		} else {
			lang.strings.clear();
		}
		
		// load DEFAULT language
		
		// button
		lang.strings.put("BtnExit", "Exit");
		lang.strings.put("BtnBack", "Back");
		lang.strings.put("BtnOK", "OK");
		lang.strings.put("BtnCancel", "Cancel");
		lang.strings.put("BtnSelect", "Select");
		lang.strings.put("BtnNo", "No");
		lang.strings.put("BtnYes", "Yes");
		
		// alert
		lang.strings.put("AlertError", "Error");
		lang.strings.put("AlertConfirmation", "Confirmation");
		
		// message
		lang.strings.put("MsgConfirmDelete", " Delete ?");
		lang.strings.put("MsgConfirmSave", " Save ?");
		
		// menu
		lang.strings.put("MenuViewer", "Live Viewer");
		lang.strings.put("MenuSiteList", "Site List");
		lang.strings.put("MenuInfo", "Info");
		lang.strings.put("MenuHelp", "Help");
		
		// common
		lang.strings.put("FileSaveSuccess", "Save Success");
		lang.strings.put("FileSaveFail", "Save failed");
		lang.strings.put("FileMenuSave", "Save");
		
		// Snapshot ( JPEG Viewer )
		lang.strings.put("SnapMenuSaveAs", "SaveAs");
		lang.strings.put("SnapSaveTo", "Save file to ");
		lang.strings.put("SnapMenuNext", "Next");
		lang.strings.put("SnapMenuPrevious", "Previous");
		
		// Information
		lang.strings.put("InfoVersionBasic", " Basic");
		lang.strings.put("InfoVersionStd", " Std");
		lang.strings.put("InfoVersionPro", " Pro");
		lang.strings.put("InfoVersionPremium", " Premium");
		lang.strings.put("InfoTotalMemory", "Total Memory");
		lang.strings.put("InfoFreeMemory", "Free Memory");
		lang.strings.put("InfoCurrentSite", "Current Site");
		lang.strings.put("InfoChannelSize", "Channel / Size");
		lang.strings.put("InfoPlatform", "Platform");
		
		// Viewer
		lang.strings.put("ViewerMenuConnect", "Connect");
		lang.strings.put("ViewerMenuDisconnect", "Disconnect");
		lang.strings.put("ViewerMenuChannel", "Channel");
		lang.strings.put("ViewerMenuPTZ", "PTZ");
		lang.strings.put("ViewerMenuSnapshot", "Snapshot");
		lang.strings.put("ViewerMenuImage", "Image");
		lang.strings.put("ViewerMenuFullScreen", "Full Screen");
		lang.strings.put("ViewerMenuLanguage", "Language");
		
		lang.strings.put("ViewerMenuTitleChannel", "Select Channel");
		lang.strings.put("ViewerMenuTitlePTZ", "PTZ Command");
		
		lang.strings.put("ViewerMenuPTZHome", "Home");
		lang.strings.put("ViewerMenuPTZLeft", "Left");
		lang.strings.put("ViewerMenuPTZRight", "Right");
		lang.strings.put("ViewerMenuPTZUp", "Up");
		lang.strings.put("ViewerMenuPTZDown", "Down");
		lang.strings.put("ViewerMenuPTZZoomIn", "Zoom In");
		lang.strings.put("ViewerMenuPTZZoomOut", "Zoom Out");

		// Viewer message
		lang.strings.put("ViewerMsgNoSelectedSite", "No Selected Site !");
		lang.strings.put("ViewerMsgNoInputData", "No Input Data !");
		lang.strings.put("ViewerMsgNotJpegImage", "Not JPEG Image !");
		lang.strings.put("ViewerMsgBoundaryNotMatch", "Boundary Mark not matched !");
		lang.strings.put("ViewerMsgInvalidImageSize", "Invalid Image Size !");
		lang.strings.put("ViewerMsgInvalidImageLength", "Invalid Image Length !");
		lang.strings.put("ViewerMsgBufferOverflow", "Buffer Overflow !");
		lang.strings.put("ViewerMsgConnectionNotFound", "Connection Not Found Error !");
		lang.strings.put("ViewerMsgSecurityError", "Security Error !");
		lang.strings.put("ViewerMsgIllegalArgumentError", "Illegal Argument Error !");
		lang.strings.put("ViewerMsgIOError", "IO Error !");
		lang.strings.put("ViewerMsgError", "Error !");

		lang.strings.put("ViewerMsgConnecting", "Connecting: ");
		lang.strings.put("ViewerMsgReconnecting", "Re-Connecting...");
		lang.strings.put("ViewerMsgConnected", "Connected.");
		lang.strings.put("ViewerMsgDisconnected", "Disconnected.");
		lang.strings.put("ViewerMsgCurrentSite", "Current Site: ");
		lang.strings.put("ViewerMsgNoImage", " (No Image)");

		lang.strings.put("ViewerMsgNoSnapshot", "Snapshot Recall Error !");

		// Site List
		lang.strings.put("SiteListMenuAdd", "Add");
		lang.strings.put("SiteListMenuEdit", "Edit");
		lang.strings.put("SiteListMenuDelete", "Delete");
		lang.strings.put("SiteListMenuCopy", "Copy");
		lang.strings.put("SiteListFldName", "Name");
		lang.strings.put("SiteListFldHost", "Host");
		lang.strings.put("SiteListFldPort", "Port");
		lang.strings.put("SiteListFldUser", "User");
		lang.strings.put("SiteListFldPassword", "Password");
		lang.strings.put("SiteListFldImageSize", "Image Size");
		lang.strings.put("SiteListFldChannel", "Channel");
		lang.strings.put("SiteListFldFitToScreen", "Fit to Screen");
		lang.strings.put("SiteListFldShortcut", "Shortcut");
		lang.strings.put("SiteListMsgDuplicatedSite", " Duplicated Site Name !");
		lang.strings.put("SiteListTitleAddSiteData", "Add Site Data");
		lang.strings.put("SiteListTitleEditSiteData", "Edit Site Data");
		lang.strings.put("SiteListTitleCopySiteData", "Copy Site Data");                
		
		// overlay the current language file
		if (!loadStrings("/res/"+langCodes[langIndex]+".txt", encoding)) {
			loadStrings("/lang/"+langCodes[langIndex]+".txt", encoding);
		}
	}
	public final void clearStrings() {
		strings.clear();
	}
	
}
