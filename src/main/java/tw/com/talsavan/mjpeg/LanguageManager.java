/*
 * Supplies the UI text table for the MIDlet: English defaults for every key, overlaid by a
 * per-language properties file. The constructor picks the starting language from the
 * MIDlet-Description property. loadLanguage, which setLanguageId also calls, first runs
 * scanLanguages to rebuild the supported list from a lang.txt index and possibly correct
 * langIndex, then refills strings. Resources are looked for under /res first and /lang second.
 * Until loadLanguage runs, strings is null and the supported lists hold only English.
 */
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
	/**
	 * Codes share positions with langIds, and each id equals its position; the constructor stores
	 * an id and setLanguageId an index into the same langIndex, and scanLanguages indexes
	 * langCodes by id, so the two arrays must stay aligned.
	 */
	private static String[] langCodes = {"en-US", "zh-TW", "zh-CN", "pl-PL"};
	
	/**
	 * Maps each text key to its display text; null until the first loadLanguage, and emptied and
	 * refilled on each later call.
	 */
	public Hashtable strings = null;
	
	// For loadLanguage()
	private int langIndex = 0;
	
	// For Support Languages
	private int[] supportedIds = {0};
	/**
	 * Used until scanLanguages finds at least one language; id 0 is en-US.
	 */
	private String[] supportedNames = {"English"};

	// Main MIDlet
	private Main midlet = null;
	

	public LanguageManager(final Main midlet) {
		this.midlet = midlet;

		// read APP Setting
		
		String value = this.midlet.getAppProperty("MIDlet-Description");
		
		// Matching ignores case, so a description of "zh-tw" selects index 1; an absent or
		// unmatched value leaves English at 0.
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
		// An id not found in langIds is ignored: langIndex stays as it was and nothing is
		// reloaded.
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
		// Existence is tested by opening the resource; the stream is closed at once and a close
		// failure still counts as found.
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
		
		// A missing or empty file gives false, which loadLanguage uses to try the /lang folder
		// next.
		if (!prop.isEmpty()) {
			// read the properties file
			// key = value ( only one value was taken for the same key )
			Enumeration propKeys = prop.keys();
			
			String tempKey = "";
			String tempValue = "";
  			
			while (propKeys.hasMoreElements()) {
				tempKey = (String) propKeys.nextElement();
				tempValue = prop.getProperty(tempKey);
 
				// Entries overwrite the English default under the same key; keys the file lacks
				// keep their default text.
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
		// lang.txt is read as properties keyed by language code, each value being the name shown
		// for that language.
		prop.loadFromResource("/res/lang.txt", encoding);
		if (prop.isEmpty()) {
			prop.loadFromResource("/lang/lang.txt", encoding);
		} else {
			// Makes the per-language file check below look in the same folder where lang.txt was
			// found.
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
					// A language counts only if lang.txt names it and its own <code>.txt exists
					// beside it; e.g. an en-US entry without en-US.txt in that folder is dropped.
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
				// With exactly one supported language it becomes current whatever was chosen
				// before.
				if (tempIds.size() == 1) {
					langIndex = ((Integer) tempIds.firstElement()).intValue();
					return;
				} else {
					if (tempIds.contains(new Integer(langIndex))) {
						return;
					}
				}
			}
			// Reached when nothing qualified or several did but the current language is not among
			// them; e.g. supported {0, 1} with langIndex 2 falls back to English. If lang.txt is
			// absent from both folders this block is skipped, leaving the supported lists and
			// langIndex unchanged.
			langIndex = 0;
		}
	}
	
	/**
	 * To set language strings by langCode (properties file name)
	 */
	public final void loadLanguage() {
		// The table object is kept across reloads, so holders of the reference see the new texts.
		if (strings == null) {
			strings = new Hashtable();
		} else {
			strings.clear();
		}
		
		// Has to run before the overlay below, because it may change langIndex, which picks the
		// file to load.
		scanLanguages();
		
		String encoding = "UTF-8";
		
		// load DEFAULT language
		
		// button
		strings.put("BtnExit", "Exit");
		// These defaults give every key a text even when no language file loads.
		strings.put("BtnBack", "Back");
		strings.put("BtnOK", "OK");
		strings.put("BtnCancel", "Cancel");
		strings.put("BtnSelect", "Select");
		strings.put("BtnNo", "No");
		strings.put("BtnYes", "Yes");
		
		// alert
		strings.put("AlertError", "Error");
		strings.put("AlertConfirmation", "Confirmation");
		
		// message
		strings.put("MsgConfirmDelete", " Delete ?");
		strings.put("MsgConfirmSave", " Save ?");
		
		// menu
		strings.put("MenuViewer", "Live Viewer");
		strings.put("MenuSiteList", "Site List");
		strings.put("MenuInfo", "Info");
		strings.put("MenuHelp", "Help");
		
		// common
		strings.put("FileSaveSuccess", "Save Success");
		strings.put("FileSaveFail", "Save failed");
		strings.put("FileMenuSave", "Save");
		
		// Snapshot ( JPEG Viewer )
		strings.put("SnapMenuSaveAs", "SaveAs");
		strings.put("SnapSaveTo", "Save file to ");
		strings.put("SnapMenuNext", "Next");
		strings.put("SnapMenuPrevious", "Previous");
		
		// Information
		strings.put("InfoVersionBasic", " Basic");
		strings.put("InfoVersionStd", " Std");
		strings.put("InfoVersionPro", " Pro");
		strings.put("InfoVersionPremium", " Premium");
		strings.put("InfoTotalMemory", "Total Memory");
		strings.put("InfoFreeMemory", "Free Memory");
		strings.put("InfoCurrentSite", "Current Site");
		strings.put("InfoChannelSize", "Channel / Size");
		strings.put("InfoPlatform", "Platform");
		
		// Viewer
		strings.put("ViewerMenuConnect", "Connect");
		strings.put("ViewerMenuDisconnect", "Disconnect");
		strings.put("ViewerMenuChannel", "Channel");
		strings.put("ViewerMenuPTZ", "PTZ");
		strings.put("ViewerMenuSnapshot", "Snapshot");
		strings.put("ViewerMenuImage", "Image");
		strings.put("ViewerMenuFullScreen", "Full Screen");
		strings.put("ViewerMenuLanguage", "Language");
		
		strings.put("ViewerMenuTitleChannel", "Select Channel");
		strings.put("ViewerMenuTitlePTZ", "PTZ Command");
		
		strings.put("ViewerMenuPTZHome", "Home");
		strings.put("ViewerMenuPTZLeft", "Left");
		strings.put("ViewerMenuPTZRight", "Right");
		strings.put("ViewerMenuPTZUp", "Up");
		strings.put("ViewerMenuPTZDown", "Down");
		strings.put("ViewerMenuPTZZoomIn", "Zoom In");
		strings.put("ViewerMenuPTZZoomOut", "Zoom Out");

		// Viewer message
		strings.put("ViewerMsgNoSelectedSite", "No Selected Site !");
		strings.put("ViewerMsgNoInputData", "No Input Data !");
		strings.put("ViewerMsgNotJpegImage", "Not JPEG Image !");
		strings.put("ViewerMsgBoundaryNotMatch", "Boundary Mark not matched !");
		strings.put("ViewerMsgInvalidImageSize", "Invalid Image Size !");
		strings.put("ViewerMsgInvalidImageLength", "Invalid Image Length !");
		strings.put("ViewerMsgBufferOverflow", "Buffer Overflow !");
		strings.put("ViewerMsgConnectionNotFound", "Connection Not Found Error !");
		strings.put("ViewerMsgSecurityError", "Security Error !");
		strings.put("ViewerMsgIllegalArgumentError", "Illegal Argument Error !");
		strings.put("ViewerMsgIOError", "IO Error !");
		strings.put("ViewerMsgError", "Error !");

		strings.put("ViewerMsgConnecting", "Connecting: ");
		strings.put("ViewerMsgReconnecting", "Re-Connecting...");
		strings.put("ViewerMsgConnected", "Connected.");
		strings.put("ViewerMsgDisconnected", "Disconnected.");
		strings.put("ViewerMsgCurrentSite", "Current Site: ");
		strings.put("ViewerMsgNoImage", " (No Image)");

		strings.put("ViewerMsgNoSnapshot", "Snapshot Recall Error !");

		// Site List
		strings.put("SiteListMenuAdd", "Add");
		strings.put("SiteListMenuEdit", "Edit");
		strings.put("SiteListMenuDelete", "Delete");
		strings.put("SiteListMenuCopy", "Copy");
		strings.put("SiteListFldName", "Name");
		strings.put("SiteListFldHost", "Host");
		strings.put("SiteListFldPort", "Port");
		strings.put("SiteListFldUser", "User");
		strings.put("SiteListFldPassword", "Password");
		strings.put("SiteListFldImageSize", "Image Size");
		strings.put("SiteListFldChannel", "Channel");
		strings.put("SiteListFldFitToScreen", "Fit to Screen");
		strings.put("SiteListFldShortcut", "Shortcut");
		strings.put("SiteListMsgDuplicatedSite", " Duplicated Site Name !");
		strings.put("SiteListTitleAddSiteData", "Add Site Data");
		strings.put("SiteListTitleEditSiteData", "Edit Site Data");
		strings.put("SiteListTitleCopySiteData", "Copy Site Data");                
		
		// overlay the current language file
		if (!loadStrings("/res/"+langCodes[langIndex]+".txt", encoding)) {
			// Tried only when the /res file for the current code is missing or empty; if neither
			// loads, the English defaults remain.
			loadStrings("/lang/"+langCodes[langIndex]+".txt", encoding);
		}
	}
	/**
	 * Requires that loadLanguage has run; before that strings is null and this throws
	 * NullPointerException.
	 */
	public final void clearStrings() {
		strings.clear();
	}
	
}
