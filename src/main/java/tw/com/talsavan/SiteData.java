/*
 * Mutable holder for one site's connection and display settings, with defaults of port 80, image
 * size 1 and channel 1; SetData assigns all nine fields at once and Copy takes them field by field
 * from another instance.
 */
package tw.com.talsavan;

public class SiteData{
 
    public String sSiteName ="";
    public String sHost ="";
    public int iPort =80;
    public String sAccount ="";
    public String sPassword ="";
    public int iImageSize =1;
    public int iChannel =1;
    public boolean bFitToScreen =false;
    public int iShortcut =0;

 	public void SetData(String _sSiteName,String _sHost,int _iPort,String _sAccount,String _sPassword,int _iImageSize,int _iChannel,boolean _bFitToScreen ,int _iShortcut){
		sSiteName =_sSiteName;
		sHost =_sHost;
		iPort =_iPort;
		sAccount =_sAccount;
		sPassword =_sPassword;
		iImageSize =_iImageSize;
		iChannel =_iChannel;
		bFitToScreen =_bFitToScreen;
		iShortcut = _iShortcut;
    }

	/**
	 * String fields are shared, not duplicated; a null argument throws NullPointerException.
	 */
	public void Copy(SiteData _xSiteData){		
		sSiteName =_xSiteData.sSiteName;
		sHost =_xSiteData.sHost;
		iPort =_xSiteData.iPort;
		sAccount =_xSiteData.sAccount;
		sPassword =_xSiteData.sPassword;
		iImageSize =_xSiteData.iImageSize;
		iChannel =_xSiteData.iChannel;
		bFitToScreen =_xSiteData.bFitToScreen;
		iShortcut = _xSiteData.iShortcut;
    }
}
