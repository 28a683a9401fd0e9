/*
 * Shows live camera frames in a J2ME canvas, one channel at a time or four channels tiled as a DVR
 * page, and handles this screen's menu commands, keys and touches. Each stream is an Activator
 * whose VideoEventHandler receives decoded-ready JPEG bytes; the handler stores them in imgJpeg
 * and calls Paint() for one scaled or cropped frame, or Paint(int) for one tile. Both painters
 * build an off-screen image, store it in showScreen and call repaint, and paint(Graphics) only
 * copies showScreen and adds icons. Host, port, channel, size index and credentials come from
 * main's current site, and SingleMode picks one stream or four.
 */
package tw.com.talsavan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This class is used to display the live video images
 *
 */
public class ViewerCanvas extends Canvas implements CommandListener {
	/**
	 * Pan step in pixels for each arrow key while an unscaled frame is larger than the canvas.
	 */
	private static final int VIEWER_STEP_X				= 16;
	private static final int VIEWER_STEP_Y				= 16;
	/**
	 * Key modes cycled by the star key in the order 0, 1, 2, 3, then back to 0; the mode picks
	 * what digit keys do and which icon paint draws.
	 */
	private static final int VIEWER_KEY_MODE				= 0;
	private static final int VIEWER_KEY_MODE_PTZ			= 1;
	private static final int VIEWER_KEY_MODE_SITE			= 2;
	private static final int VIEWER_KEY_MODE_CHANNEL		= 3;

	private boolean bDebug								= false;
	private Main main									= null;
	private boolean bFullScreen							= false;
	private boolean bSnapshot								= false;
	/**
	 * Size names indexed by the site's iImageSize to build the Size= URL parameter; for basic and
	 * premium only index 0 exists, so iImageSize must be 0 there.
	 */
	private String[] saImageSize							= null;
	/**
	 * Each row starts with a size name followed by the WxH strings that checkResolution matches;
	 * the row index is the iImageSize value it stores.
	 */
	private String[][] saResolution							= null;
	/**
	 * iX and iY are the top-left of the visible window into an unscaled frame; they stay within 0
	 * and the maxima computed in keyPressed, and ChangeSite resets them.
	 */
	private int iX										= 0;
	private int iY										= 0;
	/**
	 * Cached canvas size, read again after each full-screen toggle because the canvas size
	 * changes.
	 */
	private int iW										= 0;
	private int iH										= 0;
	/**
	 * Number of video slots and of channels per DVR page; page p covers channels (p-1)*4+1 to p*4.
	 */
	private final int MaxConnectNum						= 4;
	/**
	 * Non-null means video counts as connected, even after waitForEnd has emptied its slots; only
	 * CloseConnectionVideo sets it back to null.
	 */
	private Activator mVideoActivator[]					= null;
	private Activator mAudioActivator					= null;
	private VideoEventHandler mVideoHandler				= null;
	private AudioEventHandler mAudioHandler				= null;
	/**
	 * Graphics arrays that Paint(int) rebuilds on each pass; gViewer draws into nextImage and g
	 * into tmp.
	 */
	private Graphics gViewer[]							= null;
	private Graphics g[]								= null;
	private String sMsg									= "";
	/**
	 * Last frame decoded from the stream; null means only sMsg is painted. Paint() may replace it
	 * with its scaled copy.
	 */
	private Image imgJpeg								= null;
	private int rgbBackground							= 0x808080;
	private int iKeyMode								= VIEWER_KEY_MODE;
	private PTZControl controlPTZ						= null;
	private Image mImgPTZ								= null;
	private Image mImgSite								= null;
	private Image mImgChannel							= null;
	private Image mImgAudioEnable						= null;
	private Image mImgIconUp							= null;
	private Image mImgIconDown							= null;
	/**
	 * Image that paint(Graphics) copies to the screen; null until the first Paint, when paint
	 * fills the background instead.
	 */
	Image showScreen									= null;
	/**
	 * Canvas-sized buffer shared by Paint(int) and the page label; tiles stay in it across frames
	 * until Paint(0) clears it to white.
	 */
	Image nextImage										= Image.createImage(getWidth(), getHeight());
	/**
	 * Scratch image for the horizontal pass of Paint(int), recreated there to match the tile
	 * width.
	 */
	Image tmp											= Image.createImage(176, 240);

	/**
	 * Toggled by each touch outside the page-turn zones in DVR mode, choosing between
	 * pointerSingleScreen and pointerDVR on the next touch.
	 */
	private boolean bTileExpanded						= false;
	/**
	 * True streams only the site's channel into slot 0; false opens four streams for the current
	 * DVR page.
	 */
	private boolean SingleMode							= true;

	/**
	 * Loads the icons, any of which may be null, so paint checks each before drawing. Then picks
	 * the size list and background colour from main.iVersion, and creates the PTZ control and the
	 * two event handlers that later connections share.
	 */
	public ViewerCanvas(Main _main) {

		super();
		main = _main;
		// create Images
		mImgPTZ = Utility.LoadImage("/img/icon_ptz.png");
		mImgSite = Utility.LoadImage("/img/icon_site.png");
		mImgChannel	= Utility.LoadImage("/img/icon_channel.png");
		mImgAudioEnable	= Utility.LoadImage("/img/audio_enable.png");
		mImgIconUp = Utility.LoadImage("/img/icon_Up.png");
		mImgIconDown = Utility.LoadImage("/img/icon_Down.png");
		setCommandListener(this);
		// Basic and premium builds offer only QCIF; other builds offer all four size names.
		if( main.iVersion == Main.VERSION_BASIC || main.iVersion == Main.VERSION_PREMIUM) {
			saImageSize = new String[] { "qcif" };
		} 
		else {
			saImageSize = new String[] { "qcif", "cif", "vga", "d1" };
		}
		saResolution = new String[][] {
				{ "qcif", "160x120", "176x120", "176x128", "176x144" },
				{ "cif", "320x240", "352x240", "352x256", "352x288" },
				{ "vga", "640x480", "704x480", "704x576" },
				{ "d1", "720x480", "720x576" }};
		// get canvas size
		iW = getWidth();
		iH = getHeight();
		// set background color
		switch( main.iVersion ) {
		case Main.VERSION_STANDARD:
			rgbBackground = 0xC0;
			break;
		case Main.VERSION_PRO:
			rgbBackground = 0;
			break;
		default:
			rgbBackground = 0x808080;
			break;
		}
		controlPTZ = new PTZControl(main);
		// create event handers
		mVideoHandler = new VideoEventHandler();
		mAudioHandler = new AudioEventHandler();
	}

	public String[] getImageSize() {
		return saImageSize;
	}

	public String[][] getResolution() {
		return saResolution;
	}

	/**
	 * Does nothing beyond the status line when no video is connected. Otherwise it closes the
	 * video, waits half a second and reissues cmdViewConnect, which forces single mode, so a DVR
	 * page view comes back as one channel.
	 */
	public void reconnect() { // video
		showStatus();
		if( isConnectingVideo() ) {
			CloseConnectionVideo();
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			commandAction(main.cmdViewConnect, null);
		}
	}

	public void showStatus() {
		ShowMessage(getSiteString() + ", " + ConnectionStatusString(), true);
	}
	
