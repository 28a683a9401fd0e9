/*
 * Implements the pan/tilt/zoom menu for the camera on the current channel as an implicit LCDUI
 * list, and sends each chosen action to the device as an HTTP GET on SetPTZ.cgi. reset builds the
 * seven basic entries, and GetPreset fetches preset names from GetPTZ.cgi on a background thread
 * and appends them. For touch control, setDiff stores the drag distance and screen size, and
 * setTouchPTZ then sends a direction with a speed worked out by judgeDiff. FlipMirror reads the
 * device's Flip and Mirror flags into fields. Host, port, credentials, channel and extra URL
 * parameters all come from Main.
 */
package tw.com.talsavan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PTZList extends List implements CommandListener {
	/**
	 * These constants are list indices: 0 to 6 match the seven entries reset builds, and 7 to 16
	 * match the positions where GetPreset appends its preset entries.
	 */
	public static final int PTZ_HOME	= 0;	// Home
	public static final int PTZ_LEFT	= 1;	// Left
	public static final int PTZ_RIGHT	= 2;	// Right
	public static final int PTZ_UP		= 3;	// Up
	public static final int PTZ_DOWN	= 4;	// Down
	public static final int PTZ_ZOOM_IN	= 5;	// Zoom In
	public static final int PTZ_ZOOM_OUT	= 6;	// Zoom Out
	public static final int PTZ_EXIT	= 7;	// Exit
	public static final int PTZ_POINT1	= 8;	// Point1
	public static final int PTZ_POINT2	= 9; 	// Point2
	public static final int PTZ_POINT3	= 10;	// Point3
	public static final int PTZ_POINT4	= 11;	// Point4
	public static final int PTZ_POINT5	= 12;	// Point5
	public static final int PTZ_POINT6	= 13;	// Point6
	public static final int PTZ_POINT7	= 14;	// Point7
	public static final int PTZ_POINT8	= 15;	// Point8
	public static final int PTZ_POINT9	= 16;	// Point9

	/**
	 * Static, so every PTZList instance shares it, and Destroy clears it for all of them.
	 */
	static Main main = null;
	/**
	 * Holds the seven localized labels in the same order as PTZ_HOME to PTZ_ZOOM_OUT, so each
	 * label's list index is its command code.
	 */
	String[] saPTZ = null;		// PTZ 的內容
	private int iPTZ = 0;		// PTZ ID
	/**
	 * The drag distance and screen size are written together by setDiff and read back by
	 * judgeDiff.
	 */
	private int DiffX = 0;
	private int DiffY = 0;
	private int screenX = 0;
	private int screenY = 0;
	/**
	 * Holds the last direction accepted by setTouchPTZ, which is always 1 to 4 once set; it starts
	 * at 0.
	 */
	private int touchPTZ = 0;   //觸控之後方向
	private int speed = 0;   //速度

	/**
	 * While true, GetPreset refetches the presets; reset sets it and a successful fetch clears it.
	 */
	boolean bGetPreset = true;
	private boolean bGetFlipMirror = true;

	/**
	 * Set by FlipMirror from the device reply; both stay false until a reply contains the keys.
	 */
	private boolean bFlip = false; 
	private boolean bMirror = false;

	public PTZList(Main _main, String title) {
		// 建構方法
		super(title, Choice.IMPLICIT);  // 只有選擇一個項目
		main = _main;
		// The list handles its own commands, including the implicit SELECT_COMMAND.
		setCommandListener(this);  // 設定 CommandListener
		// PTZ
		saPTZ = new String[]{
				main.GetResString("ViewerMenuPTZHome"),         // Home
				main.GetResString("ViewerMenuPTZLeft"),         // Left
				main.GetResString("ViewerMenuPTZRight"),         // Right
				main.GetResString("ViewerMenuPTZUp"),         // Up
				main.GetResString("ViewerMenuPTZDown"),         // Down
				main.GetResString("ViewerMenuPTZZoomIn"),         // Zoom In
				main.GetResString("ViewerMenuPTZZoomOut")         // Zoom Out
		};
		// This must run after saPTZ is assigned, because reset iterates over it.
		reset();
	}

	// Release Variable and Memory
	public void Destroy() {
		deleteAll();
		// Any later call that reaches main, such as reset or SendPTZ, needs a new main first.
		main = null;
		saPTZ = null;
	}

	public void reset() {
		// The selection returns to Home and the next GetPreset refetches the presets.
		iPTZ = 0;  // 預設為 PTZ_HOME
		bGetPreset = true; // 取得點資料

		// Removes any appended preset entries so the list holds only the seven basic items.
		deleteAll();
		for (int i = 0; i < saPTZ.length; i++)
			append(saPTZ[i], null);  // 填入 PTZ 項目
		setSelectedIndex(iPTZ, true);
	}

	public int getPTZ() {
		return iPTZ;
	}

	public void setPTZ(int i) {
		// The bound is size(), so preset entries appended by GetPreset are valid choices, and any
		// index outside the list is ignored without sending anything.
		if (i > -1 && i < size()) {
			iPTZ = i;
			setSelectedIndex(iPTZ, true);
			// The request runs on its own thread, so this returns before the device answers.
			SendPTZ();
		}
	}

	// CommandListener 的抽象方法，當命令被執行時，本方法被執行
	public void commandAction(Command _cmd, Displayable _disp) {
		// Both the Main select command and the list's implicit select send the highlighted action
		// and return to the viewer, while cancel returns without sending.
		if (_cmd == main.cmdMainSelect || _cmd == SELECT_COMMAND) {
			setPTZ(getSelectedIndex());
			main.switchDisplayable(null, main.getViewer());
		}
		else if (_cmd == main.cmdMainCancel)
			main.switchDisplayable(null, main.getViewer());
	}

	public void GetPreset() {
		// The fetch runs only while presets are still wanted and the viewer is connecting video;
		// otherwise the list is left as it is.
		if (bGetPreset && main.getViewer().isConnectingVideo()) {
			// 移除舊的預設點項目，只保留基本 PTZ 項目
			while (size() > PTZ_EXIT)
				delete(size() - 1);
			// The network work runs off the UI thread, and this thread shows the list itself when
			// it finishes, whether or not the fetch worked.
			Thread thrd = new Thread() {
				public void run() {
					StringBuffer sb = new StringBuffer();
					byte[] bs = new byte[512];
					HttpConnection hcPreset = null;
					InputStream isPreset = null;
					OutputStream osPreset = null;

					try {
						String s = "http://" + main.getProviderSite().getCurrentSite().sHost + ":" +
						main.getProviderSite().getCurrentSite().iPort + "/GetPTZ.cgi?CH=" +
						main.getListChannel().getChannel() + main.getViewer().getExtensionParameters();
						hcPreset = (HttpConnection)Connector.open(s);
						System.out.println("\nPreset Command: Connection OPEN");
						// 設定 Http 連線驗證資料（user:password）
						s = main.getProviderSite().getCurrentSite().sAccount.trim() + ":" +
						main.getProviderSite().getCurrentSite().sPassword.trim();
						// The joined string is never shorter than the lone ":", so Basic auth is
						// sent only when the trimmed account or password is non-empty.
						if (s.length() > 1)
							hcPreset.setRequestProperty("Authorization", "Basic " + Base64.Encode(s.getBytes()));
						isPreset = hcPreset.openInputStream();
						// The body is read only on HTTP 200; any other status leaves it empty, so
						// no preset entries are added.
						if (hcPreset.getResponseCode() == HttpConnection.HTTP_OK) {
							int iRecv = 0;
							while ((iRecv = isPreset.read(bs,0,bs.length)) > 0)
								sb.append(new String(bs, 0, iRecv));
						}
						isPreset.close();
						hcPreset.close();
						isPreset = null;
						osPreset = null;
						hcPreset = null;
						System.out.println("\nPreset Command: Connection CLOSE");
						s = sb.toString(); // 取得所有資料
						if (s.length() > 0) {
							int iStart = 0;
							int iEnd = 0;
							String sName = "";
							String sValue = "";
							System.out.println(s);
							// Looks up keys PName00 to PName09; for a reply holding
							// "PName03=Gate<br>", the value for i = 3 is "Gate".
							for (int i = 0; i < 10; i++) {
								sName = "PName0" + i + "=";
								sValue = "";
								iStart = s.indexOf(sName);
								if (iStart > -1) {
									iStart += sName.length();
									iEnd = s.indexOf("<br>", iStart);
									// If no "<br>" follows the key, the value stays empty.
									if (iEnd > 0)
										sValue = s.substring(iStart, iEnd);
									System.out.println(sName + sValue);
								}
								// Adds an entry for each of the ten keys, with an empty name when
								// a key is missing, so P0 lands at index 7 (PTZ_EXIT) and P1 to P9
								// at indices 8 to 16 (PTZ_POINT1 to PTZ_POINT9).
								append("P" + i + ":" + sValue, null);
							}
						}
						// This is reached only when no exception occurred, so a failed fetch is
						// retried on the next call.
						bGetPreset = false;
					}
					catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
					finally {
						if (isPreset != null) {
							try {
								isPreset.close();
								isPreset = null;
							}
							catch (Exception ex) {
								System.out.print("GETPTZ openInputStream Error = " + ex.getMessage());
							}
						}
						if (osPreset != null) {
							try {
								osPreset.close();
								osPreset = null;
							}
							catch (Exception ex) {
								System.out.print(ex.getMessage());
							}
						}
						if (hcPreset != null) {
							try {
								hcPreset.close();
								hcPreset = null;
							}
							catch (Exception ex) {
								System.out.print("GetPTZ HttpConnection Error = " + ex.getMessage());
							}
						}
					}
					main.switchDisplayable(null, main.getListPTZ());
				}
			};
			thrd.start();
			thrd = null;
		}
	}

	public void SendPTZ() {
		// Captures the selection now, so a later change of iPTZ does not alter the command the
		// thread sends.
		final int iPtzCommand = getPTZ();
		Thread thrd = new Thread() {

			public void run() {
				String s;
				switch(iPtzCommand) {
				case PTZ_HOME:
					// Home
					s = "Home";
					break;
				case PTZ_LEFT:
					// Left
					s = "Left";
					break;
				case PTZ_RIGHT:
					// Right
					s = "Right";
					break;
				case PTZ_UP:
					// Up
					s = "Up";
					break;
				case PTZ_DOWN:
					// Down
					s = "Down";
					break;
				case PTZ_ZOOM_IN:
					// Zoom In
					s = "ZoomIn";
					break;
				case PTZ_ZOOM_OUT:
					// Zoom Out
					s = "ZoomOut";
					break;
				case PTZ_EXIT:
					// Exit
					s = "Exit";
					break;
				case PTZ_POINT1:
					// Point1
					s = "Point1";
					break;
				case PTZ_POINT2:
					// Point2
					s = "Point2";
					break;
				case PTZ_POINT3:
					// Point3
					s = "Point3";
					break;
				case PTZ_POINT4:
					// Point4
					s = "Point4";
					break;
				case PTZ_POINT5:
					// Point5
					s = "Point5";
					break;
				case PTZ_POINT6:
					// Point6
					s = "Point6";
					break;
				case PTZ_POINT7:
					// Point7
					s = "Point7";
					break;
				case PTZ_POINT8:
					// Point8
					s = "Point8";
					break;
				case PTZ_POINT9:
					// Point9
					s = "Point9";
					break;
				// An index with no matching command sends no request.
				default:
					return;
				}
				try {
					System.out.println("Dir=" + s);
					// Besides the direction and channel, this request carries the image size,
					// picked from the viewer's size table by the site's iImageSize index.
					s = "http://" + main.getProviderSite().getCurrentSite().sHost + ":" +
					main.getProviderSite().getCurrentSite().iPort + "/SetPTZ.cgi?Dir=" + s + "&CH=" +
					main.getListChannel().getChannel() + "&Size=" +
					main.getViewer().getImageSize()[main.getProviderSite().getCurrentSite().iImageSize] +
					main.getViewer().getExtensionParameters();

					HttpConnection hcPTZ = (HttpConnection)Connector.open(s);
					// 設定 Http 連線驗證資料（user:password）
					s = main.getProviderSite().getCurrentSite().sAccount.trim() + ":" +
					main.getProviderSite().getCurrentSite().sPassword.trim();
					if (s.length() > 1)
						hcPTZ.setRequestProperty("Authorization", "Basic " + Base64.Encode(s.getBytes()));
					System.out.println("\nPTZ Command: Connection OPEN");
					InputStream isPTZ = hcPTZ.openInputStream();
					// A non-200 status is shown to the user through the viewer; exceptions are
					// only printed.
					if (hcPTZ.getResponseCode() == HttpConnection.HTTP_OK) {
						System.out.println("\nPTZ Command: " + iPtzCommand + " Done");
					}
					else {
						s = "\n PTZ Error: " + hcPTZ.getResponseCode() + " " + hcPTZ.getResponseMessage();
						main.getViewer().ShowError(s);
						System.out.println(s);
					}
					isPTZ.close();
					hcPTZ.close();
					isPTZ = null;
					hcPTZ = null;
					System.out.println("\nPTZ Command: Connection CLOSE");

				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		thrd.start();
		thrd = null;
	}
	public int judgeDiff(int DiffX) {
		try{
			// Speed is derived from the values last stored by setDiff, so setDiff must be called
			// before this.
			DiffX = getDiffX(); 
			DiffY = getDiffY();
			screenX = getscreenX();
			screenY = getscreenY();

			// Left and Right compare the horizontal drag with the screen width, and every other
			// value, including the initial 0, compares the vertical drag with the height. For
			// example, with screenX 240 and DiffX 100 the limits are 79.2 and 158.4, so the speed
			// is 5.
			final int iPtzCommand = getTouchPTZ();
			// Left & Right 依水平距離判斷速度，Up & Down 依垂直距離判斷
			if (iPtzCommand==PTZ_LEFT||iPtzCommand==PTZ_RIGHT){
				//判斷移動距離
				if (DiffX < (0.33*screenX)){
					speed=2;
				} else {
					if (DiffX < (0.66*screenX)){
						speed=5;
					} else {
						speed=9;
					}
				}
			}

			else {
				//判斷移動距離
				if (DiffY < (0.33*screenY)){
					speed=2;
				} else {
					if (DiffY < (0.66*screenY)){
						speed=5;
					} else {
						speed=9;
					}
				}
			} 
		}
		catch(Exception e){
			// On an exception, the speed from the previous call is returned unchanged.
			System.out.println(e.toString());
		}

		return speed;
	}

	public int getDiffX() {  
		return DiffX;
	}
	public int getDiffY() {
		return DiffY;
	}
	public int getscreenX(){
		return screenX;
	}
	public int getscreenY(){
		return screenY;
	}
	/**
	 * Stores the drag offsets and the screen size that judgeDiff uses to work out the speed.
	 */
	public void setDiff(int x,int y,int lastScreenX,int lastScreenY) {         
		DiffX = x;
		DiffY = y;
		screenX = lastScreenX;
		screenY = lastScreenY;
	}

	public int getTouchPTZ() {
		return touchPTZ;
	}
	public void setTouchPTZ(int i) {
		// Accepts only Left, Right, Up and Down; any other value leaves the state unchanged and
		// sends nothing.
		if (i >= PTZ_LEFT && i <= PTZ_DOWN) {
			touchPTZ = i;  
			setSelectedIndex(touchPTZ, true);
			sendTouchPTZ();
		}
	}
	/**
	 * Unlike SendPTZ, this runs on the caller's thread and blocks until the device answers, and
	 * its URL sends PTZSpeed and Dir but no CH or Size.
	 */
	public void sendTouchPTZ(){
		final int iPtzCommand = getTouchPTZ();
		String s;
		switch(iPtzCommand) {

		case PTZ_LEFT:
			// Left
			s = "Left";
			break;
		case PTZ_RIGHT:
			// Right
			s = "Right";
			break;
		case PTZ_UP:
			// Up
			s = "Up";
			break;
		case PTZ_DOWN:
			// Down
			s = "Down";
			break;
		default:
			return; 
		}
		try{
			// The speed is worked out again here from the stored drag values, just as the URL is
			// built.
			String move = "http://" + main.getProviderSite().getCurrentSite().sHost + ":" +
			main.getProviderSite().getCurrentSite().iPort + "/SetPTZ.cgi?PTZSpeed=" +
			main.listPTZ.judgeDiff(speed) + "&Dir=" + s + main.getViewer().getExtensionParameters();

			HttpConnection hcPTZ = (HttpConnection)Connector.open(move); 
			hcPTZ.setRequestMethod(HttpConnection.GET);
			// 設定 Http 連線驗證資料（user:password） 
			s = main.getProviderSite().getCurrentSite().sAccount.trim() + ":" +
			main.getProviderSite().getCurrentSite().sPassword.trim();
			if (s.length() > 1) 
				hcPTZ.setRequestProperty("Authorization", "Basic " + Base64.Encode(s.getBytes()));
			System.out.println("\nPTZ Command: Connection OPEN"); 
			InputStream isPTZ = hcPTZ.openInputStream(); 
			if (hcPTZ.getResponseCode() == HttpConnection.HTTP_OK) { 
				System.out.println("\nPTZ Command: " + iPtzCommand + " Done");
			}
			else { 
				s = "\n PTZ Error: " + hcPTZ.getResponseCode() + " " + hcPTZ.getResponseMessage(); 
				main.getViewer().ShowError(s);
				System.out.println(s);
			}
			isPTZ.close(); 
			hcPTZ.close(); 
			isPTZ = null;
			hcPTZ = null;
			System.out.println("\nPTZ Command: Connection CLOSE\n");
		}
		catch (Exception e){
			System.out.println("Not an HTTP URL");
		}	
	}
	public void setFlip(boolean bFlip) {         
		this.bFlip = bFlip;
	}  
	public void setMirror(boolean bMirror) {         
		this.bMirror = bMirror;
	}  
	public boolean getFlip() {  
		return bFlip;
	}  
	public boolean getMirror() {  
		return bMirror;
	} 

	/**
	 * Runs on the caller's thread. It fetches GetMultimedia.cgi for the current channel and reads
	 * the values that follow "Flip=" and "Mirror=" up to "<br>".
	 */
	public void FlipMirror() {

		HttpConnection hcFlipMirror = null;
		InputStream isFlipMirror = null;
		OutputStream osFlipMirror = null;
		StringBuffer sb = new StringBuffer();
		byte[] bs = new byte[512];	
		boolean bFlip = false;
		boolean bMirror = false; 

		try {
			String s = "http://" + main.getProviderSite().getCurrentSite().sHost + ":" +
			main.getProviderSite().getCurrentSite().iPort + "/GetMultimedia.cgi?CH=" +
			main.getListChannel().getChannel() + main.getViewer().getExtensionParameters();
			hcFlipMirror = (HttpConnection)Connector.open(s);
			hcFlipMirror.setRequestMethod(HttpConnection.GET);
			// 設定 Http 連線驗證資料（user:password）
			String pw =main.getProviderSite().getCurrentSite().sAccount.trim() + ":" +
			main.getProviderSite().getCurrentSite().sPassword.trim();
			if (pw.length() > 1)
				hcFlipMirror.setRequestProperty("Authorization", "Basic " + Base64.Encode(pw.getBytes()));
			isFlipMirror = hcFlipMirror.openInputStream();
			if (hcFlipMirror.getResponseCode() == HttpConnection.HTTP_OK) {
				int iRecv = 0;
				while ((iRecv = isFlipMirror.read(bs,0,bs.length)) > 0)
					sb.append(new String(bs, 0, iRecv));
			}
			isFlipMirror.close();
			hcFlipMirror.close();
			isFlipMirror = null;
			osFlipMirror = null;
			hcFlipMirror = null;
			System.out.println("\nPTZ Command: Connection CLOSE\n");

			s = sb.toString(); // 取得所有資料

			String sFlip = null;  
			String sMirror = null; 
			// 讀取Reply資料並寫入flip & mirror
			if (s.length() > 0) {	    
				int iStartFlip = 0;
				int iStartMirror = 0;
				int iEndFlip = 0;
				int iEndMirror = 0;

				System.out.println(s);

				String sNameFlip = "Flip=";
				String sNameMirror ="Mirror="; 
				// Each key is handled on its own, so a reply holding only one of them updates only
				// that field.
				iStartFlip = s.indexOf(sNameFlip);
				iStartMirror = s.indexOf(sNameMirror); 
				if(iStartFlip >= 0) {
					iStartFlip += sNameFlip.length();
					iEndFlip = s.indexOf("<br>", iStartFlip);
					if (iEndFlip > 0)
						sFlip = s.substring(iStartFlip, iEndFlip);
					// Only the exact value "1" means true; any other value, or a missing "<br>"
					// that leaves sFlip null, stores false.
					bFlip = "1".equals(sFlip);
					System.out.println(sNameFlip + bFlip);
					setFlip(bFlip); 
				}
				if(iStartMirror >= 0) {	
					iStartMirror += sNameMirror.length();
					iEndMirror = s.indexOf("<br>", iStartMirror);
					if (iEndMirror > 0)
						sMirror = s.substring(iStartMirror, iEndMirror);
					bMirror = "1".equals(sMirror);
					System.out.println(sNameMirror + bMirror); 
					setMirror(bMirror);
				}
			}
			// Cleared only when no exception occurred.
			bGetFlipMirror = false;
		}
		catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		finally {

			if (isFlipMirror != null) {
				try {
					isFlipMirror.close();
					isFlipMirror = null;
				}
				catch (Exception ex) {
					System.out.print(ex.getMessage());
				}    
			}
			if (osFlipMirror != null) {
				try {
					osFlipMirror.close();
					osFlipMirror = null;
				}
				catch (Exception ex) {
					System.out.print(ex.getMessage());
				}
			}
			if (hcFlipMirror != null) {
				try {
					hcFlipMirror.close();
					hcFlipMirror = null;
				}
				catch (Exception ex) {
					System.out.print(ex.getMessage());
				}
			}
		}
	} 
}
