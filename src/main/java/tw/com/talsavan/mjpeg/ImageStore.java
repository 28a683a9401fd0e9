/*
 * Keeps image snapshots as raw byte records in an RMS record store through the RecordStoreHelper
 * calls, and reads them back by list position as bytes or as decoded Images. open must run first:
 * it opens or creates the named store and caches every record id in recordIds. getCount and
 * getRecord see records only as of the last loadRecordIds. addRecord appends bytes and remembers
 * the new id for isSaved without touching the cached id list, and reset closes and deletes the
 * whole store.
 */
package tw.com.talsavan.mjpeg;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import tw.com.talsavan.RecordStoreHelper;

/* Image (JPEG) store manager
 * delete all snapshot
 * Storage: J2ME RMS
 * Description:
 * The primary usage of this class is to store / load snapshots. Records are kept
 * as byte arrays and can also be read back as Image.
 */
public final class ImageStore extends RecordStoreHelper {
    
    private RecordStore store = null;
    private String storeName = null;
    /**
     * Record ids in enumeration order; getRecord and getImage take a position in this list, not an
     * RMS record id.
     */
    private Vector recordIds = new Vector();
    /**
     * Stays -1 until an addRecord succeeds; reset puts it back to -1.
     */
    private int lastRecordId = -1;
    
    public ImageStore(final String storeName) {
        this.storeName = storeName;
    }
    
    public final boolean open() {
        if (isOpen()) {
            return true;
        }
        store = openStore(storeName, true);
        if (isOpen()) {
            loadRecordIds();
            return true;
        }
        return false;
    }

    public final boolean isOpen() {
        if (store != null) {
            return true;
        }
        return false;
    }

    public final void reset() {
        if (store != null) {
            closeStore(store);
            store = null;
            lastRecordId = -1;
        }
        // Runs even when the store was never opened, so every saved snapshot under this name is
        // removed.
        deleteStore(storeName);
    }

    public final int getCount() {
        return recordIds.size();
    }
    
    public final void loadRecordIds() {
        if (!isOpen()) {
            return;
        }
        recordIds.removeAllElements();
        int countRecords = getRecordCount(store);
        if (countRecords < 1) {
            return;
        }
        int tempId = 0;
        RecordEnumeration recEnum = enumerateRecords(store, null, null, false);
        if (recEnum == null) {
            return;
        }
        // The helper's -1 ends the loop, so every id it hands out before that is cached.
        while ((tempId = nextRecordId(recEnum)) > -1) {
            recordIds.addElement(new Integer(tempId));
        }
        recEnum.destroy();
    }
    
    public final byte[] getRecord(final int index) {
        if (!isOpen()) {
            return null;
        }
        int tempIndex = -1;
        if (index > -1 && index < recordIds.size()) {
            tempIndex = ((Integer) recordIds.elementAt(index)).intValue();
        }
        // RMS record ids start at 1, so an out-of-range position (left at -1) gives null; e.g.
        // position 5 with three cached ids returns null without reading the store.
        if (tempIndex < 1) {
            return null;
        }
        return readRecord(store, tempIndex);
    }
    
    public final Image getImage(final int index) {
        byte[] bytes = null;
        if ((bytes = getRecord(index)) == null) {
            return null;
        }
        Image image = null;
        try {
            // Any decode failure is printed and null is returned, the same result as a missing
            // record.
            image =  Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }
    
    public final void addRecord(final byte[] data, final int offset, final int dataSize) {
        int recordId;
        if ((recordId = addRecord(store, data, offset, dataSize)) > -1) {
            lastRecordId = recordId;
        }
    }
    
    public final boolean isSaved() {
        if (lastRecordId > -1) {
            return true;
        }
        return false;
    }
    
}