	/**
	 * In DVR multi mode the label shows the DVR page label; otherwise it shows the site's channel
	 * number.
	 */
	public String getSiteString() {
		if(main.getListDVR().getIsDVR()&&!SingleMode){
			return main.GetResString("ViewerMsgCurrentSite") +
				main.getProviderSite().getCurrentSite().sSiteName + ", " +
				main.GetResString("ViewerMenuChannel") + ": " + main.getListDVR().getPageLabel();		
					}
					else{
					return main.GetResString("ViewerMsgCurrentSite") +
				main.getProviderSite().getCurrentSite().sSiteName + ", " +
				main.GetResString("ViewerMenuChannel") + ": " + main.getProviderSite().getCurrentSite().iChannel;
			
					}
	}

	/**
	 * Stops the image provider, then every video slot and the audio activator, blocking until each
	 * ends. main is nulled afterwards, so any later call that reaches main throws
	 * NullPointerException; this must be the last call on the canvas.
	 */
	public void Destroy() {
		System.out.println("\nViewer.Destroy()");
		main.DestroyProviderImage();
		waitForEnd();
		waitForEnd(mAudioActivator);
		main = null;
		saImageSize = null;
		saResolution = null;
		imgJpeg = null;
	}

	/**
	 * On BlackBerry this suffix is appended to every video and audio URL; other devices get
	 * nothing added.
	 */
	public String getExtensionParameters() {
		if(Main.DEVICE_TYPE_BLACK_BERRY == main.iDeviceType)
			return ";deviceside=true;ConnectionTimeout=3000";
		return "";
	}

	/**
	 * Commands are matched by identity against the fields on main; _disp is not read, and
	 * reconnect passes null for it.
	 */
	public void commandAction(Command _cmd, Displayable _disp) {
		if (_cmd == main.cmdMainExit || _cmd == main.cmdViewExit) {
			main.exitMIDlet();
		} 
		else if (_cmd == main.cmdViewInfo) {
			main.switchDisplayable(null, main.getViewInfo());
		} 
		else if (_cmd == main.cmdViewSiteList) {
			// A non-null frame makes Paint(0) clear nextImage to white before the screen is left.
			if (imgJpeg != null)
				Paint(0);
			// Both branches close video; only the target screen depends on whether the site store
			// opened.
			if (main.getProviderSite().open()) { // open success
				CloseConnectionVideo();
				main.switchDisplayable(null, main.getListSite());
			} else { // open fail
				CloseConnectionVideo();
				main.switchDisplayable(null, main.getSiteList());
			}
		} 
		else if (_cmd == main.cmdViewConnect) {
			// Connect always closes first, so pressing it while connected restarts the stream; it
			// forces single mode and calls FlipMirror on the PTZ list before opening.
			CloseConnectionVideo();
			SingleMode = true;
			main.getListPTZ().FlipMirror();
			OpenConnectionVideo();
		} 
		else if (_cmd == main.cmdViewDisconnect) {
			CloseConnectionVideo();
		} 
		else if (_cmd == main.cmdViewConnectAudio) {
			OpenConnectionAudio();
		} 
		else if (_cmd == main.cmdViewDisconnectAudio) {
			CloseConnectionAudio();
		} 
		else if (_cmd == main.cmdViewChannel) {
			// Stops the running video slots but keeps the array, so isConnectingVideo stays true
			// until CloseConnectionVideo runs.
			if(mVideoActivator!=null)
				waitForEnd();
			SingleMode = true;
			// The channel list only opens once a site is selected, meaning the site name is
			// non-empty.
			if ( main.getProviderSite().getCurrentSite().sSiteName.length() > 0 ) {
				main.switchDisplayable(null, main.getListChannel() );
			}
		}
		
		else if (_cmd == main.cmdViewPTZ) {
			if ( main.getProviderSite().getCurrentSite().sSiteName.length() > 0 ) {
				main.getListPTZ().GetPreset();
				main.switchDisplayable(null, main.getListPTZ() );
			}
		} 
		else if(_cmd == main.cmdViewSnapshot) {
			// The next DATA frame's raw bytes are written to the image provider once it reports
			// available, and the flag then clears.
			this.bSnapshot = true;
		} 
		else if (_cmd == main.cmdViewRecall) {
			// Recall only works while neither video nor audio is connected; otherwise the command
			// does nothing.
			if( !isConnecting() ) {
				if (main.getProviderImage().hasRecords()) {
					main.getViewSnapshot().InitImage();
					main.switchDisplayable(null, main.getViewSnapshot());
				} else {
					sMsg = main.GetResString("ViewerMsgNoSnapshot");
					Paint();
				}
			}
		} 
		else if (_cmd == main.cmdViewFullScreen) {
			// The display switch happens before setFullScreenMode, and iW/iH are read afterwards,
			// so later painting uses the new size.
			if( bFullScreen ) {
				bFullScreen = false;
			} else {
				bFullScreen = true;
			}
			main.switchDisplayable(null, main.getViewer());
			setFullScreenMode(bFullScreen);
			iW = getWidth();
			iH = getHeight();
			if( isConnectingVideo() )
				Paint();
		} 
		else if(_cmd == main.cmdViewLanguage) {
			main.getListLanguage().setLanguage(main.getCultureInfo().getLanguage());
			main.switchDisplayable(null, main.getListLanguage());
		} 
		else if(_cmd == main.cmdViewGPIO) {
			main.switchDisplayable(null, main.getListGPIO());
		} 
		else if(_cmd == main.cmdViewHelp) {
			main.switchDisplayable(null, main.getViewHelp());
		}
	else if(_cmd == main.cmdViewDVR) {
			if(mVideoActivator!=null)
				waitForEnd();
			// Re-evaluates the camera type first, since SingleMode is chosen from the result
			// before the streams are reopened.
			main.getListDVR().CameraTypeIsDVR();
			if( isConnecting() )
				CloseConnectionVideo();
			if(main.getListDVR().getIsDVR())
				SingleMode = false;
			else
				SingleMode = true;
			OpenConnectionVideo();
				}
		else if(_cmd == main.cmdViewReplacementDVRPage) {
			if(mVideoActivator!=null)
				waitForEnd();
			main.getListDVR().CameraTypeIsDVR();
			if(main.getListDVR().getIsDVR())
				SingleMode = false;
			else
				SingleMode = true;
			// Rebuilds the DVR list data only when it already exists, then shows the list instead
			// of reconnecting.
			if(main.getListDVR().saDVR!=null)
				main.getListDVR().ChangeSaDVR();
			main.switchDisplayable(null,main.getListDVR());
				}
		
	}

