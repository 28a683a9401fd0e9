/*
 * Wraps the MIDP record store API in static helpers that catch every Exception, print its stack
 * trace and return a sentinel instead of throwing. Callers open a store by name, pass the returned
 * handle to the add, read, write, delete, count and enumerate helpers, and finally to closeStore.
 * Failed calls return null for object results and -1 for int results, while the status-only
 * methods return 1 on success. An enumeration is walked with nextRecordId until it yields -1.
 */
package tw.com.talsavan;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreHelper
{
	// The store is always created if missing, regardless of aCreateable.
	protected static RecordStore openStore(String aName, boolean aCreateable)
	{
		// Stays null if opening throws, so callers must check it before passing the handle to the
		// other helpers.
		RecordStore ret = null;
		
		try
		{
			ret = RecordStore.openRecordStore(aName, true );
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	
	protected static int addRecord(RecordStore aRecordStore, byte[] aData, int aOffset, int aLength)
	{
		// Record IDs handed out by the store start at 1, so -1 cannot be mistaken for a real new
		// ID.
		int ret = -1;
		
		try
		{			
			ret = aRecordStore.addRecord(aData, aOffset, aLength);
		}
		catch (RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		return ret; 
	}
	
	
	protected static int deleteRecord(RecordStore aRecordStore, int aRecordId)
	{
		int ret = -1;
		
		try
		{			
			aRecordStore.deleteRecord(aRecordId);
			// Reached only if deleteRecord returned normally; any exception leaves the result at
			// -1.
			ret = 1;
		}
		catch (RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
	protected static byte[] readRecord(RecordStore aRecordStore, int aRecordId)
	{
		// A null result cannot tell a failed read from a record stored with no data, because
		// getRecord also returns null for an empty record.
		byte[] ret = null;
		
		try
		{			
			ret = aRecordStore.getRecord(aRecordId);
		}
		catch (RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
		catch (InvalidRecordIDException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		
		return ret; 
	}
	
	// Data is always written starting at offset 0 of aData.
	protected static int writeRecord(RecordStore aRecordStore, int aRecordId, byte [] aData, int aOffset, int aLength)
	{
		int ret = -1;
		
		try 
		{
			// Replaces the whole record with the given bytes, so the record's new size is aLength.
			aRecordStore.setRecord(aRecordId, aData, 0, aLength);
			ret = 1;			
		}
		catch(RecordStoreNotOpenException e)
		{
			e.printStackTrace();			
		}
		catch(InvalidRecordIDException e)
		{
			e.printStackTrace();			
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();			
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
		
		return ret;
	}
	
	
	protected static int closeStore(RecordStore aRecordStore)
	{
		int ret = -1;
		
		try
		{			
			// MIDP counts opens, so the store is only really closed after one close per successful
			// open.
			aRecordStore.closeRecordStore();
			ret = 1;
		}
		catch (RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		
		return ret;
	}
	
	
	protected static int deleteStore(String aRecordStoreName)
	{
		int ret = -1;
		
		try 
		{
			// Deletion throws, leaving -1, while the store is still open, so callers should close
			// every handle first.
			RecordStore.deleteRecordStore(aRecordStoreName);
			ret = 1;
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return ret;
	}
	
	protected static int nextRecordId(RecordEnumeration aRecordEnumeration)
	{
		int ret = -1;
		
		try
		{		
			// -1 doubles as the end marker; for an enumeration over records 3 and 5, successive
			// calls give 3, 5, then -1.
			if (aRecordEnumeration.hasNextElement() == true)
				ret = aRecordEnumeration.nextRecordId();
		}
		catch (InvalidRecordIDException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	protected static int getRecordCount(RecordStore aRecordStore)
	{
		// -1 here signals failure, while an empty open store gives 0.
		int ret = -1;
		
		try
		{
			ret = aRecordStore.getNumRecords();
		}
		catch (RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		
		return ret;
	}
	
	// Filter, comparator and keep-updated arguments are ignored; all records are enumerated unsorted.
	protected static RecordEnumeration enumerateRecords(RecordStore aRecordStore, RecordFilter aRecordFilter, RecordComparator aRecordComparator, boolean aKeepUpdated)
	{
		RecordEnumeration ret = null;
		
		try
		{
			// The enumeration is a snapshot, so records added or deleted afterwards are not seen
			// until a new one is created.
			ret = aRecordStore.enumerateRecords(null, null, false);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
}
