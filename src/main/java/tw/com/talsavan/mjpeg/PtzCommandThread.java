package tw.com.talsavan.mjpeg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one pan, tilt, zoom or preset command to the current site's camera as an HTTP request on
 * its own thread. run turns the direction code into a command name, then appends the channel,
 * image size and stream parameters read from the MIDlet reached through PtzMenu.getMidlet. Basic
 * authorization is added when credentials are set. A reply other than OK is shown on the viewer as
 * an error, while connection, security and I/O exceptions are only printed.
 */
final class PtzCommandThread extends Thread {

	private final int direction;
	private final PtzMenu controller;

   PtzCommandThread(final PtzMenu controller, final int direction) {
       this.controller = controller;
       this.direction = direction;
   }
   
   public final void run() {
       // Commands

       String tmp = "";
	   // Codes 0 to 6 are moves and zoom, 7 to 15 the presets Point1 to Point9; any other code
	   // returns without sending anything.
	   switch (direction) {
		case 0:
			tmp = "Home";
			break;
		case 1:
			tmp = "Left";
			break;
		case 2:
			tmp = "Right";
			break;
		case 3:
			tmp = "Up";
			break;
		case 4:
			tmp = "Down";
			break;
		case 5:
			tmp = "ZoomIn";
			break;
		case 6:
			tmp = "ZoomOut";
			break;          
		case 7:
			tmp = "Point1";
			break;
		case 8:
			tmp = "Point2";
			break;
		case 9:
			tmp = "Point3";
			break;
		case 10:
			tmp = "Point4";
			break;
		case 11:
			tmp = "Point5";
			break;
		case 12:
			tmp = "Point6";
			break;
		case 13:
			tmp = "Point7";
			break;
		case 14:
			tmp = "Point8";
			break;
		case 15:
			tmp = "Point9";
			break;               
		default:
			return;
       }       
		
       try {
           System.out.println("Dir="+tmp);
           tmp += "&CH="+PtzMenu.getMidlet(this.controller).getListChannel().getChannel();
		   // The site's imageSize is an index into the viewer's sizes array, whose entry goes into
		   // the query.
		   tmp += "&Size="+PtzMenu.getMidlet(this.controller).getViewer().getSizes()[PtzMenu.getMidlet(this.controller).getProviderSite().currentSite.imageSize];
		   tmp += PtzMenu.getMidlet(this.controller).getViewer().getStreamParams();
           
           // Example: direction 1 on channel 2 requests /SetPTZ.cgi?Dir=Left&CH=2&Size= with the
           // chosen size, followed by the stream parameters.
           HttpConnection hc = (HttpConnection) Connector.open("http://"+PtzMenu.getMidlet(this.controller).getProviderSite().currentSite.host+":"+PtzMenu.getMidlet(this.controller).getProviderSite().currentSite.port+"/SetPTZ.cgi?Dir="+tmp); 
           String userPwdString = PtzMenu.getMidlet(this.controller).getProviderSite().currentSite.user.trim()+":"+PtzMenu.getMidlet(this.controller).getProviderSite().currentSite.password.trim();
           // With user and password both empty after trimming the string is just ":" of length 1,
           // so the header is sent only when at least one of them is non-empty.
           if (userPwdString.length() > 1) {
               hc.setRequestProperty("Authorization", "Basic "+ Base64Encoder.encode(userPwdString.getBytes()));
           }
           System.out.println("\nPTZ Command: Connection OPEN");

           InputStream in = hc.openInputStream();           
           
           // The status read here decides between logging success and reporting the code and
           // message to the viewer.
           if (hc.getResponseCode() == HttpConnection.HTTP_OK) { 
               System.out.println("\nPTZ Command: "+direction+" Done");
           } else { 
               tmp = "\n PTZ Error: "+hc.getResponseCode()+" "+hc.getResponseMessage();
               PtzMenu.getMidlet(this.controller).getViewer().setError(2, tmp, true); // 2 => error
               System.out.println(tmp);
           } 

           in.close();
           hc.close();
           System.out.println("\nPTZ Command: Connection CLOSE");
       }
       catch (ConnectionNotFoundException cnfe) {
        	cnfe.printStackTrace();
       } catch (SecurityException se) {
    	   se.printStackTrace();
       } catch (IOException ioe) {
    	   ioe.printStackTrace();
       }        
   }

}