	/**
	 * The star key also falls through to the mode switch and the panning code below. In PTZ mode a
	 * key consumed by controlPTZ while video is connected returns early and skips panning.
	 */
	protected void keyPressed(int _iKeyCode) {                  
		if(_iKeyCode == Canvas.KEY_STAR){
			iKeyMode++;
				if(iKeyMode > VIEWER_KEY_MODE_CHANNEL)
					iKeyMode = VIEWER_KEY_MODE;
				repaint();
			}
		switch(iKeyMode) {
		case VIEWER_KEY_MODE_PTZ: // PTZ
			if(isConnectingVideo() && controlPTZ.keyPressed(_iKeyCode))
				return; // get key
			break;
		case VIEWER_KEY_MODE_SITE: // select site
			// Only digits 1 to 9 give a positive number; 0, star and other keys leave -1 and do
			// nothing in this mode.
			int iNum =-1;
			switch(_iKeyCode){
			case Canvas.KEY_NUM1: iNum = 1; break;
			case Canvas.KEY_NUM2: iNum = 2; break;
			case Canvas.KEY_NUM3: iNum = 3; break;
			case Canvas.KEY_NUM4: iNum = 4; break;
			case Canvas.KEY_NUM5: iNum = 5; break;
			case Canvas.KEY_NUM6: iNum = 6; break;
			case Canvas.KEY_NUM7: iNum = 7; break;
			case Canvas.KEY_NUM8: iNum = 8; break;
			case Canvas.KEY_NUM9: iNum = 9; break;
				}
			if( iNum > 0 ) {
				// The store is opened for the shortcut lookup and closed afterwards, whether a
				// site matched or not.
				main.getProviderSite().open();
				if(main.getProviderSite().FindSiteByShortcut(iNum) >= 0 ) {
					// A matching site is copied to current; reconnect then restarts video only if
					// it was connected.
					main.getProviderSite().CopyTempToCurrent();
					ChangeSite();
					reconnect();
					main.getSiteList().ReloadList(-1);
				}
			main.getProviderSite().close();
			}
			break;
		case VIEWER_KEY_MODE_CHANNEL: // select Channel
			iNum = -1;
			switch(_iKeyCode){
			case Canvas.KEY_NUM1: iNum = 1; break;
			case Canvas.KEY_NUM2: iNum = 2; break;
			case Canvas.KEY_NUM3: iNum = 3; break;
			case Canvas.KEY_NUM4: iNum = 4; break;
			case Canvas.KEY_NUM5: iNum = 5; break;
			case Canvas.KEY_NUM6: iNum = 6; break;
			case Canvas.KEY_NUM7: iNum = 7; break;
			case Canvas.KEY_NUM8: iNum = 8; break;
			case Canvas.KEY_NUM9: iNum = 9; break;
			   }
			if(iNum > 0){
				// The channel is set on the current site in memory and written back only when a
				// stored record has the same name. ChangeSite and reconnect then follow even when
				// no record matched.
				main.getProviderSite().getCurrentSite().iChannel=iNum;
				main.getProviderSite().open();
				int iRecordID = main.getProviderSite().FindSite(main.getProviderSite().getCurrentSite().sSiteName);
				if( iRecordID >= 0 ) // exists --> update
					main.getProviderSite().WriteSite(main.getProviderSite().getCurrentSite(), iRecordID);
			main.getProviderSite().close();
			ChangeSite();
			reconnect();
			}
			break;
		default: 
			break;
		}

		// Panning applies only to an unscaled, non-full-screen frame that exists.
		if(!main.getProviderSite().getCurrentSite().bFitToScreen && !bFullScreen && imgJpeg!=null) { // scale == false

			// Example: a 352x288 CIF frame on a 176x208 canvas gives iMaxWidth 176 and iMaxHeight
			// 288-10-208 = 70. DOWN from 64 adds 16 to get 80, which is clamped to 70.
			int iMaxWidth = Math.max( imgJpeg.getWidth() - getWidth(), 0 );
			int iMaxHeight = 0;
			// QCIF and CIF subtract 5 and 10 rows, matching the top rows that Paint skips.
			if(main.getProviderSite().getCurrentSite().iImageSize == Main.IMAGE_SIZE_QCIF) // qcif
				iMaxHeight = Math.max( imgJpeg.getHeight() - 5 - getHeight(), 0 );
			else if(main.getProviderSite().getCurrentSite().iImageSize == Main.IMAGE_SIZE_CIF) 
				iMaxHeight = Math.max( imgJpeg.getHeight() - 10 - getHeight(), 0 );
			else // other
				iMaxHeight = Math.max( imgJpeg.getHeight() - getHeight(), 0 );

			switch( getGameAction(_iKeyCode) ) {

			case Canvas.UP:
				if(iY > 0)
					iY -= VIEWER_STEP_Y;
				if(iY < 0)
					iY = 0;
				break;

			case Canvas.DOWN:
				if(iY < iMaxHeight)
					iY += VIEWER_STEP_Y;
				if(iY > iMaxHeight)
					iY = iMaxHeight;
				break;

			case Canvas.LEFT:
				if(iX > 0)
					iX -= VIEWER_STEP_X;
				if(iX < 0)
					iX = 0;
				break;

			case Canvas.RIGHT:
				if(iX < iMaxWidth)
					iX += VIEWER_STEP_X;
				if(iX > iMaxWidth)
					iX = iMaxWidth;
				break;
			}
			System.out.println("CH: " + main.getListChannel().getChannel() + ", X:" + iX + ", Y:" + iY + ", W:" + iMaxWidth + ", H:" + iMaxHeight );
			// Repaints after any key in this state, not only arrow keys.
			Paint();
		}
	}

	protected void keyRepeated(int _iKeyCode) {
		// Repeats are forwarded only on platforms that report repeat events.
		if( hasRepeatEvents() )
			keyPressed(_iKeyCode);
	}

	/**
	 * Blanks a 120x40 white box at the bottom left of nextImage and writes the page range for
	 * controlPTZ's page. On page 3 a video channel count of 5 shows just "CH9". The text uses
	 * grphViewer, a separate Graphics from the one set to white.
	 */
	public void drawPageLabel(){
		Graphics grphViewer = nextImage.getGraphics();
		Graphics g = nextImage.getGraphics(); 
		int pagech = controlPTZ.getPage();
		String strPage = ""; 
		g.setColor(0xffffff);
		g.fillRect(10,getHeight()-40, 120, 40);
		switch(pagech){
		case 1:strPage = "CH1 - CH4";break;
		case 2:strPage = "CH5 - CH8";break;
		case 3:
			if(main.getListDVR().getVideoCH()== 5)
				strPage = "CH9";
			else strPage = "CH9 - CH12";
			break;
		case 4:strPage = "CH13 - CH16";break;
		}
		grphViewer.drawString(strPage, 10, getHeight()-30, Graphics.LEFT|Graphics.TOP);
	}
	
	protected void pointerPressed(int x, int y) {
		
		try{
			// Touches do nothing until a frame exists; any exception is logged with its message.
			if(imgJpeg!=null){
				main.getListDVR().CameraTypeIsDVR();
				// Non-DVR cameras pass the touch, canvas size and frame size to the PTZ control.
				if(!main.getListDVR().getIsDVR()){
					controlPTZ.pointerPressed(x, y, getWidth(), getHeight(), imgJpeg.getWidth(), imgJpeg.getHeight());
			}
			// DVR turn page
		else if((((x >= iW-100) && (x <= iW-70)) ||
				((x >= iW-40) && (x <= iW-10)))
				&& ((y >= iH-60) && (y <= iH-10))) {
					// The page changes first, then the current streams are stopped.
					// OpenConnectionVideo then reads the new page, so the order matters.
					controlPTZ.pointerDVR(x, y, getWidth(), getHeight(), imgJpeg.getWidth(), imgJpeg.getHeight());
					waitForEnd();
					OpenConnectionVideo();
					Graphics grphViewer = nextImage.getGraphics();
					Graphics g = nextImage.getGraphics(); 
					int pagech = controlPTZ.getPage();
					String strPage = ""; 
					g.setColor(0xffffff);
					g.fillRect(10,getHeight()-40, 120, 40);
					switch(pagech){
					case 1:strPage = "CH1 - CH4";break;
					case 2:strPage = "CH5 - CH8";break;
					// Here the single "CH9" label is used when getVideoCH() returns 3.
					case 3:
						if(main.getListDVR().getVideoCH() == 3)
							strPage = "CH9";
						else strPage = "CH9 - CH12";
						break;
					case 4:strPage = "CH13 - CH16";break;
					}
					grphViewer.drawString(strPage, 10, getHeight()-30, Graphics.LEFT|Graphics.TOP);
		}
		else if(bTileExpanded){ 
			bTileExpanded=false;
			controlPTZ.pointerSingleScreen(x, y, imgJpeg.getWidth(), imgJpeg.getHeight());
		}
		else if(!bTileExpanded){
			bTileExpanded=true;
			controlPTZ.pointerDVR(x, y, getWidth(), getHeight(), imgJpeg.getWidth(), imgJpeg.getHeight());
		}
		}
		}catch(Exception e){Log.i("LiveViewer Exception = ",e.getMessage());}
	}

