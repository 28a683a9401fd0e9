package tw.com.talsavan;

/**
 * Mutable holder with public fields. setAll replaces all nine settings at once, so a partial
 * update must assign fields directly.
 */
public final class ServerConfig {

	public String host   	  = "";
	public String path        = "";
	public int    port        = 80;	
	
	public String user  	  = "";
	public String password    = "";
	
	public int timeout        = 0;
	public int mode           = 1;
	public boolean secure     = false;
	public int retries        = 0;
 
	public ServerConfig() {}
	
	public final void setAll(String aHost, String aPath, int aPort, String aUser, String aPassword, 
			                 int aTimeout, int aMode, boolean aSecure, int aRetries)
	{
		host      = aHost;
		path 	  = aPath;
		port      = aPort;
		user      = aUser;
		password  = aPassword;
		timeout   = aTimeout;
		mode      = aMode;
		secure    = aSecure;
		retries   = aRetries;
	}	
}
