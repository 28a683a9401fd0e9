/*
 * Fetches a camera's preset names on a background thread and fills the PTZ list with them. run
 * builds a GetPTZ.cgi request from the current site's host and port, the selected channel and the
 * viewer's stream parameters. It sends Basic credentials when any are set and reads the whole body
 * only on HTTP 200. It then adds ten entries, P0 to P9, to the owner list and marks the load as
 * done. Finally it switches the display to the PTZ list, even when the request failed.
 */
package tw.com.talsavan.mjpeg;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class PresetCommandThread extends Thread {
	
	// PtzMenu
	private final PtzMenu owner;


	/**
	 * PresetCommandThread constructor
	 * @param ptz PtzMenu
	 */
	PresetCommandThread(PtzMenu ptz) {
		owner = ptz;
	}
	
	
	public final void run(){
		
		
		StringBuffer sb = new StringBuffer();
		byte[] buf = new byte[512];
		
		HttpConnection c = null;
		InputStream is = null;
		OutputStream os = null;

		try {

			String strUrl =  "http://" +
				PtzMenu.getMidlet(owner).getProviderSite().currentSite.host +":" + PtzMenu.getMidlet(owner).getProviderSite().currentSite.port +
				"/GetPTZ.cgi?CH=" + PtzMenu.getMidlet(owner).getListChannel().getChannel() + PtzMenu.getMidlet(owner).getViewer().getStreamParams();
			
			c = (HttpConnection) Connector.open(strUrl);
			
			System.out.println("\nPreset Command: Connection OPEN");
			

			String credentials = PtzMenu.getMidlet(owner).getProviderSite().currentSite.user.trim() +":"+ PtzMenu.getMidlet(owner).getProviderSite().currentSite.password.trim();
			// With both parts empty the string is just ":", one character long, so a longer string
			// means at least one part was given.
			if (credentials.length() > 1) {
				credentials = "Basic "+ Base64Encoder.encode(credentials.getBytes());
				c.setRequestProperty("Authorization", credentials);
			}			

			is = c.openInputStream(); // connection

			

			if (c.getResponseCode() == HttpConnection.HTTP_OK ) {
				int i = 0;
				while ( (i = is.read(buf, 0, buf.length)) > 0 ) {
					sb.append(new String(buf, 0, i));	
				}
			}
			
			is.close();
			c.close();
			is = null;
			os = null;
			c = null;
			
			System.out.println("\nPreset Command: Connection CLOSE");


			// Parse the preset names from the response
			String output = sb.toString();
			
			if(output.length() > 0) {
				
				
				int iFirst = 0, iLast = 0;
				String strName = null, itemString = null;			


				// extract substrings
				System.out.println(output);

				for(int i = 0; i < 10; i++) {						
					// For i = 3 the key is PName03=, and its value runs to the next <br>. A
					// missing key still yields an empty P3: entry, so the list still gets ten
					// items.
					strName = "PName0" + i +"=";
					itemString = "";
					if ( (iFirst = output.indexOf(strName)) > -1) {												
						if ( (iLast = output.indexOf("<br>", iFirst+strName.length())) > 0) {
							itemString = output.substring(iFirst+strName.length(), iLast);
						}
						System.out.println(strName + itemString);
					}
					owner.append("P"+i+":"+itemString , null);
				}
			
				
			}
			
			// This call is skipped when any step above throws.
			PtzMenu.clearNeedsLoad(owner);
				
				
			
		} catch (Exception ioe) {
			System.out.println(ioe.getMessage());
		}

		finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					System.out.print(e.getMessage());
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					System.out.print(e.getMessage());
				}
			}
	
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					System.out.print(e.getMessage());
				}
			}
		}
		
		
		
		
		PtzMenu.getMidlet(owner).switchDisplayable(null, PtzMenu.getMidlet(owner).getListPTZ());		

	}
	
	
	
	
}