	protected void pointerPressed(int x, int y, int w, int h) {
		// Forwards the touch point with the canvas size to PTZ.
		controlPTZ.pointerPressed(x, y, getWidth(), getHeight() );
	}

	public void ShowMessage(String _sMsg, boolean _bClearScreen) {
		// With _bClearScreen false and a frame shown, the message is stored but only painted once
		// no frame is left.
		sMsg = _sMsg;
		if(_bClearScreen) // clear old image
			imgJpeg = null;
		if(imgJpeg == null) // no image
			Paint();
	}

	public void ShowError(String _sMsg) {
		ShowMessage( _sMsg, true);
	}

	public String ConnectionStatusString() {
		// Reflects the video state only; audio does not affect this text.
		return (isConnectingVideo() ? main.GetResString("ViewerMsgConnected") :
			main.GetResString("ViewerMsgDisconnected"));
	}

	public boolean isConnecting() {
		return ( isConnectingVideo() || isConnectingAudio() );
	}

	public boolean isConnectingVideo() {
		// True while the slot array exists, including after waitForEnd has emptied its slots.
		if (mVideoActivator != null)
			return true;
		else
			return false;
	}

	public boolean isConnectingAudio() {
		if (mAudioActivator != null)
			return true;
		else
			return false;
	}

	public String ChannelAndSize() {
		// The channel list is zero-based, so channel 1 reads entry 0; the frame size is appended
		// as " (WxH)".
		String s = main.getListChannel().getString( main.getListChannel().getChannel() - 1 );
		if(imgJpeg == null)
			s += main.GetResString("ViewerMsgNoImage");
		else
			s += " (" + imgJpeg.getWidth() + "x" + imgJpeg.getHeight() + ")";
		return s;
	}

	/**
	 * A named site shows the status line, which clears the frame. Then pan offsets and both PTZ
	 * states are reset, and a message is painted if no video is connected.
	 */
	public void ChangeSite() {
		if ( main.getProviderSite().getCurrentSite().sSiteName.length() > 0 ) {
			showStatus();
		} else {
			sMsg = main.GetResString("ViewerMsgNoSelectedSite");
		}
		main.getListChannel().setChannel( main.getProviderSite().getCurrentSite().iChannel );
		iX = 0;
		iY = 0;
		main.getListPTZ().reset();
		if(controlPTZ!=null)
			controlPTZ.reset();
		if( isConnectingVideo() == false ) // no connection
			ShowMessage(sMsg, true);
	}

	public void setFullScreen(boolean bFullScreen) {
		this.bFullScreen = bFullScreen;
	}

	public boolean getFullScreen() {
		return this.bFullScreen;
	}

