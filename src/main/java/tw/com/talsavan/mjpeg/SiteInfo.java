package tw.com.talsavan.mjpeg;

/**
 * Mutable holder with public fields. setAll replaces all nine settings at once, so a partial
 * update must assign fields directly.
 */
public final class SiteInfo {

	public String name   	  = "";
	public String path        = "";
	public int    port        = 80;	
	
	public String user  	  = "";
	public String password    = "";
	
	public int imageSize      = 0;
	public int mode           = 1;
	public boolean fitToScreen = false;
	public int shortcut       = 0;
 
	public SiteInfo() {}
	
	public final void setAll(String aHost, String aPath, int aPort, String aUser, String aPassword, 
			                 int aTimeout, int aMode, boolean aSecure, int aRetries)
	{
		name      = aHost;
		path 	  = aPath;
		port      = aPort;
		user      = aUser;
		password  = aPassword;
		imageSize = aTimeout;
		mode      = aMode;
		fitToScreen = aSecure;
		shortcut  = aRetries;
	}	
}
