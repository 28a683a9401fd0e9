package tw.com.talsavan.mjpeg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import tw.com.talsavan.RecordStoreHelper;

/**
 * SiteStore class
 */
public final class SiteStore extends RecordStoreHelper {

	// store
	private RecordStore store = null;

	// store name
	private String storeName = null;

	
	
	/**
	 * webcam site name
	 */
	public String siteName = "";
	
	/**
	 * webcam site information
	 */
	public SiteInfo currentSite = null;
	public SiteInfo editSite = null;
	

	/**
	 * Site name list
	 */
	public String[] siteNames = null;
	
	/**
	 * Shortcuts for site list
	 */
	public int[] siteShortcuts = null;

	// application main class
	private Main main = null;

	
	/**
	 * SiteStore constructor
	 * @param mid Main
	 * @param name String
	 */
	public SiteStore(Main mid, String name) {
		main = mid;
		storeName = name;
		
		currentSite = new SiteInfo();
		editSite = new SiteInfo();
	}

	/**
	 * open web cam site RMS store
	 * @return boolean
	 */
	public boolean openStore() {
		if (isOpen()) {
			return true;
		}

		// open store
		store = openStore(storeName, true);
		
		return isOpen();
	}

	/**
	 * validate open
	 * @return boolean
	 */
	private boolean isOpen() {
		return store != null ? true : false;
	}

	/**
	 * close RMS store
	 */
	public void closeStore() {
		// store must be open before call close
		if (store != null) {
			closeStore(store);
			store = null;
		}
	}
	
	/**
	 * load site information from SiteStore store
	 */
	public void loadSites(){
		if (openStore() == false) {
			return;
		}
			
		int recordCount;
		if ( (recordCount = getRecordCount(store)) > 0) {
			siteNames = new String[recordCount];
			siteShortcuts = new int[recordCount];

			RecordEnumeration re = enumerateRecords(store, null, null, false);
			int firstId = -1;
			int recordId, cnt = 0;
			
			while( -1 < (recordId = nextRecordId(re)) ){

				if (firstId == -1) {
					firstId = recordId;
				}
				decodeSite(readRecord(store, recordId));
				siteShortcuts[cnt] = editSite.shortcut;
				siteNames[cnt++] = " " + editSite.name;

				
				if (editSite.name.compareTo(siteName) == 0) {
					firstId = recordId;
				}
			}
			
			re.destroy();

			// read selected first site
			decodeSite(readRecord(store, firstId));

			
			currentSite.setAll(
				editSite.name, 				// site name
				editSite.host,					// host
				editSite.port,					// port
				editSite.user,					// user
				editSite.password,				// password
				(main.iVersion != Main.VERSION_BASIC && main.iVersion != Main.VERSION_PREMIUM ? editSite.imageSize : 0),					// default image size
				editSite.channel	,				// default channel
				editSite.fitToScreen,				// default fit to screen
				editSite.shortcut					// shortcut

			);
			

	
		} else {
			// no sites exists
			// set default size
			siteShortcuts = new int[1];
			siteShortcuts[0] = -1;
			siteNames = new String[1];
			siteNames[0] = "";

			
		}
		
		closeStore();
	}
	
	/**
	 * decode site from byte array
	 * @param sb byte[]
	 */
	private void decodeSite(byte[] sb){
		if(sb == null || sb.length <= 0){
			return;
		}

		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		
		try {
			bis = new ByteArrayInputStream(sb);	
			dis = new DataInputStream(bis);
		
			editSite.name = dis.readUTF(); // siteName
			editSite.host = dis.readUTF(); // host
			editSite.port = dis.readInt(); // port Number
			editSite.user = dis.readUTF(); // user
			editSite.password = dis.readUTF(); // password
			
			editSite.imageSize = dis.readInt();
			editSite.channel = dis.readInt();
			editSite.fitToScreen = dis.readBoolean();
			
			try {
				editSite.shortcut = dis.readInt();
			} catch (Exception e) {
	            editSite.shortcut = 0;
	        }

			
			dis.close();
			bis.close();
			
			// these versions only support one image size
			if (main.iVersion == Main.VERSION_BASIC || main.iVersion == Main.VERSION_PREMIUM) {
				editSite.imageSize = 0;
			}		
			
			
			System.out.println("\n------------\nReadSite()\n------------");
			System.out.println("SiteName...:"+ editSite.name);
			System.out.println("Host.......:"+ editSite.host);
			System.out.println("Port.......:"+ editSite.port);
			System.out.println("Account....:"+ editSite.user);
			System.out.println("Password...:****");
			System.out.println("ImageSize..:"+ editSite.imageSize);
			System.out.println("Channel...:"+ editSite.channel);
			System.out.println("FitToScreen:"+ editSite.fitToScreen);
			System.out.println("Shortcut:"+ editSite.shortcut);
			System.out.println("------------");
		} catch (IOException e) { 
			e.printStackTrace();
		}				
	}
	
	/**
	 * load site from store
	 * @param recordId int
	 * @return boolean
	 */
	public boolean loadSite(int recordId){
		boolean rc = false;
		
		if (isOpen()) {
			decodeSite(readRecord(store, recordId));
			rc = true;
		}
		
		return rc;
	}
	