	/**
	 * Builds a new canvas-sized image on each call and fills it with the background colour. It
	 * then draws either the wrapped message or the frame, scaled or cropped, and stores the result
	 * in showScreen.
	 */
	protected void Paint() {
		Image nextImagePaint = Image.createImage(getWidth(), getHeight());
		Graphics grphViewer = nextImagePaint.getGraphics();
		grphViewer.setColor(rgbBackground);
		grphViewer.fillRect(0, 0, getWidth(), getHeight());
		// only message, no image
		if(imgJpeg == null) { // no image
			// An empty message with no frame leaves showScreen unchanged, so the previous screen
			// stays up.
			if (sMsg.length() > 0 ) {
				Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				grphViewer.setFont(f);
				grphViewer.setColor(0xffffff);
				int iStringWidth = f.stringWidth(sMsg);
				int iStartPosX = 3;
				int iStartPosY = 3;
				// Wrapping grows each line until its width reaches the canvas width minus the
				// width of "zz", then backs off one character. Each line is drawn one font height
				// below the previous line, starting at (3, 3).
				if( iStringWidth >= getWidth() ) { // cross multi-line
					int iPos = 0; // start position
					int iLen = 0; // length of string
					int iWidth = getWidth() - f.stringWidth("zz");
					int iMsgLen = sMsg.length();
					int ilines = 0;
					while( (iPos + 1) <= iMsgLen ) {
						iLen = 0;
						while ( (iPos + iLen) <= iMsgLen && f.substringWidth(sMsg, iPos, iLen) < iWidth ) {
							iLen++;
						}
						iLen--; // decrease length
						grphViewer.drawSubstring(sMsg, iPos, iLen,
								iStartPosX, iStartPosY + (ilines * f.getHeight()), Graphics.LEFT | Graphics.TOP);
						iPos += iLen;
						ilines++;
					}
				} else {
					grphViewer.drawString(sMsg, iStartPosX, iStartPosY, Graphics.LEFT | Graphics.TOP);
				}
				grphViewer.setColor(rgbBackground);
				f = null;
				showScreen = nextImagePaint;
				repaint();
			}
		} else {
			// QCIF drops its first 5 rows and CIF its first 10; the scaling loops and drawRegion
			// offsets start below them.
			int wImg = imgJpeg.getWidth();
			int hImg = imgJpeg.getHeight();
			if(main.getProviderSite().getCurrentSite().iImageSize == Main.IMAGE_SIZE_QCIF)
				hImg -= 5;
			else if(main.getProviderSite().getCurrentSite().iImageSize == Main.IMAGE_SIZE_CIF)
				hImg -= 10;
			// Fit-to-screen or full screen scales; otherwise the frame is cropped at the pan
			// offset.
			if( main.getProviderSite().getCurrentSite().bFitToScreen || bFullScreen ) {
				int wNew;
				int hNew;
				if( bFullScreen ) { // fullscreen
					wNew = getWidth(); // full screen
					hNew = getHeight();
				} else { // not full screen
					// The width fit keeps the aspect ratio. A 352x288 CIF frame on iW=176 has hImg
					// 278, factor 0.5, and gives 176x139.
					float f = (float)iW / (float)wImg;
					wNew = (int)(wImg * f);
					hNew = (int)(hImg * f);
					System.out.println("\nFactor.: " + f);
				}
				setFullScreen(bFullScreen);
				// Nearest-neighbour column map: output column x reads source column x*wImg/wNew,
				// for example x=3 reads column 6 when 352 shrinks to 176.
				int[] iaPosX = new int[wNew];
				int x;
				int y=0;
				for(x = 0; x < wNew; x++)
					iaPosX[x] = (x * wImg / wNew);
					
				// Each output row copies one source row into iaLine with getRGB. In the CIF
				// example, y=10 reads row 10 + 10*278/139 = 30.
				int[] iaLine = new int[wImg]; // line buffer
				// Holds the whole scaled frame, wNew*hNew ints; full screen at 240x320 needs 76800
				// ints.
				int[] iaRGB = new int[wNew * hNew];
				try {
					Image tmpJpeg = imgJpeg;
					if(main.getProviderSite().getCurrentSite().iImageSize == Main.IMAGE_SIZE_QCIF) // qcif
					{
					for (y = 0; y < hNew; y++)
					{ // pixel Y
							tmpJpeg.getRGB(iaLine, 0, wImg, 0, 5 + (y * hImg / hNew), wImg, 1);
						for(x = 0; x < wNew; x++) { // pixel X
							iaRGB[y * wNew + x] = iaLine[iaPosX[x]];
						}
					}
					}
					else if( main.getProviderSite().getCurrentSite().iImageSize == Main.IMAGE_SIZE_CIF) // cif
					{
						for(y = 0; y < hNew; y++) { // pixel Y
							tmpJpeg.getRGB(iaLine, 0, wImg, 0, 10 + (y * hImg / hNew ), wImg, 1); 
							for(x = 0; x < wNew; x++) { // pixel X
								iaRGB[y * wNew + x] = iaLine[iaPosX[x]];
							}
						}
					}
					else
					{
						for (y = 0; y < hNew; y++) { // pixel Y
							tmpJpeg.getRGB(iaLine, 0, wImg, 0, (y * hImg / hNew), wImg, 1);
							for(x = 0; x < wNew; x++) { // pixel X
								iaRGB[y * wNew + x] = iaLine[iaPosX[x]];
							}
						}
						
					}
					// From here imgJpeg holds the scaled copy, so panning limits and
					// ChannelAndSize see the scaled size until the next frame arrives.
					imgJpeg = null;
					imgJpeg = Image.createRGBImage(iaRGB, wNew, hNew, true);
					if( imgJpeg != null) {
						// Mirror alone uses TRANS_MIRROR, flip alone uses TRANS_MIRROR_ROT180 (a
						// vertical flip), and both together use TRANS_ROT180.
						boolean bFlip = main.getListPTZ().getFlip();	// flip
						boolean bMirror = main.getListPTZ().getMirror();// mirror
						if(bFlip == false && bMirror == false) {
							grphViewer.drawImage(imgJpeg, 0, 0, Graphics.LEFT | Graphics.TOP);
						} else if(bFlip == false && bMirror == true) 
							grphViewer.drawRegion(imgJpeg, 0, 0, wNew, hNew, Sprite.TRANS_MIRROR, 0, 0, Graphics.LEFT | Graphics.TOP);
						else if(bFlip == true && bMirror == false)
							grphViewer.drawRegion(imgJpeg, 0, 0, wNew, hNew, Sprite.TRANS_MIRROR_ROT180, 0, 0, Graphics.LEFT | Graphics.TOP);
						else
							grphViewer.drawRegion(imgJpeg, 0, 0, wNew, hNew, Sprite.TRANS_ROT180, 0, 0, Graphics.LEFT | Graphics.TOP);
					}
				} catch (Exception e) {
					// A scaling failure is reported through main.ShowError, and the
					// background-only image is still shown below.
					e.printStackTrace();
					main.ShowError( "Image Scale Error: " + e.getMessage(), 0, null );
				}
				if(bDebug)
					System.out.println("\nScale: W: " + wImg + ", H: " + hImg + " --> W: " + wNew + ", H: " + hNew );
			} else { // not scale
				// The crop is at most the canvas size, taken from (iX, iY) plus the skipped top
				// rows, and drawn at the canvas origin with the same flip and mirror mapping as
				// above.
				boolean bFlip = main.listPTZ.getFlip();		
				boolean bMirror = main.listPTZ.getMirror();	
				if( main.getProviderSite().getCurrentSite().iImageSize == Main.IMAGE_SIZE_QCIF ) {//qcif
					if(bFlip == false && bMirror == false) {
						grphViewer.drawRegion(imgJpeg, iX, iY + 5, Math.min( wImg, iW ), Math.min( hImg, iH ), 
								Sprite.TRANS_NONE, 0, 0, Graphics.LEFT | Graphics.TOP);
					} else if(bFlip == false && bMirror == true) 
						grphViewer.drawRegion(imgJpeg, iX, iY + 5, Math.min( wImg, iW ), Math.min( hImg, iH ), 
								Sprite.TRANS_MIRROR, 0, 0, Graphics.LEFT | Graphics.TOP);
					else if(bFlip == true && bMirror == false)
						grphViewer.drawRegion(imgJpeg, iX, iY + 5, Math.min( wImg, iW ), Math.min( hImg, iH ), 
								Sprite.TRANS_MIRROR_ROT180, 0, 0, Graphics.LEFT | Graphics.TOP);
					else
						grphViewer.drawRegion(imgJpeg, iX, iY + 5, Math.min( wImg, iW ), Math.min( hImg, iH ),
								Sprite.TRANS_ROT180, 0, 0, Graphics.LEFT | Graphics.TOP);
				} else if( main.getProviderSite().getCurrentSite().iImageSize == Main.IMAGE_SIZE_CIF ) {//cif
					if(bFlip == false && bMirror == false)
						grphViewer.drawRegion(imgJpeg, iX, iY + 10, Math.min( wImg, iW ), Math.min( hImg, iH ), 
								Sprite.TRANS_NONE, 0, 0, Graphics.LEFT | Graphics.TOP);
					else if(bFlip == false && bMirror == true)
						grphViewer.drawRegion(imgJpeg, iX, iY + 10, Math.min( wImg, iW ), Math.min( hImg, iH ),
								Sprite.TRANS_MIRROR, 0, 0, Graphics.LEFT | Graphics.TOP);
					else if(bFlip == true && bMirror == false)
						grphViewer.drawRegion(imgJpeg, iX, iY + 10, Math.min( wImg, iW ), Math.min( hImg, iH ), 
								Sprite.TRANS_MIRROR_ROT180, 0, 0, Graphics.LEFT | Graphics.TOP);
					else
						grphViewer.drawRegion(imgJpeg, iX, iY + 10, Math.min( wImg, iW ), Math.min( hImg, iH ),
								Sprite.TRANS_ROT180, 0, 0, Graphics.LEFT | Graphics.TOP);
				} else {
					if(bFlip == false && bMirror == false) {
						grphViewer.drawRegion(imgJpeg, iX, iY, Math.min( wImg, iW ), Math.min( hImg, iH ), 
								Sprite.TRANS_NONE, 0, 0, Graphics.LEFT | Graphics.TOP);
					} else if(bFlip == false && bMirror == true) 
						grphViewer.drawRegion(imgJpeg, iX, iY, Math.min( wImg, iW ), Math.min( hImg, iH ), 
								Sprite.TRANS_MIRROR, 0, 0, Graphics.LEFT | Graphics.TOP);
					else if(bFlip == true && bMirror == false)
						grphViewer.drawRegion(imgJpeg, iX, iY, Math.min( wImg, iW ), Math.min( hImg, iH ), 
								Sprite.TRANS_MIRROR_ROT180, 0, 0, Graphics.LEFT | Graphics.TOP);
					else
						grphViewer.drawRegion(imgJpeg, iX, iY, Math.min( wImg, iW ), Math.min( hImg, iH ),
								Sprite.TRANS_ROT180, 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				if(bDebug)
					System.out.println("\nNo Scale: W: " + wImg + ", H: " + hImg );
			} //scale
			// Both the scaled and cropped paths publish the composed image only now, so paint
			// never shows a half-drawn frame.
			showScreen = nextImagePaint;
			repaint();
		}
	}

	protected void paint(Graphics g) {
		// Only copies the prepared image and adds overlays, so it stays cheap when repaint is
		// called often.
		if(showScreen!=null)
			g.drawImage(showScreen, 0, 0, Graphics.LEFT | Graphics.TOP);
		else {
			g.setColor(rgbBackground);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// The audio icon sits in the bottom-right corner whenever audio is connected.
		if(isConnectingAudio() && mImgAudioEnable != null)
			g.drawImage(mImgAudioEnable, getWidth() - mImgAudioEnable.getWidth(),
					getHeight() - mImgAudioEnable.getHeight(), Graphics.TOP | Graphics.LEFT);
		// The mode icon sits at x=10; all three modes use the channel icon's height for y, so the
		// icons line up.
		switch(iKeyMode) {
		case VIEWER_KEY_MODE_PTZ:
			if(mImgPTZ != null)
				g.drawImage(mImgPTZ, 10,
						getHeight() - mImgChannel.getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
		case VIEWER_KEY_MODE_SITE:
			if(mImgSite != null)
				g.drawImage(mImgSite, 10,
						getHeight() - mImgChannel.getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
		case VIEWER_KEY_MODE_CHANNEL:
			if(mImgChannel != null)
				g.drawImage(mImgChannel, 10,
						getHeight() - mImgChannel.getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
	}

	// draws one channel image into its quarter of the screen
	protected void Paint(int ch)
	{
		try{		
			// Tiles are half the frame size, or a third when the canvas is no wider than the
			// frame. A 176x144 frame gives 88x72 tiles on a 240-wide canvas and 58x48 on a
			// 176-wide one.
			int wImg = imgJpeg.getWidth();
			int hImg = imgJpeg.getHeight();
			int wNew = wImg/2;
			int hNew = hImg/2;
			if(getWidth() <= wImg){
				wNew = wImg/3;
				hNew = hImg/3;
			}
			// tmp is recreated at wNew by the full frame height unless the tile is exactly
			// 176x240.
			if(wNew != 176 || hNew != 240)
			tmp = Image.createImage(wNew, hImg);
			// Channel 0 only clears nextImage to white; no tile is drawn for it.
			if( ch == 0 ){
				Graphics gClearCanvas = nextImage.getGraphics();	
				gClearCanvas.setColor(0xffffff);
				gClearCanvas.fillRect(0,0, getWidth(), getHeight());
			}
			// Each pass that runs for a non-zero ch draws the frame for ch into the quadrant
			// chosen by ch, then publishes nextImage.
			for(int i=0;i<MaxConnectNum;i++)
			{	
				if(ch != 0) {
					gViewer = new Graphics[MaxConnectNum] ;
					g = new Graphics[MaxConnectNum] ;
				gViewer[i] = nextImage.getGraphics();
			g[i] = tmp.getGraphics();
			if(iW >= wImg) {
				// Channels 1, 5, 9 and 13 go top-left; the next channel in each group of four goes
				// top-right, then bottom-left, then bottom-right. Each offset is one tile plus a
				// 3-pixel gap, so with 88x72 tiles channel 6 starts at (91, 0).
				if(ch == 1 || ch == 5 || ch == 9 || ch == 13)
					gViewer[i].translate(0,0);
				else if(ch == 2 || ch == 6 || ch == 10 || ch == 14)
					gViewer[i].translate(wNew+3, 0);
				else if(ch == 3 || ch == 7 || ch == 11 || ch == 15)
					gViewer[i].translate(0, hNew+3);
				else if(ch == 4 || ch == 8 || ch == 12 || ch == 16)
					gViewer[i].translate(wNew+3, hNew+3);
				{
					// The horizontal shrink copies one column at a time through a 1-pixel clip.
					// The frame is shifted so that source column x*wImg/wNew lands on column x;
					// with 176 to 88, x=5 uses offset -5 and shows column 10.
					for(int x = 0; x < wNew; x++) { // pixel X
						g[i].setClip(x, 0, 1, hImg);
						g[i].drawImage(imgJpeg, x-(x*wImg/wNew), 0, Graphics.LEFT|Graphics.TOP);
					}
					// The vertical pass copies tmp row y*hImg/hNew to row y+10 of the tile, so
					// each tile starts 10 pixels down.
					for(int y = 0; y < hNew; y++) { // pixel Y
						gViewer[i].setClip(0, y+10, wImg, 1);
						gViewer[i].drawImage(tmp, 0, y-(y*hImg/hNew), Graphics.LEFT|Graphics.TOP);
					}
				}
			} else { // iW < wImg
				if(ch == 1 || ch == 5 || ch == 9 || ch == 13)
					gViewer[i].translate(0,0);
				else if(ch == 2 || ch == 6 || ch == 10 || ch == 14)
					gViewer[i].translate(wNew+3, 0);
				else if(ch == 3 || ch == 7 || ch == 11 || ch == 15)
					gViewer[i].translate(0, hNew+3);
				else if(ch==4 || ch == 8 || ch == 12 || ch == 16)
					gViewer[i].translate(wNew+3, hNew+3);
				for(int x = 0; x < wNew; x++) { // pixel X
					g[i].setClip(x, 0, 1, hImg);
					g[i].drawImage(imgJpeg, x-(x*wImg/wNew), 0, Graphics.LEFT|Graphics.TOP);
				}
				for(int y = 0; y < hNew; y++) {   // pixel Y
					gViewer[i].setClip(0, y+10, wImg, 1);
					gViewer[i].drawImage(tmp, 0, y-(y*hImg/hNew), Graphics.LEFT|Graphics.TOP);
				}
			}
				}
			if(bDebug)
				System.out.println("\nNo Scale: W: " + wImg + ", H: " + hImg );
			// Tiles from earlier frames stay in nextImage, so the four channels build up into one
			// grid as frames arrive.
			showScreen = nextImage;
			repaint();
			}
		} catch (Exception e) { 
			System.out.println("ViewerCanvas Paint(ch) Exception = " + e.getMessage());
			}
	}

	public void OpenConnectionVideo() {
		// A fresh slot array replaces the old one, so the caller must stop earlier activators
		// first, as commandAction and the page-turn touch do. With every slot in the new array
		// null, the waits below find nothing to stop.
		mVideoActivator = new Activator[MaxConnectNum];
		boolean ConnectClear = false;
		for(int i=0;i<MaxConnectNum;i++){
			if(mVideoActivator[i]!=null)
				waitForEnd();
			if(mVideoActivator[i]==null)
				ConnectClear= true;
			else
				ConnectClear = true;	    }
		
		if(mVideoActivator[0]!=null)
			waitForEnd();
		// Nothing is opened unless a site name is set; the slot array stays allocated either way.
		if(ConnectClear && main.getProviderSite().getCurrentSite().sSiteName.length() > 0 )
		{ // no connection && not empty
			if(!SingleMode){	
				// Page p requests channels (p-1)*4+1 to (p-1)*4+4, for example 5 to 8 on page 2.
				// Each receiver is given its channel number, which arrives as msg.ch and places
				// the tile.
				int Page	=	controlPTZ.getPage();
				for(int i=0;i<MaxConnectNum;i++)
				{
					String sVideoUrl = "http://" + main.getProviderSite().getCurrentSite().sHost + ":" +
							main.getProviderSite().getCurrentSite().iPort +
							"/GetData.cgi?Codec=jpeg&CH=" + (i+((Page-1)*4)+1) + 
							"&Size=" + saImageSize[main.getProviderSite().getCurrentSite().iImageSize] +
							getExtensionParameters();
					IReceiver mVideoReceiver = new VideoReceiver( sVideoUrl,
							main.getProviderSite().getCurrentSite().sAccount.trim(),
							main.getProviderSite().getCurrentSite().sPassword.trim() ,(i+((Page-1)*4)+1));
					mVideoReceiver.setEventHandler(mVideoHandler);
					mVideoActivator[i] = new Activator(mVideoReceiver);
					mVideoActivator[i].setEventHandler(mVideoHandler);
					// The status change is reported before start, so the UI shows connected before
					// the first event.
					main.onStatusChange(true, isConnectingAudio());
					mVideoActivator[i].start();
				}
			}
			else{
				// Single mode opens one stream on the site's channel in slot 0, and its receiver
				// gets no channel number.
				String sVideoUrl = "http://" + main.getProviderSite().getCurrentSite().sHost + ":" +
						main.getProviderSite().getCurrentSite().iPort +
						"/GetData.cgi?Codec=jpeg&CH=" + main.getProviderSite().getCurrentSite().iChannel + 
						"&Size=" + saImageSize[main.getProviderSite().getCurrentSite().iImageSize] +
						getExtensionParameters();
				IReceiver mVideoReceiver = new VideoReceiver( sVideoUrl,
						main.getProviderSite().getCurrentSite().sAccount.trim(),
						main.getProviderSite().getCurrentSite().sPassword.trim() );
				mVideoReceiver.setEventHandler(mVideoHandler);
				mVideoActivator[0] = new Activator(mVideoReceiver);
				mVideoActivator[0].setEventHandler(mVideoHandler);
				main.onStatusChange(true, isConnectingAudio());
				mVideoActivator[0].start();
			}
		}
	}

	public void CloseConnectionVideo() {
		// Stops every filled slot and waits for each, then drops the array so isConnectingVideo
		// turns false.
		if(mVideoActivator != null)	{
			waitForEnd();
			mVideoActivator = null;
			main.onStatusChange(false, isConnectingAudio());
			System.gc();
		}
		// The status line is shown even with no connection; it clears the current frame.
		showStatus();
	}

	public void OpenConnectionAudio() {
		// At most one audio stream exists, and it needs a site name. It requests GetStream.cgi for
		// the site's channel, then repaints so the audio icon appears.
		if( mAudioActivator == null && main.getProviderSite().getCurrentSite().sSiteName.length() > 0) {
			String sAudioUrl = "http://" + main.getProviderSite().getCurrentSite().sHost + ":" +
					main.getProviderSite().getCurrentSite().iPort +
					"/GetStream.cgi?Audio=0&CH=" + main.getProviderSite().getCurrentSite().iChannel +
					getExtensionParameters();
			IReceiver mAudioReceiver = new AudioReceiver( sAudioUrl,
					main.getProviderSite().getCurrentSite().sAccount.trim(),
					main.getProviderSite().getCurrentSite().sPassword.trim() );
			mAudioReceiver.setEventHandler(mAudioHandler);
			mAudioActivator = new Activator(mAudioReceiver);
			mAudioActivator.setEventHandler(mAudioHandler);
			main.onStatusChange(isConnectingVideo(), true);
			mAudioActivator.start();
			Paint();
		}
	}

	public void CloseConnectionAudio() {
		if(mAudioActivator != null) {
			// Audio is terminated without waiting for it to end; the reference is dropped at once.
			mAudioActivator.terminate();
			mAudioActivator = null;
			main.onStatusChange(isConnectingVideo(), false);
			System.gc();
			Paint();
		}
	}

	private void waitForEnd() {
		// The field is read once, and each filled slot is stopped in index order, blocking until
		// it reports terminated.
		Activator[] a = mVideoActivator;
		if(a == null)
			return;
		for(int i=0;i<MaxConnectNum;i++)
		{
			// Slots are filled from 0 upward, so the first empty slot ends the scan. A slot is
			// emptied before its activator is stopped, so the end that the activator reports is
			// not taken for a connection that ended by itself.
			Activator p = a[i];
			if(p == null)
				return;
			a[i] = null;
			waitForEnd(p);
		}
	}

	// True when obj is one of the activators that mVideoActivator holds.
	private boolean isVideoActivator(Object obj) {
		Activator[] a = mVideoActivator;
		// Matching is by identity; a null obj matches any slot already emptied.
		for(int i=0; a!=null && i<a.length; i++)
			if(a[i] == obj) return true;
		return false;
	}

	private void waitForEnd(Activator p) {
		if(p == null)
			return;
		// Asks the activator to stop, then polls every 5 ms with no time limit, blocking the
		// calling thread until it reports terminated.
		p.terminate();
		while( p.isTerminated() == false ) {
			try {
				Thread.sleep(5);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		p = null;
	}

	public class VideoEventHandler extends Handler {
		/**
		 * Synchronized, so frames from the four activators are decoded and painted one at a time
		 * into the shared imgJpeg and nextImage.
		 */
		public synchronized void handleMessage(Message msg) {
			if (msg.what == EventTypes.DATA) { // image data
				System.gc();
				try {
					// ch is 0 for a single-channel stream and the DVR channel number for a page
					// stream.
					int ch			= msg.ch;                         
						boolean isfullch	= controlPTZ.getFullch(); 
						boolean isTouchIconUp = controlPTZ.getTouchIconUp();
						boolean isTouchIconDown = controlPTZ.getTouchIconDown();
					    int iPage			= controlPTZ.getPage();
						byte[] byaImage	= new byte[0];
						int iTouchCh	= controlPTZ.getTouchDVR();
					System.out.println("..........................ch = " +ch);
				if( isConnecting() ) { // connecting
					// Normal view: channel 0 is painted full size and channels 1–4 as tiles; other
					// channels are dropped in this state.
					if(isfullch == false && isTouchIconUp == false && isTouchIconDown == false) { 
					if (ch >= 1 && ch <= 4) { 
							byaImage = (byte[]) msg.obj;
							imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
								Paint(ch);
					}else if (ch == 0){ //full screen
							byaImage = (byte[]) msg.obj;
							imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
							Paint();
						}
					}
					else if(isfullch == true) {
						if (ch == iTouchCh) { //full screen
							byaImage = (byte[]) msg.obj;
							imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
							Paint();
						}
					}else if(isTouchIconUp || isTouchIconDown){
						switch(iPage){
						case 1: 
							if (ch == 0){ //full screen
								byaImage = (byte[]) msg.obj;
								imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
								Paint();
							}
							else if (ch >= 1 && ch <= 4) {
								byaImage = (byte[]) msg.obj;
								imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
								Paint(ch);
							}
							break;
						case 2: 
							if (ch == 0){ //full screen
								byaImage = (byte[]) msg.obj;
								imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
								Paint();
							}
							else if (ch >= 5 && ch <= 8) {
								byaImage = (byte[]) msg.obj;
								imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
								Paint(ch);
							}
							break;
						case 3:  
							if (ch == 0){ //full screen
								byaImage = (byte[]) msg.obj;
								imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
								Paint();
							}
							else if (ch >= 9 && ch <= 12) {
								byaImage = (byte[]) msg.obj;
								imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
								Paint(ch);
							}
							break;
						case 4:  
							if (ch == 0){ //full screen
								byaImage = (byte[]) msg.obj;
								imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
								Paint();
							}
							else if (ch >= 13 && ch <= 16) {
								byaImage = (byte[]) msg.obj;
								imgJpeg = Image.createImage(byaImage, 0, byaImage.length);
								Paint(ch);
							}
							break;
						}
						}
				}
							
							
				// The page label is redrawn after each frame from a page stream unless both icon
				// flags are set.
				if(imgJpeg != null && ch != 0 && (isTouchIconUp == false || isTouchIconDown == false))	{
					drawPageLabel();		
				}
						// The snapshot stores this message's raw JPEG bytes, whatever the channel;
						// while the provider is unavailable the flag stays set for a later frame.
						if( bSnapshot && main.getProviderImage().isAvailable() ) {
							bSnapshot = false;
							byaImage = (byte[]) msg.obj;
					
							main.getProviderImage().write(byaImage, 0, byaImage.length);	
				}
				}catch (ArrayIndexOutOfBoundsException e) {e.printStackTrace();} 
				catch (NullPointerException e) { e.printStackTrace(); }
				catch (IllegalArgumentException e) { e.printStackTrace(); }
				catch (Exception e) { e.printStackTrace(); }
			} else if (msg.what == EventTypes.ACTION) { // connect status
				// Connect shows "site..." but keeps the current frame, and disconnect clears it;
				// messages from activators no longer held in a slot are ignored.
				if (msg.arg2 == Activator.ACTION_CONNECT) {
					if(isVideoActivator(msg.obj)) { // current video activator
						ShowMessage( getSiteString() + "...", false);
					}
				} 
				if ( msg.arg2 == Activator.ACTION_DISCONNECT) {
					if(isVideoActivator(msg.obj)) { // current video activator
						ShowMessage( getSiteString() + ", " + main.GetResString("ViewerMsgDisconnected"), true);
					}
				} 
				else if ( msg.arg2 == Activator.ACTION_RETRY ) { // retry
					// The retry count comes in msg.obj as an Integer; 0 is shown if it is anything
					// else. Retries from any activator are shown.
					int iRetry = 0;
					try {
						iRetry = ((Integer)msg.obj).intValue();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					String sMsg = main.GetResString("ViewerMsgReconnecting") + " " + iRetry;
					ShowMessage(sMsg, true);
				} else if ( msg.arg2 == Activator.ACTION_END ) { // terminate
					// An end from a held activator closes the whole video connection, including
					// the other page streams.
					if(isVideoActivator(msg.obj)) { // current video activator
						CloseConnectionVideo();
					}
				}
			} else if (msg.what == EventTypes.ERROR) { // error
				processErrorMessage(msg.arg2, msg.obj );
			}
		}
	}

	private class AudioEventHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == EventTypes.ERROR) { // error
				processErrorMessage(msg.arg2, msg.obj );
			} else if (msg.what == EventTypes.ACTION) { // connect status
				if ( msg.arg2 == Activator.ACTION_END ) { // audio terminate
					// Only the end of the current audio activator closes audio; ends from replaced
					// activators are ignored.
					if(msg.obj == mAudioActivator) { // current audio activator
						CloseConnectionAudio();
					}
				}
			}
		}
	}

	public void processErrorMessage(int errCode, Object obj)  {
		// A null message, as for HTTP_INTERRUPTED, shows nothing.
		String sErrorMsg = getErrorMessage(errCode, obj);
		if(sErrorMsg != null) {
			// Codes strictly between HTTP_RECONNECT and ERR_GENERAL go to main's error display;
			// all others replace the canvas frame with the message.
			if(ErrorCodes.ERR_GENERAL > errCode && errCode > ErrorCodes.HTTP_RECONNECT) {
				main.ShowError(sErrorMsg, 0, null);
			} else {
				ShowMessage(sErrorMsg, true);
			}
		}
	}
	
	public String getErrorMessage(int errCode, Object obj) {
		StringBuffer sb = new StringBuffer();
		// Known codes map to localized texts, unknown codes get the generic error text.
		// Interrupted I/O and invalid data add no text of their own.
		switch( errCode ) {
		case ErrorCodes.HTTP_IO_ERROR:
			sb.append(main.GetResString("ViewerMsgIOError"));
			break;
		case ErrorCodes.HTTP_SECURITY:
			sb.append(main.GetResString("ViewerMsgSecurityError"));
			break;
		case ErrorCodes.HTTP_CONNECTION_NOT_FOUND:
			sb.append(main.GetResString("ViewerMsgConnectionNotFound"));
			break;
		case ErrorCodes.HTTP_NO_INPUT_DATA:
			sb.append(main.GetResString("ViewerMsgNoInputData"));
			break;
		case ErrorCodes.HTTP_ILLEGAL_ARGUMENT:
			sb.append(main.GetResString("ViewerMsgIllegalArgumentError"));
			break;
		case ErrorCodes.ERR_DATA_INVALID_IMAGE_LENGTH:
			sb.append(main.GetResString("ViewerMsgInvalidImageLength"));
			break;
		case ErrorCodes.ERR_DATA_INVALID_IMAGE_SIZE:
			sb.append(main.GetResString("ViewerMsgInvalidImageSize"));
			break;
		case ErrorCodes.ERR_DATA_NOT_JEPG_IMAGE:
			sb.append(main.GetResString("ViewerMsgNotJpegImage"));
			break;
		case ErrorCodes.ERR_DATA_INVALID_AUDIO_LENGTH:
			sb.append(main.GetResString("ViewerMsgInvalidAudioLength"));
			break;
		case ErrorCodes.ERR_DATA_INVALID_AUDIO_SIZE:
			sb.append(main.GetResString("ViewerMsgInvalidAudioSize"));
			break;
		case ErrorCodes.ERR_DATA_UNSUPPORT_AUDIO_FORMAT:
			sb.append(main.GetResString("ViewerMsgUnsupportAudioFormat"));
			break;
		case ErrorCodes.ERR_ARRAY_INDEX_OUT_OF_BOUNDS:
		    sb.append(main.GetResString("ViewerMsgBufferOverflow"));
		    break;
		case ErrorCodes.HTTP_INTERRUPTED_IO:
		case ErrorCodes.HTTP_INVALID_DATA:
			break;
		case ErrorCodes.HTTP_INTERRUPTED:
			return null;
		default:
			sb.append(main.GetResString("ViewerMsgError"));
			break;
		}

		// Any detail object is appended after a space, for example the text followed by " " and
		// obj.toString().
		if (obj != null) {
			sb.append(" ");
			sb.append(obj.toString());
		}
		return sb.toString();
	}

	private void checkResolution(Image img) {
		if (img == null) return;
		// The frame is matched as a "WxH" string against every row; on a match the site's size
		// index becomes that row. For example 352x288 sets 1, the CIF row.
		String sRes = img.getWidth()+"x"+img.getHeight();
		if (main.getProviderSite().getCurrentSite().iImageSize < saResolution.length ) {
			for( int iR = 0; iR < saResolution.length; iR++ ) { // resolution
				String[] sa = saResolution[iR];
				for( int j = 0; j < sa.length; j++ ) {
					if( sa[j].compareTo(sRes) == 0 ) {
						main.getProviderSite().getCurrentSite().iImageSize = iR; 
						break;
					}
				}
			}
		}
	}
}
