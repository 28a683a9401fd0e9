/*
 * Keeps a list of connection sites in a record store, one record per site. WriteSite writes each
 * record as site name, host, port, account, password, image size, channel, fit-to-screen flag and
 * shortcut, and ParseSite reads the fields back in that same order. ParseSite always fills
 * xTempSite, so every read, search or list call overwrites it, while xCurrentSite holds the
 * selected site. ReadSiteList opens and closes the store itself; the other record methods use rs
 * as it stands, so open() must come first. saSiteName and iaShortcut are parallel arrays in
 * enumeration order.
 */
package tw.com.talsavan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SiteRecordProvider extends RecordStoreHelper  {

	/**
	 * Null whenever the store is closed; isAvailable tests only this field.
	 */
	protected RecordStore	rs				= null;
	protected String		sRecordStoreName
											= null;

	/**
	 * Name of the site that ReadSiteList selects; CopyTempToCurrent sets it from the current site.
	 */
	public String			sSiteName		= "";
	public SiteData			xCurrentSite	= null;
	/**
	 * Scratch target of ParseSite; callers read a found record's fields here right after a find or
	 * read call.
	 */
	public SiteData			xTempSite		= null;
	public String[]			saSiteName		= null;
	public int[]			iaShortcut		= null;
	public boolean			bSiteChanged 	= false;
	
	
	Main main		= null;
	public SiteRecordProvider(Main _main, String recordStoreName) {
		super();
		main				= _main;
		sRecordStoreName	= recordStoreName;		
		xCurrentSite		= new SiteData();
		xTempSite			= new SiteData();
	}


	
	///////////////////////////////////////////////////////////////////////
	// Record store access
	public boolean open() 
	{
		// An already open store is reused, so a caller that opened it first is not opened twice.
		if (isAvailable()) return true;

		rs = openStore(sRecordStoreName, true);
		return isAvailable();
	}
	
	public boolean isAvailable() 
	{	  
		if (rs != null) return true;

		return false;
	}

	
	public void close() 
	{
		if (rs != null) {
			closeStore(rs);
			// Clearing rs marks the store closed for isAvailable and lets open() reopen it later.
			rs = null;
		}
	}

	
	////////////////////////////////////////////////////////////////////////
	// Public methods
	public void ReadSiteList()
	{		
		if (! open()) return;
		
		int i = getRecordCount(rs);
		if (i > 0) {
			saSiteName	= new String[i];
			iaShortcut	= new int[i];

	 		RecordEnumeration re = enumerateRecords(rs, null, null, false);
			int iRecordID=-1,j=-1;
			i=0;
			while ((j=nextRecordId(re)) > -1) {
				
				// The first enumerated record is the fallback selection when no record's name
				// equals sSiteName.
				if (iRecordID == -1) iRecordID = j;
								
				ParseSite( readRecord(rs, j) );
				iaShortcut[i] = xTempSite.iShortcut;
				// Names are prefixed with a space. saSiteName and iaShortcut are parallel and
				// follow enumeration order.
				saSiteName[i++] = " " + xTempSite.sSiteName;				

				// The comparison is exact and case-sensitive, and a match replaces the fallback;
				// with duplicate names the last match in enumeration order wins.
				if (xTempSite.sSiteName.compareTo(sSiteName) == 0) {
					iRecordID = j;
				}
			}
			re.destroy();
			re = null;

			// The record is parsed again because the loop left xTempSite holding the last
			// enumerated record, not the chosen one.
			ParseSite( readRecord(rs, iRecordID) );
			
			xCurrentSite.SetData( xTempSite.sSiteName,
								  xTempSite.sHost,
								  xTempSite.iPort,
								  xTempSite.sAccount,
								  xTempSite.sPassword,
								  (main.iVersion != Main.VERSION_BASIC && main.iVersion != Main.VERSION_PREMIUM) ? xTempSite.iImageSize : 0,
										xTempSite.iChannel,
										xTempSite.bFitToScreen,
										xTempSite.iShortcut);


		} else {
			// With no records the lists still get one entry, an empty name with shortcut -1, so
			// callers indexing element 0 do not fail.
			iaShortcut = new int[1];
			iaShortcut[0] = -1;
			saSiteName = new String[1];
			saSiteName[0] = "";
		}

		// This closes the store even when open() found it already open, so a caller that opened it
		// beforehand finds it closed afterwards.
		close();		
	}
	

	private void ParseSite(byte[] _byaData)
	{
		// Null or empty data leaves xTempSite holding whatever the previous parse put there.
		if (_byaData == null || _byaData.length <=0) return;

		ByteArrayInputStream	isBA	= new ByteArrayInputStream(_byaData);
		DataInputStream			isData	= new DataInputStream(isBA);
		
		try {
			xTempSite.sSiteName		= isData.readUTF();
			xTempSite.sHost			= isData.readUTF();
			xTempSite.iPort			= isData.readInt();
			xTempSite.sAccount		= isData.readUTF();
			xTempSite.sPassword		= isData.readUTF();
			xTempSite.iImageSize 	= isData.readInt();
			xTempSite.iChannel		= isData.readInt();
			xTempSite.bFitToScreen	= isData.readBoolean();
			// A record written without the trailing shortcut int runs out of data here; the inner
			// catch sets shortcut 0 instead of losing the whole record.
			try
			{
				xTempSite.iShortcut	= isData.readInt();
			}
			catch (Exception ex)
			{
				xTempSite.iShortcut	= 0;				
			}
			
			isData.close();
			isBA.close();
			
			// reset if not support imagesize
			if (main.iVersion == Main.VERSION_BASIC || main.iVersion == Main.VERSION_PREMIUM) xTempSite.iImageSize = 0;
			
			System.out.println("\n------------\nReadSite()\n------------");
			System.out.println("SiteName...:" + xTempSite.sSiteName);
			System.out.println("Host.......:" + xTempSite.sHost);
			System.out.println("Port.......:" + xTempSite.iPort);
			System.out.println("Account....:" + xTempSite.sAccount);
			System.out.println("Password...:****");
			System.out.println("ImageSize..:" + xTempSite.iImageSize);
			System.out.println("Channel...:" + xTempSite.iChannel);		
			System.out.println("FitToScreen:" + xTempSite.bFitToScreen);
			System.out.println("Shortcut:" + xTempSite.iShortcut);
			System.out.println("------------");
			
		} catch (IOException e) {
			// A failure in an earlier field leaves xTempSite partly updated: fields read before
			// the failure hold new values and the rest keep old ones.
			e.printStackTrace();
		}
		isData	= null;		
		isBA	= null;
	}
		

	public boolean ReadSite(int _iRecordID)
	{
		boolean bOK = false;

		// The store must already be open. The method returns true even when the record data was
		// null or empty and nothing was parsed.
		if (! isAvailable()) return bOK;

		ParseSite( readRecord(rs, _iRecordID) );
		
		bOK = true;
		return bOK;
	}
	

	public int WriteSite(SiteData _xSiteData, int _iRecordID)
	{
		// A null argument writes xTempSite, which is how OverrideShortcutsToDefault saves its
		// edits.
		if (_xSiteData == null) _xSiteData = xTempSite;
		
		//write
		ByteArrayOutputStream	osBA	= new ByteArrayOutputStream();
		DataOutputStream		osData	= new DataOutputStream(osBA);
		
		try {
			osData.writeUTF(_xSiteData.sSiteName);
			osData.writeUTF(_xSiteData.sHost);
			osData.writeInt(_xSiteData.iPort);
			osData.writeUTF(_xSiteData.sAccount);
			osData.writeUTF(_xSiteData.sPassword);
			osData.writeInt(_xSiteData.iImageSize);
			osData.writeInt(_xSiteData.iChannel);
			osData.writeBoolean(_xSiteData.bFitToScreen);
			osData.writeInt(_xSiteData.iShortcut);
			osData.flush();
		    
			osData.close();
			osBA.close();
			
			byte ba[] = osBA.toByteArray();
			// Record IDs start at 1, so 0 or a negative ID adds a new record. WriteSite(site, -1)
			// returns the newly assigned ID, while WriteSite(site, 3) overwrites record 3 and
			// returns 3. After an IOException the given ID comes back unchanged.
			if (_iRecordID > 0) {
				writeRecord(rs, _iRecordID, ba, 0, ba.length);
			} else {			
				_iRecordID = addRecord(rs, ba, 0, ba.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		osData		= null;
		osBA		= null;
		
		return _iRecordID;
	}

	
	public int FindSite(String _sSiteName)
	{
		int iRecordID = -1;
		
		if (isAvailable()) {
			if (getRecordCount(rs) > 0) {
				// Both names are trimmed before they are compared, and an empty name matches the
				// first record enumerated.
				_sSiteName = _sSiteName.trim();
				RecordEnumeration re = enumerateRecords(rs, null, null, false);
				int i = -1;
				// The loop stops at the first match, so xTempSite then holds the matched record;
				// with no match it holds the last record and -1 is returned.
				while (iRecordID == -1 && (i=nextRecordId(re)) > -1) {
					ParseSite( readRecord(rs, i) );
					System.out.println("FindSite(" + i + ") " + _sSiteName + ":" + xTempSite.sSiteName);
					if (_sSiteName.length() == 0 || xTempSite.sSiteName.trim().compareTo(_sSiteName) == 0) iRecordID = i;						
				}
				re.destroy();
				re = null;
			}
		}
		return iRecordID;
	}

	
	public int FindSiteByShortcut(int iShortcut)
	{
		int iRecordID = -1;
		
		// Unlike FindSite this does not check isAvailable, so the store must be open. The first
		// record whose shortcut equals the argument wins.
		if (getRecordCount(rs) > 0) {
			RecordEnumeration re = enumerateRecords(rs, null, null, false);
			int i=-1;
			while (iRecordID == -1 && (i=nextRecordId(re)) > -1) {
				ParseSite( readRecord(rs, i) );
				System.out.println("FindSite(" + i + ") " + iShortcut + ":" + xTempSite.iShortcut);
				if (xTempSite.iShortcut == iShortcut) iRecordID = i;						
			}
			re.destroy();
			re = null;
		}
		return iRecordID;
	}
	
	/**
	 * Resets to 0 the shortcut of every record other than excludingId that uses iShortcut, so only
	 * the excluded site keeps it. For example, with sites A(2), B(2) and C(3), calling (2, id of
	 * A) rewrites B with shortcut 0 and leaves C alone.
	 */
	public void OverrideShortcutsToDefault(int iShortcut, int excludingId)
	{
		if (getRecordCount(rs) > 0) {
			RecordEnumeration re = enumerateRecords(rs, null, null, false);
			int i=-1;
			while ((i=nextRecordId(re)) > -1) {
				if (excludingId != i) {
					ParseSite( readRecord(rs, i) );
					if (xTempSite.iShortcut == iShortcut) {
						System.out.println("set shortcut to default = " + xTempSite.sSiteName);
						xTempSite.iShortcut = 0;
						WriteSite(xTempSite, i);
					}
				}
			}
			re.destroy();
			re = null;
		}
	}
	

	public boolean DeleteSite(String _sSiteName)
	{
		boolean bOK = false;
		
		if (isAvailable()) {
			// An empty name deletes the first enumerated record, because FindSite lets an empty
			// name match any record.
			int iRecordID = FindSite(_sSiteName);
						
			if (iRecordID >= 0) {
				deleteRecord(rs, iRecordID);
				bOK = true;
			}
		}
		return bOK;
	}
	

	/**
	 * Rebuilds saSiteName and iaShortcut like ReadSiteList does, but leaves xCurrentSite and the
	 * store's open state alone. With a closed store both arrays are left as they were; with zero
	 * records both become null, with no one-element fallback.
	 */
	public void LoadSiteName()
	{
		if (isAvailable()) {
			int i = getRecordCount(rs);
			saSiteName	= null;
			iaShortcut = null;
			if (i > 0) {
				saSiteName	= new String[i];
				iaShortcut = new int[i];
				RecordEnumeration re = enumerateRecords(rs, null, null, false);
				i=0;
				int iRecordID = -1;
				while ((iRecordID=nextRecordId(re)) > -1) {
									
					ParseSite( readRecord(rs, iRecordID) );
					iaShortcut[i] = xTempSite.iShortcut;
					saSiteName[i++] = " " + xTempSite.sSiteName;				
				}
				re.destroy();
				re = null;
			}
		}
	}

	
	public void Destroy()
	{	
		// close() runs first while rs is still set; afterwards getSiteShortcut and
		// CopyTempToCurrent fail on the nulled fields.
		close();		
		xCurrentSite	= null;
		xTempSite		= null;

		iaShortcut	= null;
		saSiteName	= null;
	}
	/**
	 * Makes the last parsed site current, refreshes the settings through main, records the site's
	 * name as the selected one, and writes the settings back.
	 */
	public void CopyTempToCurrent()
	{	
		xCurrentSite.Copy(xTempSite);

		// For the basic and premium versions, the copied image size is replaced by that of main's
		// current site instead of the zero that ParseSite gave it.
		if (main.iVersion == Main.VERSION_BASIC || main.iVersion == Main.VERSION_PREMIUM) {
			// keep image size setting value
			xCurrentSite.iImageSize = main.getProviderSite().getCurrentSite().iImageSize;
		}
		
		// reload settings
		main.getProviderSetting().ReadSetting();

		// update site name for setting
		sSiteName = xCurrentSite.sSiteName;
		main.getProviderSetting().WriteSetting();
	}
	
	///////////////////////////////////////////////////////////////////////
	// Getter/Setter 
	public void setSiteName(String s) {
		sSiteName = s;
	}
	public String getSiteName() {
		return sSiteName;
	}
	public void setCurrentSite(SiteData s) {
		xCurrentSite = s;
	}
	public SiteData getCurrentSite() {
		return xCurrentSite;
	}
	
	public void setTempSite(SiteData s) {
		xTempSite = s;
	}
	public SiteData getTempSite() {
		return xTempSite;
	}
	
	public String[] getSiteNames() {
		return saSiteName;
	}

	/**
	 * iIndex must be within iaShortcut, which is null after Destroy.
	 */
	public int getSiteShortcut(int iIndex) {
		return iaShortcut[iIndex];
	}
}
