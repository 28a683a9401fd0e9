/*
 * Holds one site's connection and display settings as public mutable fields with defaults such as
 * port 80 and channel 1; setAll overwrites all nine in one call.
 */
package tw.com.talsavan.mjpeg;

public final class SiteInfo {

	public String name   	  = "";
	public String host        = "";
	public int    port        = 80;	
	
	public String user  	  = "";
	public String password    = "";
	
	public int imageSize      = 0;
	public int channel        = 1;
	public boolean fitToScreen = false;
	public int shortcut       = 0;
 
	public SiteInfo() {}
	
	/**
	 * No checks are made: null or out-of-range values are stored as given.
	 */
	public final void setAll(String aName, String aHost, int aPort, String aUser, String aPassword, 
			                 int aImageSize, int aChannel, boolean aFitToScreen, int aShortcut)
	{
		name      = aName;
		host 	  = aHost;
		port      = aPort;
		user      = aUser;
		password  = aPassword;
		imageSize = aImageSize;
		channel   = aChannel;
		fitToScreen = aFitToScreen;
		shortcut  = aShortcut;
	}	
}
