/*
 * Holds the user-interface strings for one language in a key-to-text table and decides which
 * language that is. The constructor picks a starting language code from the MIDlet-Description
 * property. loadLanguage then finds which languages are installed, fills the table with built-in
 * English and overlays the entries from the chosen language's resource file. The code in iLanguage
 * is shared by every step and also serves as an index into SUPPORT_LANGUAGE_SHORT_NAME, because
 * each code equals its position there.
 */
package tw.com.talsavan;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CultureInfo{
	// 支援的語言
	public static final int LANG_EN_US = 0;
	public static final int LANG_ZH_TW = 1;
	public static final int LANG_ZH_CN = 2;
	public static final int LANG_BR_PT = 3;
    /**
     * Codes equal their array positions (0 to 3), so a code can index SUPPORT_LANGUAGE_SHORT_NAME
     * directly.
     */
    public static final int[] SUPPORT_LANGUAGE = {LANG_EN_US, LANG_ZH_TW, LANG_ZH_CN, LANG_BR_PT};
    public static final String[] SUPPORT_LANGUAGE_SHORT_NAME = {"en-US", "zh-TW", "zh-CN", "br-PT"};
    
    /**
     * Null until loadLanguage or loadDefaultLanguage runs. setLanguage(String, String) and Destroy
     * call methods on it, so one of those loads must come first.
     */
    public Hashtable htLanguage = null;
    
    // 所安裝的語言資料
    public int iLanguage = 0;

    // 所安裝的語言列表
    public int[] iaLanguageNum = new int[1];
    public String[] saLanguageName = {"English"};
    
    private Main main = null;
    
	public CultureInfo(Main _main){
		this.main = _main;
		String strDescription = main.getAppProperty("MIDlet-Description");
		if (strDescription!=null){
			for (int i=0; i<SUPPORT_LANGUAGE.length; i++){
				// The comparison ignores case, so a description of "ZH-TW" selects code 1; a
				// missing or unmatched description leaves code 0.
				if ( SUPPORT_LANGUAGE_SHORT_NAME[i].toUpperCase().equals( strDescription.toUpperCase()) ){
					iLanguage = SUPPORT_LANGUAGE[i];
					break;
				}
			} // end of for
		}
	} // end of constructor method

	// 取得目前語系字串符號
	public String getShortName(){
		// Every assignment in this class stores a value from 0 to 3, so it indexes this array
		// directly.
		return SUPPORT_LANGUAGE_SHORT_NAME[iLanguage];
	}
	
	// 取得所安裝的語言列表
	public int[] getListNum(){
		return iaLanguageNum;
	}

	public String[] getListName(){
		return saLanguageName;
	}
	
	// 設定語言
	public void setLanguage(int iLang){
		// An unsupported iLang changes nothing and loads nothing. Because codes equal positions,
		// storing i stores the code itself, and loadLanguage may still replace it if that language
		// is not installed.
		for (int i=0; i<SUPPORT_LANGUAGE.length; i++){
			if ( iLang == SUPPORT_LANGUAGE[i] ){
				this.iLanguage = i;
				loadLanguage();
			}
		}
	} // end of setLanguage(...)

	// 取得目前使用的語言
	public int getLanguage(){
		return iLanguage;
	}

	// 產生內建英語
	public void loadDefaultLanguage(){
		// Clearing first drops any strings from an earlier language before the English set is
		// written.
		if (htLanguage==null){
			htLanguage = new Hashtable();
		}else{
			htLanguage.clear();
		}

		htLanguage.put("BtnExit", "Exit");
		htLanguage.put("BtnBack", "Back");
		htLanguage.put("BtnOK", "OK");
		htLanguage.put("BtnCancel", "Cancel");
		htLanguage.put("BtnSelect", "Select");
		htLanguage.put("BtnNo", "No");
		htLanguage.put("BtnYes", "Yes");

		htLanguage.put("AlertError", "Error");
		htLanguage.put("AlertConfirmation", "Confirmation");
		htLanguage.put("MsgConfirmDelete" , " Delete ?");
		htLanguage.put("MsgConfirmSave", " Save ?");
				
		htLanguage.put("MenuViewer", "Live Viewer");
		htLanguage.put("MenuSiteList", "Site List");
		htLanguage.put("MenuInfo", "Info");
		htLanguage.put("MenuHelp", "Help");
		
		htLanguage.put("FileSaveSuccess", "Save Success");
		htLanguage.put("FileSaveFail", "Save failed");

		htLanguage.put("FileMenuSave", "Save");
		
		htLanguage.put("SnapMenuSaveAs", "SaveAs");
		htLanguage.put("SnapSaveTo", "Save file to ");
		htLanguage.put("SnapMenuNext", "Next");
		htLanguage.put("SnapMenuPrevious", "Previous");
		
		htLanguage.put("InfoVersionBasic", " Basic");
		htLanguage.put("InfoVersionStd", " Std");
		htLanguage.put("InfoVersionPro", " Pro");
		htLanguage.put("InfoVersionPremium", " Premium");
		htLanguage.put("InfoTotalMemory", "Total Memory");
		htLanguage.put("InfoFreeMemory", "Free Memory");
		htLanguage.put("InfoCurrentSite", "Current Site");
		htLanguage.put("InfoChannelSize", "Channel / Size");
		htLanguage.put("InfoPlatform", "Platform");

		htLanguage.put("ViewerMenuVideoConnect", "Connect");
		htLanguage.put("ViewerMenuVideoDisconnect", "Disconnect");
		htLanguage.put("ViewerMenuAudioConnect", "Audio");
		htLanguage.put("ViewerMenuAudioDisconnect", "Mute");
		htLanguage.put("ViewerMenuChannel", "Channel");
		htLanguage.put("ViewerMenuPTZ", "PTZ");
		htLanguage.put("ViewerMenuSnapshot", "Snapshot");
		htLanguage.put("ViewerMenuImage", "Image");
		htLanguage.put("ViewerMenuFullScreen", "Full Screen");
		htLanguage.put("ViewerMenuLanguage", "Language");
		htLanguage.put("ViewerMenuGPIO", "GPIO");
		htLanguage.put("ViewerMenuTitleGPIO", "Select GPIO");
		htLanguage.put("ViewerMenuTitleChannel", "Select Channel");	
		htLanguage.put("ViewerMenuDVR", "DVR Connect");
		htLanguage.put("ViewerMenuReplacementDVRPage", "Change DVR Page");
		
		htLanguage.put("ViewerMenuTitlePTZ", "PTZ Command");
		htLanguage.put("ViewerMenuPTZHome", "Home");
		htLanguage.put("ViewerMenuPTZLeft", "Left");
		htLanguage.put("ViewerMenuPTZRight", "Right");
		htLanguage.put("ViewerMenuPTZUp", "Up");
		htLanguage.put("ViewerMenuPTZDown", "Down");
		htLanguage.put("ViewerMenuPTZZoomIn", "Zoom In");
		htLanguage.put("ViewerMenuPTZZoomOut", "Zoom Out");
		htLanguage.put("ViewerMenuTitleDVR", "DVR Command");
		
		htLanguage.put("ViewerMsgNoSelectedSite", "No Selected Site !");
		htLanguage.put("ViewerMsgNoInputData", "No Input Data !");
		htLanguage.put("ViewerMsgInvalidData", "Invalid Data !");
		htLanguage.put("ViewerMsgNotJpegImage", "Not JPEG Image !");
		htLanguage.put("ViewerMsgBoundaryNotMatch", "Boundary Mark not matched !");
		htLanguage.put("ViewerMsgUnsupportImageFormat", "Unsupport Image Format !");
		htLanguage.put("ViewerMsgInvalidImageSize", "Invalid Image Size !");
		htLanguage.put("ViewerMsgInvalidImageLength", "Invalid Image Length !");
		htLanguage.put("ViewerMsgUnsupportAudioFormat", "Unsupport Audio Format !");
		htLanguage.put("ViewerMsgInvalidAudioSize", "Invalid Audio Size !");
		htLanguage.put("ViewerMsgInvalidAudioLength", "Invalid Audio Length !");
		htLanguage.put("ViewerMsgBufferOverflow", "Buffer Overflow !");
		htLanguage.put("ViewerMsgConnectionNotFound", "Connection Not Found Error !");
		htLanguage.put("ViewerMsgSecurityError", "Security Error !");
		htLanguage.put("ViewerMsgIllegalArgumentError", "Illegal Argument Error !");
		htLanguage.put("ViewerMsgIOError", "IO Error !");
		htLanguage.put("ViewerMsgError", "Error !");
		htLanguage.put("ViewerMsgConnecting", "Connecting: ");
		htLanguage.put("ViewerMsgReconnecting", "Re-Connecting...");
		htLanguage.put("ViewerMsgConnected", "Connected.");
		htLanguage.put("ViewerMsgDisconnected", "Disconnected.");
		htLanguage.put("ViewerMsgCurrentSite", "Current Site: ");
		htLanguage.put("ViewerMsgNoImage", " (No Image)");
		htLanguage.put("ViewerMsgNoSnapshot", "Snapshot Recall Error !");
		htLanguage.put("SiteListMenuAdd", "Add");
		htLanguage.put("SiteListMenuEdit", "Edit");
		htLanguage.put("SiteListMenuDelete", "Delete");
		htLanguage.put("SiteListMenuCopy", "Copy");
		
		htLanguage.put("SiteListFldName", "Name");
		htLanguage.put("SiteListFldHost", "Host");
		htLanguage.put("SiteListFldPort", "Port");
		htLanguage.put("SiteListFldUser", "User");
		htLanguage.put("SiteListFldPassword", "Password");
		htLanguage.put("SiteListFldImageSize", "Image Size");
		htLanguage.put("SiteListFldChannel", "Channel");
		htLanguage.put("SiteListFldFitToScreen", "Fit to Screen");
		htLanguage.put("SiteListFldShortcut", "Shortcut");
		
		htLanguage.put("SiteListMsgDuplicatedSite", " Duplicated Site Name !");
		
		htLanguage.put("SiteListTitleAddSiteData", "Add Site Data");
		htLanguage.put("SiteListTitleEditSiteData", "Edit Site Data");
		htLanguage.put("SiteListTitleCopySiteData", "Copy Site Data");
	} // end of loadDefaultLanguage(...)

	public boolean fileExist(String sPath){
		// Existence is tested by opening the resource from the class path and closing it at once;
		// a failure while closing is only printed, and the result is still true.
		InputStream inStream = this.getClass().getResourceAsStream(sPath);
		if (inStream!=null){
			try{
				inStream.close();
				inStream = null;
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}
			return true;
		}else{
			return false;
		}
	} // end of fileExist(...)
	
	// 設定新的語言資料
	public boolean setLanguage(String sPath, String sEncoding){
		// Each key from the file is put over the existing table, so translated keys replace the
		// English defaults and keys the file lacks keep their English text. It returns false when
		// the loaded properties are empty, and loadLanguage uses that to try the other directory.
		boolean bResult = false;
		ResourceProperties prop = new ResourceProperties();
		prop.clear();
		prop.loadFromResource(sPath, sEncoding);
		if (!prop.isEmpty()){ // 讀取語言檔
			Enumeration e = prop.keys();
			while( e.hasMoreElements() ){
				String key = (String)e.nextElement();
				String value = prop.getProperty(key);
				htLanguage.put(key, value);
			}
			bResult = true;
		}
		prop = null;
		return bResult;
	} // end of setLanguage(...)
	
	private void loadLanguageInfo(){
		String sEncoding = "UTF-8";
		boolean isCustomized = false;
		ResourceProperties propLang = new ResourceProperties();
		// The index in /res takes priority, and /lang is tried only when /res yields nothing.
		// isCustomized records which directory was used, so the per-language files are looked for
		// in that same directory.
		propLang.loadFromResource("/res/lang.txt", sEncoding); // 從指定目錄讀取語言檔
		if( propLang.isEmpty() ){
			propLang.loadFromResource("/lang/lang.txt", sEncoding); // 從預設目錄讀取語言檔
		}else{
			isCustomized = true;
		}
		
		if (!propLang.isEmpty()){
			Vector vNum = new Vector(); 
			Vector vName = new Vector();
			for (int i = 0; i < SUPPORT_LANGUAGE.length; i++) {
				int iSupportLanguage = SUPPORT_LANGUAGE[i];
				if( iLanguage < SUPPORT_LANGUAGE_SHORT_NAME.length ){
					String value = propLang.getProperty(SUPPORT_LANGUAGE_SHORT_NAME[iSupportLanguage]);
					boolean isFileExist = false;
					if (isCustomized){
						isFileExist = fileExist("/res/" + SUPPORT_LANGUAGE_SHORT_NAME[iSupportLanguage] + ".txt");
					}else{
						isFileExist = fileExist("/lang/" + SUPPORT_LANGUAGE_SHORT_NAME[iSupportLanguage] + ".txt");
					}
					// A language is listed only when the index names it and its own file exists.
					// Example: the /res index names en-US and zh-TW but only /res/zh-TW.txt
					// exists, so the list holds just code 1, with its name taken from the index.
					if( value!=null && isFileExist ){
						System.out.println("Support Language" + iSupportLanguage + "-" + value);
						vNum.addElement(new Integer(iSupportLanguage));
						vName.addElement(value);
					}
				}
			}
			int len = vNum.size();
			if( len > 0){
				iaLanguageNum = new int[len];
				saLanguageName = new String[len];
				for(int i=0; i<len; i++){
					iaLanguageNum[i] = ((Integer)vNum.elementAt(i)).intValue();
					saLanguageName[i] = (String)vName.elementAt(i);
				}
				// With one installed language, that language becomes current whatever was chosen
				// before. With several, the current code is kept if it is listed, otherwise
				// English (0) is used. In the example, the single entry sets iLanguage to 1.
				if( vNum.size() == 1 ){
					iLanguage = ((Integer) vNum.firstElement()).intValue();
				}else{
					if (!vNum.contains( new Integer(iLanguage) )){
						// 若目前語系不存在, 則改為英語版
						iLanguage = LANG_EN_US;
					}
				}
			}else{
				// No indexed language has a file, so English is chosen while the list arrays keep
				// their previous contents.
				iLanguage = LANG_EN_US;
			}
		}
	} // end of loadLanguageInfo(...)
	
	// 依指定語系自檔案中讀入多國語言化的指定字串
	public void loadLanguage(){
		if (htLanguage==null){
			htLanguage = new Hashtable();
		}else{
			htLanguage.clear();
		}

		// This must run before the file path is built, because it can change iLanguage, which
		// picks the file name below.
		loadLanguageInfo(); // 讀取語言資訊

		// 產生內建英語
		String sEncoding = "UTF-8";
		// English is written first so every key has a value even when the chosen file is missing
		// or partial; the /res file is tried before /lang.
		loadDefaultLanguage();
		if ( !setLanguage("/res/" + SUPPORT_LANGUAGE_SHORT_NAME[iLanguage] + ".txt", sEncoding) ){
			setLanguage("/lang/" + SUPPORT_LANGUAGE_SHORT_NAME[iLanguage] + ".txt", sEncoding);
		}
	} // end of loadLanguage(...)
	
	public void Destroy(){
		// Throws if no table was ever created, so this expects an earlier load.
		htLanguage.clear();
	}
} // end of CultureInfo class
