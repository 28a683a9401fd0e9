package tw.com.talsavan.mjpeg;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Image Loader
 */
public final class ImageLoader 
{
	/**
	 * Load image
	 *
	 * @param filename The filename of the image
	 * @return Image
	 */
	public static Image loadImage(String filename)
	{
		// Returns null if the resource is missing or cannot be decoded, so callers must check for
		// null.
		Image image = null;

		try
		{
			// Create the image from the resource path
			image = Image.createImage(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return image;
	}
}
