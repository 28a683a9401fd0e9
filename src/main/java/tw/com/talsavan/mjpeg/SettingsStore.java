/*
 * Persists string settings as name=value records in an RMS store and serves them from in-memory
 * tables. open loads every record, keeping the value and record id for each name and deleting
 * older duplicates. set then rewrites that record in place or adds a new one, and get reads only
 * the cached table. After close, set does nothing while get still returns the cached values.
 */
package tw.com.talsavan.mjpeg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import tw.com.talsavan.RecordStoreHelper;

/**
 * SettingStore
 */
public final class SettingsStore extends RecordStoreHelper {

	private RecordStore store = null;
	private String storeName = null;
	private int lastAddId = -1;
	private int lastSetId = -1;
	/**
	 * Cached value per name; get answers from here without reading the store.
	 */
	private Hashtable values = new Hashtable();
	/**
	 * Record id per name, which set uses to choose between updating a record and adding one.
	 */
	private Hashtable recordIds = new Hashtable();


	public SettingsStore(final String storeName) {
		this.storeName = storeName;
		
	}

	public final boolean open() {
		if (isOpen()) {
			return true;
		}

		store = openStore(storeName, true);
		if (isOpen()) {
			// Clears the tables and last ids before reading, so nothing from an earlier open
			// survives.
			reset();
			values.clear();
			recordIds.clear();
			
			// read record to values & record id list 
			if (isOpen()) {
				int countRecords = getRecordCount(store);
				if (countRecords > 0) {
					String tempString = null;
					
					int tempId = 0;
					int tempPosition = 0;
					String tempName = null;
					String tempValue = null;
					
					RecordEnumeration recEnum = enumerateRecords(store, null, null, false);
					if (recEnum != null) {
						while ((tempId = nextRecordId(recEnum)) > -1) {
							tempString = readRecord(tempId);
							if (tempString != null) {
								// The split is at the first '=', so names must not contain '=': a
								// record "a=b=c" reads back as name "a" with value "b=c". Records
								// without '=' are skipped but stay in the store.
								tempPosition = tempString.indexOf("=");
								if (tempPosition > -1) {
									tempName = tempString.substring(0, tempPosition);
									tempValue = tempString.substring(tempPosition + 1, tempString.length());
									// drop an earlier record with the same name
									if (recordIds.containsKey(tempName)) {
										// The record the enumeration yields later wins; the
										// earlier one is deleted from the store so later opens
										// find just one.
										deleteRecord(store, ((Integer) recordIds.get(tempName)).intValue());
									}
									values.put(tempName, tempValue);
									recordIds.put(tempName, new Integer(tempId));
									System.out.println("RecordId="+tempId+" ,read: name="+tempName+" ,Value="+tempValue);
								}
							}
						}
						recEnum.destroy();
					}
				}
			}
			return true;
		}
		return false;
	}

	private void reset() {
		lastAddId = -1;
		lastSetId = -1;
		values.clear();
		recordIds.clear();
	}

	private boolean isOpen() {
		if (store != null) {
			return true;
		}
		return false;
	}
	
	public final void close() {
		if (store != null) {
			closeStore(store);
			store = null;
		}
	}
	
	/*
	 * Each setting is kept as one UTF string record of the form name=value.
	 */

	private int addRecord(final String str) {
		int rId = -1;
		
		if (str == null) {
			return -1;
		}
		
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			// writeUTF writes a two-byte length before the encoded text, so a string that encodes
			// to more than 65535 bytes throws, is printed, and -1 is returned with nothing stored.
			dos.writeUTF(str);
			dos.flush();
			dos.close();
			
			baos.close();
			
			byte[] rec = baos.toByteArray();
			
			rId = addRecord(store, rec, 0, rec.length);
			
			dos = null;
			baos = null;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (dos != null) {
			try {
				dos.close();
			}
			catch (Exception dose) {
				dose.printStackTrace();
			}
		}

		if (baos != null) {
			try {
				baos.close();
			}
			catch (Exception baose) {
				baose.printStackTrace();
			}
		}
		
		if (rId > -1) {
			// lastAddId and lastSetId only feed the log lines in set.
			lastAddId = rId;
		}
		return rId;
	}

	private String readRecord(final int id) {
		String str = null;
		byte[] rec = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try {
			rec = readRecord(store, id);
			if (rec != null) {
				bais = new ByteArrayInputStream(rec);
				dis = new DataInputStream(bais);
				dis.reset();
				str = dis.readUTF();
				dis.close();
				
				bais.close();
				
				dis = null;
				bais = null;
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (dis != null) {
			try {
				dis.close();
			}
			catch (Exception dise) {
				dise.printStackTrace();
			}
		}

		if (bais != null) {
			try {
				bais.close();
			}
			catch (Exception baise) {
				baise.printStackTrace();
			}
		}
		
		return str;
	}
	
	private int updateRecord(final int id, final String str) {
		int rId = -1;
		
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			dos.writeUTF(str);
			dos.flush();
			dos.close();
			
			baos.close();
			
			byte[] rec = baos.toByteArray();
			
			rId = writeRecord(store, id, rec, 0, rec.length);
			// A result above -1 is taken as success, and only then is lastSetId recorded.
			if (rId > -1) {
				lastSetId = id;
			}
			
			dos = null;
			baos = null;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (dos != null) {
			try {
				dos.close();
			}
			catch (Exception dose) {
				dose.printStackTrace();
			}
		}

		if (baos != null) {
			try {
				baos.close();
			}
			catch (Exception baose) {
				baose.printStackTrace();
			}
		}
		
		return rId;
	}

	public final void set(final String name, final String value) {
		// name must be non-null; an empty name is ignored, as is any call while the store is
		// closed.
		if (name.length() < 1) {
			return;
		}
		if (!isOpen()) {
			return;
		}
		
		// A null value is stored as an empty string, so get then returns "" rather than null.
		String tempValue = (value == null ? "" : value);
		String tempString = name + "=" + tempValue;
		int tempId = 0;
		
		if (recordIds.containsKey(name)) {
			int recordId = ((Integer) recordIds.get(name)).intValue();
			// The cached value changes only if the write succeeded; after a failed update get
			// keeps returning the old value.
			if ((tempId = updateRecord(recordId, tempString)) > -1) {
				values.put(name, tempValue);
				recordIds.put(name, new Integer(recordId));
			}
			System.out.println( "LastSetId="+lastSetId);
			System.out.println("Set: name="+name+" ,value="+tempValue);
		} else {
		
		Enumeration list = recordIds.keys();
		// Prints every existing key beside the new name to standard output before the add.
		while(list.hasMoreElements()){
		System.out.println(name + "=" + list.nextElement() );
		}
		
			// A failed add leaves both tables unchanged, so the name stays unknown and the next
			// set tries to add again.
			if ((tempId = addRecord(tempString)) > -1) {
				values.put(name, tempValue);
				recordIds.put(name, new Integer(tempId));
				System.out.println("LastAddId="+lastAddId);
				System.out.println("add: name="+name+" ,value="+tempValue);
			} 
		}
	}

	public final String get(final String name) {
		// Returns null for any name neither loaded by open nor set since.
		return (String) values.get(name);
	}

}