	/**
	 * save site information into SiteStore store
	 * @param s SiteInfo
	 * @param recordId int
	 * @return int
	 */
	public int saveSite(SiteInfo s, int recordId) {
		
		if (s == null) {
			s = editSite;
		}
		
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;		
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			
			// write site data
			dos.writeUTF(s.name); // site name
			dos.writeUTF(s.host); // host name
			dos.writeInt(s.port); // port
			dos.writeUTF(s.user); // user name
			dos.writeUTF(s.password); // password
			dos.writeInt(s.imageSize); // img scale
			dos.writeInt(s.channel); // def channel
			dos.writeBoolean(s.fitToScreen); // fit to screen
			dos.writeInt(s.shortcut); // shortcut

			dos.flush();
			dos.close();
			bos.close();
			
			byte[] buf = bos.toByteArray();
			
			if ( recordId > 0 ) {
				writeRecord(store, recordId, buf, 0, buf.length);
			}
			else {
				recordId = addRecord(store, buf, 0, buf.length);
			}
		} catch (IOException e) { 
			e.printStackTrace();
		}
		
		return recordId;	
	}
	
	
	/**
	 * find site name
	 * @param siteNameToFind String
	 * @return int
	 */
	public int findSiteByName(String siteNameToFind) {
		int recordId = -1;

		if (isOpen() == false) {
			return -1;
		}
		
		if ( getRecordCount(store) > 0) {
			int nextRecordId;
			siteNameToFind = siteNameToFind.trim();

			RecordEnumeration re = enumerateRecords(store, null, null, false);
			
			while(recordId == -1 && -1 < (nextRecordId = nextRecordId(re)) ){
				decodeSite(readRecord(store, nextRecordId));
				
				// search site name
				// X. Find site name
				// Y. Site name not defined
				System.out.println("FindSite("+ nextRecordId +") "+ siteNameToFind +":"+ editSite.name);
				if(siteNameToFind.length() == 0 || editSite.name.trim().compareTo(siteNameToFind) == 0){
					recordId = nextRecordId;
				}
			}
			
			re.destroy();
		}
		
		return recordId;
	}
	
	
	/**
	 * find Shortcut recordId
	 * @param shortcutToFind
	 * @return int
	 */
	public int findSiteByShortcut(int shortcutToFind) {
		int recordId = -1;

		if ( getRecordCount(store) > 0) {
			int nextRecordId;

			RecordEnumeration re = enumerateRecords(store, null, null, false);
			
			while(recordId == -1 && -1 < (nextRecordId = nextRecordId(re)) ){
				decodeSite(readRecord(store, nextRecordId));
				
				// search shortcut
				System.out.println("FindSite("+ nextRecordId +") "+ shortcutToFind +":"+ editSite.shortcut);
				if(editSite.shortcut == shortcutToFind) {
					recordId = nextRecordId;
				}
			}
			
			re.destroy();
		}
		
		return recordId;
	}	
	
	/**
	 * clear shortcut
	 * @param shortcutToClear int
	 * @param excludeRecordId int
	 */
	public void clearShortcut(int shortcutToClear, int excludeRecordId) {

		if ( getRecordCount(store) > 0) {
			int nextRecordId;

			RecordEnumeration re = enumerateRecords(store, null, null, false);
			
			while ( -1 < (nextRecordId = nextRecordId(re)) ){
				
				// do not clear itself
				if (excludeRecordId != nextRecordId) {
					decodeSite(readRecord(store, nextRecordId));
					
					// search shortcut
					if(editSite.shortcut == shortcutToClear) {
						
						System.out.println("set shortcut to default = "+ editSite.name);
						
						editSite.shortcut = 0;
						saveSite(editSite, nextRecordId);
					}
				}
			}
			
			re.destroy();
		}
	}	
	
	/**
	 * delete site from store
	 * @param siteNameToDelete String
	 */
	public boolean deleteSite(String siteNameToDelete) {
		boolean rc = false;
		
		int recordId;
		if (isOpen() && (recordId = findSiteByName(siteNameToDelete)) >= 0) {
				
			deleteRecord(store, recordId);
				
			rc = true;
		}
		
		return rc;
	}
	
	/**
	 * load site list from SiteStore store
	 */
	public void loadSiteLists(){
		if (isOpen() == false) {
			return;
		}
			
		int recordCount = getRecordCount(store);
		siteNames = null;
		siteShortcuts = null;
		
		if (recordCount > 0) {
			siteNames = new String[recordCount];
			siteShortcuts = new int[recordCount];
			
			RecordEnumeration re = enumerateRecords(store, null, null, false);
			
			int recordId, cnt = 0;
			while( -1 < (recordId = nextRecordId(re)) ){

				decodeSite(readRecord(store, recordId));
				siteShortcuts[cnt] = editSite.shortcut;
				siteNames[cnt++] = " " + editSite.name;
				
			}
			
			re.destroy();

		}
		
	}
	
	/**
	 * copy edit site data into current site data
	 * also must save the current site data into SiteStore store
	 */
	public void commitEditSite() {
	
		currentSite.name = editSite.name;					// site name
		currentSite.host = editSite.host;					// host
		currentSite.port = editSite.port;					// port
		currentSite.user = editSite.user;					// user
		currentSite.password = editSite.password;			// password
		currentSite.imageSize = editSite.imageSize;			// default image size
		currentSite.channel = editSite.channel;					// default channel
		currentSite.fitToScreen = editSite.fitToScreen;		// default fit to screen
		currentSite.shortcut = editSite.shortcut;			// shortcut

		// these versions only support one image size
		if (main.iVersion == Main.VERSION_BASIC || main.iVersion == Main.VERSION_PREMIUM) {
			currentSite.imageSize = 0;
		}		

		// reload settings before storing the current site name
		main.getProviderSetting().loadSettings();

		// save current 
		siteName = currentSite.name;
		main.getProviderSetting().saveSettings();		
		
	}

}
