/*
 * Stores two application settings, a language code read as an int and a site name read as a UTF
 * string, in a single record of a MIDP record store. ReadSetting writes the current values if the
 * store has no record yet; otherwise it loads the first enumerated record into the culture and
 * site objects reached through main. WriteSetting writes the same two fields in the same order.
 * Each method opens the store on entry and closes it on exit, so the store stays closed between
 * calls. iSettingID keeps the record id so that later writes overwrite that record instead of
 * adding another.
 */
package tw.com.talsavan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SettingRecordProvider extends RecordStoreHelper{

	
	protected RecordStore rs =null;
	protected String sRecordStoreName =null;
	Main main =null;
	/**
	 * Id of the settings record; -1 until a record is read or added.
	 */
	private int iSettingID =-1;
	
	public SettingRecordProvider(Main _main ,String recordStoreName) {
			main =_main;
			sRecordStoreName =recordStoreName;		 
	}

	public boolean open (){
			if(isAvailable()) return true;
			rs= openStore(sRecordStoreName,true);		
			return this.isAvailable();
	}

	public boolean isAvailable (){
		if(rs!=null) return true;		
		return false;		
	}
	 
	public void close (){
		 if(rs!=null) {
		 	closeStore(rs);
		 	rs=null;
		 }
	 }
    
    public void ReadSetting(){    	    	
    	if(!open()) return;
    	if(getRecordCount(rs)<1) {
    		// An empty store is seeded from the current in-memory values; WriteSetting opens and
    		// closes the store itself, and the close below then finds it already closed.
    		WriteSetting();
		}else{
	    	RecordEnumeration re =enumerateRecords(rs,null,null,false);					
	    	// Takes the first id the enumeration yields; the order is unspecified, so the store is
	    	// expected to hold just one record.
	    	iSettingID =nextRecordId(re);
			ByteArrayInputStream isBA =null;
			DataInputStream isData =null;
			try{				
				isBA =new ByteArrayInputStream(readRecord(rs,iSettingID));
				isData =new DataInputStream(isBA);
				
				// Read order must match WriteSetting: the int language first, then the UTF site
				// name.
				main.getCultureInfo().setLanguage(isData.readInt());
				main.getProviderSite().setSiteName(isData.readUTF());
				
 				isData.close();
 				isBA.close();	    	
 				
				System.out.println("\n------------\nReadSetting("+iSettingID+")\n------------");					
				System.out.println("Language...:"+main.getCultureInfo().getLanguage());
				System.out.println("SiteName...:"+main.getProviderSite().getSiteName());
				System.out.println("------------");				
 				
			} catch (IOException e){e.printStackTrace();}	
			isData=null;
	 		isBA=null;	 		
			re.destroy();
			re=null;
		}    	
    	close(); 		 
    }
   
    public void WriteSetting(){    	
    	if(!open()) return;    	
		ByteArrayOutputStream osBA =null;
		DataOutputStream osData =null;	
		try{
			osBA =new ByteArrayOutputStream();
			osData =new DataOutputStream(osBA);				
	 		
			osData.writeInt(main.getCultureInfo().getLanguage());
			osData.writeUTF(main.getProviderSite().getSiteName());
			
	 		osData.flush();
			osData.close();
			osBA.close();
			byte[] ba=osBA.toByteArray();
				
			// MIDP record ids start at 1, so any id above 0 is overwritten and anything else adds
			// a new record.
			if(iSettingID >0)	
				iSettingID=writeRecord(rs,iSettingID,ba,0,ba.length);				
			else
				iSettingID=addRecord(rs,ba,0,ba.length);
			
			System.out.println("\n------------\nWriteSetting("+iSettingID+")\n------------");					
			System.out.println("Language...:"+main.getCultureInfo().getLanguage());
			System.out.println("SiteName...:"+main.getProviderSite().getSiteName());
			System.out.println("------------");		

			} catch (IOException e){e.printStackTrace();}	
			osData=null;
			osBA=null;
  		// Runs even after an IOException, so the store is not left open.
  		close(); 		 
    }
    
    public void Destroy() {
	 		this.close();
	}
}
