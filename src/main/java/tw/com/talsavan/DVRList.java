/*
 * Shows a selectable list of four-channel pages for the current site and remembers which page was
 * picked. CameraTypeIsDVR asks the device for its camera type over HTTP, decodes the channel
 * count, page count and DVR flag, and stores them. ChangeSaDVR then rebuilds the page labels from
 * the stored page count. Choosing an entry records the page, passes it to PTZControl.ChangePage,
 * shows the viewer and opens its video connection. reset clears the DVR flag, so getIsDVR reads
 * false after any rebuild until the query runs again.
 */
package tw.com.talsavan;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class DVRList extends List implements CommandListener {
	private static Main main = null;
	String[] saDVR = null;
	
	private String strPage = "";
	private String s = "";
	
	/**
	 * Index of the chosen page, kept when the list is rebuilt.
	 */
	private int iDVR = 0;
	
	private int mVideoCH = 0;
	private int totalpage = 0;
	private int totalch = 0;
	private boolean bIsDVR = false;
	
	public DVRList(Main _main, String title){
		super(title, Choice.IMPLICIT);
		
		main = _main;
		
		this.setCommandListener(this);
		
		s = main.GetResString("ViewerMenuChannel")+" ";
		
		saDVR = new String[] {
				s + "1 - 4", s + "5 - 8" , s + "9 - 12", s + "13 - 16"};
		
		reset();
	}
	
	public void Destroy(){
		deleteAll();
		main = null;
		saDVR = null;
	}
	
	public void reset(){
		bIsDVR = false;
		deleteAll();
		for (int i=0; i<saDVR.length; i++){
			append( saDVR[i], null );
		}
		// Clamps the remembered page to the new list, so page 3 in a two-entry list selects entry
		// 1.
		setSelectedIndex(Math.min(iDVR, saDVR.length - 1), true);
	}
	
	public int getDVR(){
		return iDVR;
	}
	
	public void setDVR(int i){
		iDVR = i;
		
			PTZControl controlPTZ = new PTZControl(main);

			System.out.println("iDVR = " + iDVR);
			controlPTZ.ChangePage( iDVR );
				
			// Indices 0 to 3 map to four-channel labels; any other index keeps the previous label.
			switch( iDVR ){
				case 0: strPage = "CH1 - CH4"; break;
				case 1: strPage = "CH5 - CH8"; break;
				case 2: strPage = "CH9 - CH12"; break;
				case 3: strPage = "CH13 - CH16"; break;
			}
			setPageLabel(strPage);
	}
	public void setPageLabel(String _sPage) {
		this.strPage = _sPage;
	}
	public String getPageLabel(){
		return this.strPage;
	}
	
	public void commandAction(Command _cmd, Displayable _disp) {
		// Both the app's select command and a direct implicit-list selection take this path.
		if (_cmd == main.cmdMainSelect || _cmd == List.SELECT_COMMAND) {
			setDVR( getSelectedIndex() );
			System.out.println( "getSelectedIndex() = "+getSelectedIndex() );
			main.switchDisplayable(null, main.getViewer());
			main.getViewer().OpenConnectionVideo();
		}else if( _cmd==main.cmdMainCancel ){
			main.switchDisplayable(null, main.getViewer());
		}
	}//end of method
	
	public String[] ChangeSaDVR(){
		// Before any successful type query, totalpage is 0 and the labels stay as they are. A page
		// count of 1 or any unlisted value gives a single entry, and 3 pages end with a lone
		// channel 9 to match the 9-channel case.
		if(totalpage != 0){
			if(gettotalpage()==2){
				s =main.GetResString("ViewerMenuChannel")+" ";
				saDVR = new String[] {
						s + "1 - 4", s + "5 - 8"};
			}else if(gettotalpage()==3){
				s =main.GetResString("ViewerMenuChannel")+" ";
				saDVR = new String[] {
						s + "1 - 4", s + "5 - 8", s +"9"};
			}else if(gettotalpage()==4){
				s =main.GetResString("ViewerMenuChannel")+" ";
				saDVR = new String[] {
						s + "1 - 4", s + "5 - 8" , s + "9 - 12", s + "13 - 16"};
			}else{
				s =main.GetResString("ViewerMenuChannel")+" ";
				saDVR = new String[] {s + "1 - 4"};
			}
		}
		reset();
		return saDVR;
		
	}//end of method
	
	// 查詢攝影機類型, 取得頻道數與是否為 DVR
	public void CameraTypeIsDVR(){
		String Byte4 = null;
		String Byte2 = null;
		HttpConnection hcDVR = null;
		InputStream  isDVR = null;
		OutputStream osDVR = null;
		
		String s;
		int iStartCameraType = 0;
		int iEndCameraType = 0;
		String sCameraType = null;
		String sNameCameraType = "CameraType=";
		
		StringBuffer sb = new StringBuffer();
		byte [] bs = new byte[ 512 ];
		
		try{	
			s = "http://" + main.getProviderSite().getCurrentSite().sHost + ":" + main.getProviderSite().getCurrentSite().iPort + "/GetCameraType.cgi" + main.getViewer().getExtensionParameters();

			hcDVR = (HttpConnection) Connector.open(s);
			hcDVR.setRequestMethod( HttpConnection.GET );
			String pw = main.getProviderSite().getCurrentSite().sAccount.trim() + ":" + main.getProviderSite().getCurrentSite().sPassword.trim();
			// An empty account and password give just ":", length 1, so the header is sent only
			// when at least one of them has text.
			if(pw.length() > 1){
				hcDVR.setRequestProperty("Authorization", "Basic " + Base64.Encode(pw.getBytes()));
			}
			isDVR = hcDVR.openInputStream();
			
			// The body is read only on a 200 response; any other code leaves the buffer empty, so
			// nothing is parsed.
			if ( hcDVR.getResponseCode() == HttpConnection.HTTP_OK ){
				int iRecv = 0;
				while ( (iRecv = isDVR.read(bs, 0, bs.length)) > 0 ){
					sb.append( new String(bs, 0, iRecv) );
				}//end while
			}//end if
			
				isDVR.close();		
				hcDVR.close();
				
				isDVR = null;
				osDVR = null;
				hcDVR = null;
				System.out.println("\nDVR Command: Connection CLOSE\n");
					
				s = sb.toString();	
				if(s.length()>0){
							iStartCameraType = 0;
							iEndCameraType = 0;
							sCameraType = null;
							
							System.out.println( s );			
							iStartCameraType = s.indexOf(sNameCameraType);
							if(iStartCameraType >= 0) {
								// The value runs from just after "CameraType=" up to the next
								// "<br>". It is parsed as decimal and then turned into hex.
								iStartCameraType += sNameCameraType.length();
								iEndCameraType = s.indexOf("<br>",iStartCameraType);
								if(iEndCameraType > 0) {
									sCameraType = s.substring(iStartCameraType, iEndCameraType);
									 int iValue = Integer.parseInt(sCameraType);
									 String sValue = Integer.toHexString(iValue);
									 
									 // Worked case: 262234 is hex 4005a, so Byte4 is "5a" and
									 // Byte2 is "4" (16 channels, 4 pages). A six-digit hex such
									 // as 14005a also gives Byte2 "4". Any other length leaves
									 // Byte2 null, so the parse below throws into the catch.
									 Byte4 =  sValue.substring( sValue.length() - 2 , sValue.length());
									 if((sValue.length()==6))
										 Byte2 =  sValue.substring( sValue.length()-5 ,  sValue.length()-4 );
									 else if((sValue.length()==5))
										 Byte2 =  sValue.substring( sValue.length()-5 ,  sValue.length()-4 );
									 
									int mVideoCH = Integer.parseInt(Byte2);
									// A digit outside 1 to 5 leaves totalch and totalpage at their
									// earlier values.
									switch(mVideoCH){
										case (1)://2 ch
											totalch = 2;
											totalpage = 1; 
											break;
										case (2)://4 ch
											totalch = 4;
											totalpage = 1; 
											break;
										case (3)://8 ch
											totalch = 8;
											totalpage = 2; 
											break;
										case (4)://16 ch
											totalch = 16;
											totalpage = 4; 
											break;
										case (5)://9 ch
											totalch = 9;
											totalpage = 3; 
											break;
									}//end of switch case 

									// In the example, Byte4 "5a" passes the first test, so the
									// device counts as a DVR; a leading 6 passes for any second
									// character from '0' up.
									if((Byte4.charAt(0) == '5') & (Byte4.charAt(1) >= 'a')){
										bIsDVR = true;
									}else 
										if((Byte4.charAt(0) == '6') & (Byte4.charAt(1) >= '0')){
											bIsDVR = true;
										}else
											bIsDVR = false;
											
									
									// Stores the local mVideoCH, which shadows the field of the
									// same name.
									setVideoCH(mVideoCH, totalch, totalpage);
									setIsDVR(bIsDVR);
								}//end if
							}//end if
				}//end of if
			}//end try
		catch(Exception e){
			System.out.println("connecting CameraTypeIsDVR Exception = " + e.getMessage() );	
			if( e.getMessage() == "Stream closed" || e.getMessage() == "Not connected" || 
					e.getMessage() == "General socket error"  ||  e.getMessage() == "Connection closed" ){
				CameraTypeIsDVR();//restart 
			}	
		}
	
	}		
	public void setIsDVR(boolean bIsDVR){
		System.out.println("bIsDVR..." + bIsDVR);
		this.bIsDVR = bIsDVR;
	}
	public boolean getIsDVR(){
		return this.bIsDVR;
	}
	
	
	public void setVideoCH(int _mVideoCH, int _iVideoch, int _totalpage){
		System.out.println("mVideoCH..." + _mVideoCH);
		System.out.println("totalch..." + _iVideoch);
		System.out.println("totalpage.." + _totalpage);
		this.mVideoCH = _mVideoCH;
		this.totalch = _iVideoch;
		this.totalpage = _totalpage;
	}
	public int getVideoCH(){
		return this.mVideoCH;
	}
	public int gettotalCH(){
		return this.totalch;
	}
	public int gettotalpage(){
		return this.totalpage;
	}
}
//end of class DVRList
