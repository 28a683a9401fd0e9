/*
 * Wraps one record store, opened by name, and caches its record IDs in vList so callers can reach
 * records by a zero-based index. open creates the store if needed and then runs Binding to fill
 * the cache. getRawData and getImage turn an index into a record ID and read that record. write
 * appends a new record but leaves vList as it is, so the new record has no index until Binding
 * runs again.
 */
package tw.com.talsavan;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ImageRecordProvider extends RecordStoreHelper
{
  protected RecordStore rs = null;
  protected String sRecordStoreName = null;
  protected Vector vList = new Vector();
  protected int iIndex = -1;
  /**
   * Holds the ID of the last successful write since open; close resets it to -1.
   */
  protected int iLastAddRecordId = -1; 

  public ImageRecordProvider(String recordStoreName)
  {
    sRecordStoreName = recordStoreName;
  }

  /**
   * Calling open again on an open store returns true without rebinding, so the cache is not
   * refreshed.
   */
  public boolean open()
  {
    if (isAvailable())
      return true;
    rs = openStore(sRecordStoreName, true);
    if (isAvailable())
    {
      Binding();
      return true;
    }
    else
      return false;
  }

  public boolean isAvailable()
  {
    if (rs != null)
      return true;
    else
      return false;
  }

  public void close()
  {
    if (rs != null)
    {
      closeStore(rs);
      rs = null;
      iLastAddRecordId = -1;
    }
  }

  /**
   * The store is closed first, so this object no longer holds it open when it is deleted.
   */
  public void drop()
  {
    close();
    deleteStore(sRecordStoreName);
  }

  private void ClearBuffer()
  {
    vList.removeAllElements();
  }

  public int getNumRecords()
  {
    return vList.size();
  }

  /**
   * The enumeration has no filter, no comparator and no live updates, so vList is a snapshot of
   * the store in the enumeration's order. An empty or missing store leaves vList empty.
   */
  public void Binding()
  {
    if (!isAvailable())
      return;

    // Binding all records.
    ClearBuffer();
    int iNums = getRecordCount(rs);
    if (iNums < 1)
      return;

    RecordEnumeration re = enumerateRecords(rs, null, null, false);
    if (re == null)
      return;

    int iRecordId = -1;
    // The loop ends on the first negative ID.
    while ( (iRecordId = nextRecordId(re))>-1)
    {
      vList.addElement(new Integer(iRecordId));
    }
    re.destroy();
    re = null;
  }

  public byte[] getRawData(int index)
  {
    if (!isAvailable())
      return null;

    int iRecordId = -1;

    if (index > -1 && index < vList.size())
    {
      iRecordId = ( (Integer) vList.elementAt(index)).intValue();
    }

    // An index outside vList leaves the ID at -1. Record store IDs start at 1, so any ID below 1
    // yields null.
    if (iRecordId < 1)
      return null;

    return readRecord(rs, iRecordId);
  }

  public Image getImage(int index)
  {
    // Check image exist.
    byte[] data = getRawData(index);
    if (data == null)
      return null;


    // Show photo.
    Image imgTemp = null;
    try
    {
      // If the bytes are not a decodable image, the exception is printed and null is returned.
      imgTemp = Image.createImage(data, 0, data.length);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return imgTemp;
  }

  public void write(byte[] data, int offset, int numBytes)
  {
    int iRecordId = addRecord(rs, data, offset, numBytes);
    if (iRecordId > -1)
      iLastAddRecordId = iRecordId;
  }

  /**
   * This reports only records added through write since the last open, not records that were
   * already in the store.
   */
  public boolean hasRecords()
  {
    if (iLastAddRecordId > -1)
      return true;
    else
      return false;
  }
}
