/*
 * Keeps the selected language and the current site name in one record of a named record store, and
 * makes every store call through the helper base class. loadSettings opens the store and, when it
 * holds no record, writes the current values as defaults. Otherwise it reads the first enumerated
 * record back into Main's culture info and site store. saveSettings serializes the same two fields
 * and either overwrites the remembered record or adds a new one. Each method opens and closes the
 * store itself, so callers need not open it first.
 */
package tw.com.talsavan.mjpeg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import tw.com.talsavan.RecordStoreHelper;

public final class LanguageSettingStore extends RecordStoreHelper {

	private RecordStore store = null;
	private String storeName = null;

	// app main class
	private Main main = null;

	/**
	 * Id of the settings record. It stays -1 until a load finds a record or a save adds one, and
	 * it decides whether saveSettings updates a record or adds one.
	 */
	private int recordId = -1;

	public LanguageSettingStore(Main mid, String name) {
		main = mid;
		storeName = name;
	}

	private boolean openStore() {
		if (isOpen()) {
			return true;
		}

		// open store
		store = openStore(storeName, true);
		return isOpen();
	}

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
	 * load program settings from LanguageSettingStore store
	 */
	public void loadSettings(){
		if (openStore() == false) {
			return;
		}

						
		// store is empty? save default settings
		if (getRecordCount(store) < 1) {		
			// saveSettings reuses the already open store and then closes it, so the closeStore
			// call at the end of this method finds the store null and does nothing.
			saveSettings();
			
		} else {
			// read settings
			RecordEnumeration re = enumerateRecords(store, null, null,false);
			
			recordId = nextRecordId(re);
			ByteArrayInputStream bis = null;
			DataInputStream dis = null;
			
			try {
				bis = new ByteArrayInputStream(readRecord(store, recordId));	
				dis = new DataInputStream(bis);
				
				// The fields are read as an int and then a UTF string, which is the same order
				// saveSettings writes them.
				main.getCultureInfo().setLanguageId(dis.readInt());
				main.getProviderSite().siteName = dis.readUTF();
		
				
				dis.close();
				bis.close();
				
				
				System.out.println("\n------------\nReadSetting("+recordId+")\n------------");
				System.out.println("Language...:"+ main.getCultureInfo().getLanguageIndex());
				System.out.println("SiteName...:"+ main.getProviderSite().siteName);
				System.out.println("------------");
			} catch (IOException e) { 
				e.printStackTrace();
			}				
			
			re.destroy();
					
		}
		
		closeStore();
	}
	
	/**
	 * save program settings to LanguageSettingStore store
	 */
	public void saveSettings() {
		if (openStore() == false) {
			return;
		}
		
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;		
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			
			dos.writeInt(main.getCultureInfo().getLanguageIndex());
			dos.writeUTF(main.getProviderSite().siteName);
			
			dos.flush();
			dos.close();
			bos.close();
			
			byte[] buf = bos.toByteArray();
			

			// Record ids start at 1, so any id above zero names an existing record to overwrite.
			if (recordId > 0) {
				recordId = writeRecord(store, recordId, buf, 0, buf.length);
			} else {
				recordId = addRecord(store, buf, 0, buf.length);
			}
			
			System.out.println("\n------------\nWriteSetting("+recordId+")\n------------");
			System.out.println("Language...:"+ main.getCultureInfo().getLanguageIndex());
			System.out.println("SiteName...:"+ main.getProviderSite().siteName);
			System.out.println("------------");	
		

		} catch (IOException e) { 
			e.printStackTrace();
		}
		
		closeStore();
	}
	

}
