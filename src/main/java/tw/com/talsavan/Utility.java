package tw.com.talsavan;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** 
 * Utility.java
 * Common helper methods.
 */
public class Utility {
	/**
	 * @param url image resource path
	 * @return loaded Image, or null on failure
	 */
	public static Image LoadImage(String url)
	{
		Image img	= null;
		
		// Every failure, runtime errors included, is swallowed, so callers only need a null check.
		try {
			img = Image.createImage(url);
		} catch (IOException e) {
		} catch (Exception ex) {
		}
		return img;
	}
}
