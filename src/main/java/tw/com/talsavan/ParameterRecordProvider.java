/*
 * Keeps a set of name/value parameters in a MIDP record store, one record per entry, each holding
 * the UTF-encoded string "name=value". open goes to the store through the helper and calls
 * Binding, which reads every record into two in-memory tables: name to value, and name to record
 * id. add writes a new record for an unknown name or overwrites that name's record in place, and
 * updates the tables only when the store call returns an id above -1. get, keys and Size read only
 * the in-memory table, so they show the store's contents only after open has bound it.
 */
package tw.com.talsavan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ParameterRecordProvider extends RecordStoreHelper {

	 /**
	  * Null means closed; isAvailable tests nothing else.
	  */
	 protected RecordStore rs =null;
	 protected String sRecordStoreName =null;
	 
	 /**
	  * Ids of the last record added, overwritten and read; -1 means none since the last
	  * ClearBuffer.
	  */
	 protected int iLastAddRecordId =-1;
	 protected int iLastSetRecordId =-1;
	 protected int iLastGetRecordId =-1;
	 
	 /**
	  * Name to value, as loaded by Binding or last written by add.
	  */
	 private Hashtable htContext=new Hashtable();
	 /**
	  * Name to record id (as Integer); add uses it to choose between overwriting and adding.
	  */
	 private Hashtable htRecordIDMapName=new Hashtable();
	 
	 public ParameterRecordProvider(String recordStoreName) {
			sRecordStoreName =recordStoreName;		 
	}
	 
	 public boolean open (){
		// An already open store returns at once without rebinding, so the tables keep their
		// current contents.
		if(isAvailable()) return true;
		rs= openStore(sRecordStoreName,true);		
		if(this.isAvailable()){
			// ClearBuffer resets the last-record ids; Binding clears the tables again itself.
			ClearBuffer();						
			this.Binding();
			return true;
		}else{
			 return false;
		}
	 }

	public void ClearBuffer() {
		iLastAddRecordId =-1;
		iLastSetRecordId =-1;
		iLastGetRecordId =-1;
		htContext.clear();
		htRecordIDMapName.clear();
	}
	 
	 public boolean isAvailable (){
		if(rs!=null ) return true;
		return false;
	 }
	 
	 public void close (){
		if(rs!=null) {
			closeStore(rs);
			rs=null;
		}
	}
	 
	 /**
	  * Returns -1 for a null string or when the write fails, otherwise the id from addRecord;
	  * writeUTF adds a two-byte length prefix, so "a=1" becomes 5 bytes.
	  */
	 protected int writeString(String s){
			int iResult =-1;
			if(s==null) return iResult;
			ByteArrayOutputStream osBA =null;
			DataOutputStream osData =null;
			try{
				osBA =new ByteArrayOutputStream();
				osData =new DataOutputStream(osBA);				
				osData.writeUTF(s);
				osData.flush();
				osData.close();
				osBA.close();
				byte[] ba =osBA.toByteArray();
				iResult =addRecord (rs,ba,0,ba.length);
				// Nulling the locals on success lets the cleanup below skip them; after an
				// exception they are still set and get closed there.
				osData=null;
				osBA=null;
			}catch (IOException ex){ex.printStackTrace();}
			catch(Exception e){ e.printStackTrace();}
			if(osData!=null) {try {osData.close();} catch(Exception e){e.printStackTrace();}osData=null;}
			if(osBA!=null) {try {osBA.close();} catch(Exception e){e.printStackTrace();}osBA=null;}
			if(iResult>-1) iLastAddRecordId=iResult;
			return iResult;
		}
		
	 protected String readString(int iRecordId){
			String sValue=null;			
			ByteArrayInputStream isBA =null;
			DataInputStream isData =null;			
			try{
				byte[] ba =readRecord(rs,iRecordId);
				if(ba!=null) { 
					isBA=new ByteArrayInputStream(ba);
					isData =new DataInputStream(isBA);
					isData.reset();
	 				// Reads the two-byte length prefix written by writeString or setString, then
	 				// the text.
	 				sValue =isData.readUTF();
	 				isData.close();
	 				isBA.close();
	 				isData =null;
	 				isBA=null;
	 				// Updated only after a successful decode.
	 				iLastGetRecordId =iRecordId;
				}
			}			
			catch (IOException ex){ex.printStackTrace();}
			catch(Exception e){ e.printStackTrace();}
			if(isData!=null) {try {isData.close();} catch(Exception e){e.printStackTrace();}isData=null;}
			if(isBA!=null) {try {isBA.close();} catch(Exception e){e.printStackTrace();}isBA=null;}
			return sValue;
	 }
		
	 /**
	  * No null check here: a null string makes writeUTF throw, and the generic catch turns that
	  * into a -1 result.
	  */
	 protected int setString(int iRecordId ,String s){
			int iResult =-1;
			ByteArrayOutputStream osBA =null;
			DataOutputStream osData =null;
			try{
				osBA =new ByteArrayOutputStream();
				osData =new DataOutputStream(osBA);				
				osData.writeUTF(s);
				osData.flush();
				osData.close();
				osBA.close();
				byte[] ba=osBA.toByteArray();
				iResult =writeRecord(rs,iRecordId,ba,0,ba.length);
				// Records the id passed in, not the value writeRecord returned.
				if(iResult>-1) iLastSetRecordId =iRecordId;				
				osData=null;
				osBA=null;
			}catch (IOException ex){ex.printStackTrace();}
			catch(Exception e){ e.printStackTrace();}
			if(osData!=null) {try {osData.close();} catch(Exception e){e.printStackTrace();}osData=null;}
			if(osBA!=null) {try {osBA.close();} catch(Exception e){e.printStackTrace();}osBA=null;}
			return iResult;
	  }
		
	 
	 
	 public void add(String sName,String sValue){
		// A null or empty name, or a closed store, is ignored without any message.
		if(sName ==null ||sName.length()<1) return;
		
		if(!isAvailable()) return;
		
		 // A null value is stored as the empty string, so name "k" becomes the record "k=".
		 sValue = sValue ==null ?"" :sValue;		
		 // Binding splits at the first '=', so a name holding '=' reads back changed: name "a=b"
		 // with value "c" is stored as "a=b=c" and reads back as name "a", value "b=c".
		 String sContext =sName+"="+sValue; 	
				 			 
		 if(!htRecordIDMapName.containsKey(sName)){
			 // This loop only prints the names already known.
			 Enumeration e = htRecordIDMapName.keys();
			 while (e.hasMoreElements())  System.out.println(sName+"="+e.nextElement());					 		 

			 int iResult =writeString(sContext); 			 
			 if(iResult >-1){
				 htContext.put(sName, sValue);
				 htRecordIDMapName.put(sName, new Integer(iResult));
				 System.out.println("LastAddId="+iLastAddRecordId);
				 System.out.println("add: name="+sName+" ,value="+sValue);	 
			}			
		 }else{	
			// Reuses the name's record id so the store keeps one record per name.
			int iRecordID =((Integer)htRecordIDMapName.get(sName)).intValue();
			int iResult =setString(iRecordID, sContext);
			 if(iResult >-1){
				 htContext.put(sName, sValue);
				 htRecordIDMapName.put(sName,new Integer(iRecordID));			 
			 }
			 // Printed even when setString failed; the id shown is the last one overwritten
			 // successfully.
			 System.out.println("LastSetId="+iLastSetRecordId);
		 	 System.out.println("Set: name="+sName+" ,value="+sValue);
		}
	}
	 
	public String get(String key){
		// Returns null for an unknown name; the store itself is not read.
		return (String )htContext.get(key);
	}
	
	public Enumeration keys(){
		return htContext.keys();
	}
	
	public int Size(){
		return htContext.size();
	}
	
	protected void delete (int iRecordId ) {
		deleteRecord (rs,iRecordId) ;
	}
	
	public void drop (){
	    	// MIDP refuses to delete an open record store, so the store is closed first; the
	    	// in-memory tables are left as they were.
	    	close();			
			deleteStore(sRecordStoreName);
	}
	
	protected void deleteAll (){
		// When open, the store is deleted and reopened, and the reopen rebinds the tables from the
		// empty store; when closed, it is only deleted.
		if(isAvailable()) {drop();open();}
			else drop();
	}
	
	public void  Binding(){	
		// Cleared first, so any early return leaves the tables empty.
		htContext.clear();
		htRecordIDMapName.clear();
		
		if(!isAvailable()) return;
		int iNums =this.getRecordCount(rs);		
		if(iNums <1) return;
		
		// No filter, no comparator and no live updates, so the records come back in an order MIDP
		// leaves unspecified.
		RecordEnumeration re =enumerateRecords(rs,null,null,false);
		if(re==null) return;
				
		int iRecordId =-1;
		while ((iRecordId =nextRecordId(re))>-1 ) {	
	 		String sTemp =this.readString(iRecordId);
	 		if(sTemp!=null) {
	 			// Only the first '=' splits, so a value may contain '='; a record with no '=' is
	 			// skipped and left in the store.
	 			int iSplit = sTemp.indexOf("=");	 			
	 			if(iSplit>-1){
	 				String sName =sTemp.substring(0,iSplit);
	 				String sValue =sTemp.substring(iSplit+1, sTemp.length());
	 				
	 				// a name stored twice: drop the record read earlier
	 				if(htRecordIDMapName.containsKey(sName)){
	 					// Whichever duplicate comes later in the enumeration is kept.
	 					int id =((Integer)htRecordIDMapName.get(sName)).intValue();
	 					this.delete(id);
	 				}
	 				
					htContext.put(sName,sValue);			
					htRecordIDMapName.put(sName ,new Integer(iRecordId));
				    System.out.println("RecordId="+iRecordId+" ,read: name="+sName+" ,Value="+sValue);
	 			}
	 		}
	 	}
		// Releases the enumeration's resources once every id has been read.
		re.destroy();
		re =null;	
	}

	public void destroy() {
	 		// Only closes the store; the in-memory tables keep their values.
	 		this.close();
	}
	
 }
