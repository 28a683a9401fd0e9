/*
 * Draws an on-screen pan/tilt/zoom control overlay and turns keypad presses and touches into
 * commands sent through main.getListPTZ(). Key digits and hits on the rectangle table call the
 * show helpers, which forward a PTZ code and sometimes swap the overlay image; paint hides the
 * overlay once five seconds pass without a key press or reset. Other pointer methods map a touch
 * on the live view to a pan direction by diagonal triangles, or a touch on a DVR grid to a channel
 * number and page. They store results in static fields that callers read back through the getters,
 * so all instances share mScreen, page, iLastTouch, TouchRange_DVR and the icon flags.
 */
package tw.com.talsavan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PTZControl {
	
	/**
	 * Action codes kept in column 4 of mRectPoints and dispatched by the hit-testing
	 * pointerPressed.
	 */
	private static final int ACTION_EXIT  = 0;

	private static final int ACTION_LEFT  = 1;
	private static final int ACTION_RIGHT = 2;
	private static final int ACTION_UP    = 3;
	private static final int ACTION_DOWN  = 4;
	
	private static final int ACTION_CENTER = 5;
	private static final int ACTION_ZOOM_IN=6;
	private static final int ACTION_ZOOM_OUT=7;
	
	private Image mImgExit = null;

	private Image mImgLeft  = null;
	private Image mImgRight = null;
	private Image mImgUp    = null;
	private Image mImgDown  = null;
	private Image mImgCenter= null;
	private Image mImgZoomIn = null;
	private Image mImgZoomOut = null;
	
	/**
	 * Image currently drawn, or null when the overlay is hidden; isShow and paint both test this.
	 */
	private static Image mScreen = null;
	
	/**
	 * Set by reset and keyPressed only; paint hides the overlay when more than MAX_WAIT_TIME (5000
	 * ms) has passed since then.
	 */
	private long lLastModifyTime = 0;
	
	private static final long MAX_WAIT_TIME = 5 * 1000;
	
	    private static final int ACTION_LEFT_UP = 1;
	    private static final int ACTION_RIGHT_UP= 2;
	    private static final int ACTION_LEFT_DOWN=3;
	    private static final int ACTION_RIGHT_DOWN=4;
	    /**
	     * Channel picked by the last grid or single-screen touch, read back through getTouchDVR.
	     */
	    private static int TouchRange_DVR = 0;
	    private Main main=null;
	    /**
	     * Last pan touch as 1 left, 2 right, 3 up, 4 down, or the last grid cell as 1 to 4 plus
	     * (page-1)*4.
	     */
	    private static int iLastTouch=0;
	    private boolean Fullch=false;
	    private static boolean TouchIconUp=false;
	    private static boolean TouchIconDown=false;
	    /**
	     * One-based DVR grid page, changed by the icon taps, ChangePage and both setTouchIcon
	     * methods.
	     */
	    private static int page = 1;
	    /**
	     * Derived from getVideoCH in pointerDVR; values outside 1 to 5 keep the previous count.
	     */
	    private int totalpage = 0;
	   
		// each row: left, top, right, bottom, action
		int[][] mRectPoints=
		{
		   /*	EXIT*/
		   { 1,  1, 16,13,  ACTION_EXIT},
		   /*	Left*/  
		   {17, 16, 25,33,  ACTION_LEFT},
		   /*  Right*/  
		   {48, 17, 59,33, ACTION_RIGHT},
		   /*	 Up   */
		   {30,  4, 45,13, ACTION_UP},
		   /*	Down */   
		   {28,  36,45,45,ACTION_DOWN},
		   /*	Center*/
		   {29,  17,45,32,ACTION_CENTER},
		   /*	ZoomIn*/
		   {64,  6, 78,18,ACTION_ZOOM_IN},
		   /* 	ZoomOut*/
		   {64, 33, 79,45,ACTION_ZOOM_OUT}
		   
		};
	
	/**
	 * Loads the eight overlay images, then reset shows the exit image and starts the timeout.
	 */
	public PTZControl(Main _main)
	{
		main=_main;
		mImgExit = Utility.LoadImage("/img/ptz_exit.png");

		mImgLeft = Utility.LoadImage("/img/ptz_left.png");
		mImgRight= Utility.LoadImage("/img/ptz_right.png");
		mImgUp   = Utility.LoadImage("/img/ptz_up.png");
		mImgDown = Utility.LoadImage("/img/ptz_down.png");
		
		mImgCenter=Utility.LoadImage("/img/ptz_select.png");
		mImgZoomIn=Utility.LoadImage("/img/ptz_zoom_in.png");
		mImgZoomOut=Utility.LoadImage("/img/ptz_zoom_out.png");
		
		reset();
	}
	
	public void reset()
	{
		mScreen = mImgExit;
		
		lLastModifyTime = System.currentTimeMillis();
	}
	/**
	 * Exit, center and zoom go through setPTZ and replace the shown image.
	 */
	private void showExit()
	{
		main.getListPTZ().setPTZ(PTZList.PTZ_EXIT);
		mScreen = mImgExit;
	}

	/**
	 * The four direction helpers go through setTouchPTZ and leave the shown image unchanged.
	 */
	private void showLeft()
	{
		main.getListPTZ().setTouchPTZ(PTZList.PTZ_LEFT);
	}
	
	private void showRight()
	{
		main.getListPTZ().setTouchPTZ(PTZList.PTZ_RIGHT);
	}
	
	private void showUp()
	{
		main.getListPTZ().setTouchPTZ(PTZList.PTZ_UP);
	}
	
	private void showDown()
	{
		main.getListPTZ().setTouchPTZ(PTZList.PTZ_DOWN);
	}
	
	private void showCenter()
	{
		main.getListPTZ().setPTZ(PTZList.PTZ_HOME);
		mScreen = mImgCenter;
	}
	
	private void showZoomIn()
	{
		main.getListPTZ().setPTZ(PTZList.PTZ_ZOOM_IN);
		mScreen = mImgZoomIn;
	}
	
	private void showZoomOut()
	{
		main.getListPTZ().setPTZ(PTZList.PTZ_ZOOM_OUT);
		mScreen = mImgZoomOut;
	}
	
	/**
	 * Phone-pad layout: 2, 4, 6 and 8 move, 5 goes home, 3 and 9 zoom, 1 and 7 hide. Any other key
	 * returns false so the caller can handle it.
	 */
	private boolean NumberkeyPressed(int keyCode)
	{
		switch(keyCode)
		{
			case '4':
				showLeft();
				break;
			case '6':
				showRight();
				break;
			case '2':
				showUp();
				break;
			case '8':
				showDown();
				break;
			
			case '5':
				showCenter();
				break;
			case '3':
				showZoomIn();
				break;
			case '9':
				showZoomOut();
				break;
			case '7':
				hide();
				break;
			case '1':
				hide();
				break;
			default:
				return false;
		}
		
		return true;
	}
	
	public boolean isShow()
	{
		if(mScreen!=null)
			return true;
		return false;
	}
	
	public void hide()
	{
		mScreen = null;
	}
	
	/**
	 * Every key, handled or not, restarts the timeout before dispatch.
	 */
	public boolean keyPressed(int keyCode)
	{
		lLastModifyTime = System.currentTimeMillis();
		return NumberkeyPressed(keyCode);
	}
	
	/**
	 * The timeout is checked before drawing so a stale overlay is not painted. The image is
	 * centred horizontally with its bottom 10 px above the bottom edge; for w=240, h=320 and an
	 * 80x46 image the origin moves to (80, 264). The translation is not undone here.
	 */
	public void paint(Graphics g, int w, int h)
	{
		if(System.currentTimeMillis() - lLastModifyTime > MAX_WAIT_TIME)
		{
			hide();
		}
		
		if(mScreen != null)
		{
			g.translate(w / 2 - mScreen.getWidth() / 2, h - mScreen.getHeight() - 10);
			g.drawImage(mScreen, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Shifts the touch by the same offset paint uses, then tests table rows in order with
	 * inclusive edges. With the 80x46 example, a touch at (85, 270) becomes (5, 6), inside the
	 * exit rectangle. When the overlay is hidden the offset is zero, so raw screen coordinates are
	 * tested.
	 */
	protected boolean pointerPressed(int x,int y, int w,int h)
	{	
		int iOffsetX = 0;
		int iOffsetY = 0;
		
		if(mScreen != null)
		{
			iOffsetX = w / 2 - mScreen.getWidth() / 2;
			iOffsetY = h - mScreen.getHeight() - 10;
		}
		
		int iPointX = x - iOffsetX;
		int iPointY = y - iOffsetY;
		
		System.out.println("iPointX,iPointY="+iPointX+","+iPointY);
		for(int i = 0; i < mRectPoints.length; i++)
		{
			if(mRectPoints[i][0] <= iPointX && iPointX <= mRectPoints[i][2] && mRectPoints[i][1] <= iPointY && iPointY <= mRectPoints[i][3])
			{
				switch(mRectPoints[i][4])
				{
					case ACTION_EXIT:
						showExit();
						return true;
					case ACTION_LEFT:
						showLeft();
						return true;
					case ACTION_RIGHT:
						showRight();
						return true;
					case ACTION_UP:
						showUp();
						return true;
					case ACTION_DOWN:
						showDown();
						return true;
					case ACTION_CENTER:
						showCenter();
						return true;
					case ACTION_ZOOM_IN:
						showZoomIn();
						return true;
					case ACTION_ZOOM_OUT:
						showZoomOut();
						return true;
					default:
				}
			}
		}
		
		return false;
	}


    
	// Picks a pan direction from which of the four triangles formed by the view's diagonals was touched
	public void pointerPressed(int x,int y,int w,int h,int iImgWidth,int iImgHeight) throws RuntimeException
		{
		try{
			 int imgW = iImgWidth;
			 int imgH = iImgHeight;
			if(main.getViewer().getFullScreen()){
				
					int screenX=w/2;
					int screenY=h/2;
					int DiffX=Math.abs(x-screenX);
					int DiffY=Math.abs(y-screenY);
					// FX_Value is zero on the diagonal from (w,0) to (0,h) and FY_Value on the one
					// from (0,0) to (w,h). For w=240, h=320, touch (230,160) gives FX=35200 and
					// FY=-35200, so right; touch (120,10) gives both negative, so up.
					int FX_Value=w*y+h*x-w*h;
					int FY_Value=w*y-h*x;	
				if(FX_Value>=0&&FY_Value<=0)
				{
					iLastTouch=2;
					// The distance from the centre is passed on before each direction is sent.
					main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
					showRight();
				}else if(FX_Value<0&&FY_Value<=0){
					iLastTouch=3;
					main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
					showUp();
				}else if(FX_Value<0&&FY_Value>0){
					iLastTouch=1;
					main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
					showLeft();
				}else{
					iLastTouch=4;
					main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
					showDown();
				}
			}else{
				// When the image is larger than the view in either dimension, the same split over
				// w and h is used.
				if (imgW > w || imgH > h) {
					
					if (imgW > w || imgH > h) {
						int screenX=w/2;
						int screenY=h/2;
						int DiffX=Math.abs(x-screenX);
						int DiffY=Math.abs(y-screenY);
						int FX_Value=w*y+h*x-w*h;
						int FY_Value=w*y-h*x;	
						if(FX_Value>=0&&FY_Value<=0)
						{
							iLastTouch=2;
							main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
							showRight();
						}else if(FX_Value<0&&FY_Value<=0){
							iLastTouch=3;
							main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
							showUp();
						}else if(FX_Value<0&&FY_Value>0){
							iLastTouch=1;
							main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
							showLeft();
						}else{
							iLastTouch=4;
							main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
							showDown();
						}
					
					}
				}else{
					int screenX=imgW/2;
					int screenY=(imgH-20)/2;
					int DiffX=Math.abs(x-screenX);
					int DiffY=Math.abs(y-screenY);
					// Here the diagonals span the image area from (0,20) to (imgW,imgH): FX_Value
					// is zero on the line from (0,imgH) to (imgW,20), FY_Value on the line from
					// (0,20) to (imgW,imgH).
					int FX_Value=imgW*y-(20-imgH)*x-imgW*imgH;
					int FY_Value=imgW*y-(imgH-20)*x-imgW*20;	
					if(FX_Value>=0&&FY_Value<=0)
					{
						iLastTouch=2;
						main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
						showRight();
					}else if(FX_Value<0&&FY_Value<=0){
						iLastTouch=3;
						main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
						showUp();
					}else if(FX_Value<0&&FY_Value>0){
						iLastTouch=1;
						main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
						showLeft();
					}else{
						iLastTouch=4;
						main.getListPTZ().setDiff(DiffX,DiffY,screenX,screenY);
						showDown();
					}
				}
			}

		}catch(Exception e){
			// Any exception is only printed. iLastTouch and setDiff may already have been updated by
			// then.
			System.out.println(e.toString());
		}
	}
	
	/**
	 * First picks a grid cell from the touch, then checks the page icons near the bottom-right
	 * corner. The previous icon is 70 to 100 px from the right edge and the next icon 10 to 40 px,
	 * each from 20 px above h to 10 px below it.
	 */
	public void pointerDVR(int x,int y,int iW,int iH,int wImg,int hImg){
		try{
			int DVRch=main.getListDVR().getVideoCH();
			int ch_puls=4;
	           int iposX=x;
	           int iposY=y;
	            int FXvalue=wImg/2;
	            int FYvalue=hImg/2+20;
	            int wNew=wImg/2;
	            int hNew=hImg/2;          
	        // When the view is not larger than the image in some dimension, cells are a third of
	        // the image instead of a half.
	        if(iW<=wImg||iH<=hImg){
	        	 FXvalue=wImg/3;
		         FYvalue=hImg/3+20;
		         wNew=wImg/3;
		         hNew=hImg/3;
	        }
	            switch(DVRch){
	            case 1:
	            	totalpage=1;
	            	break;
	            case 2:
	            	totalpage=1;
	            	break;
	            case 3:
	            	totalpage=2;
	            	break;
	            case 4:
	            	totalpage=4;
	            	break;
	            case 5:
	            	totalpage=3;
	            	break;
	            }
               // Inside the grid area, bottom-right gives 4, top-right 2, top-left 1, and anything
               // else 3, including points on the vertical split above the horizontal one. On page
               // 2, a top-right touch gives 2+4=6.
               if(iposX<wNew*2+3&&iposY<hNew*2+30){
            		
            	   if(iposX>=FXvalue&&iposY>=FYvalue){
        			
                	  iLastTouch=4+(page-1)*4;
            		}else if(iposX>FXvalue&&iposY<FYvalue){
            			
            			iLastTouch=2+(page-1)*4;
            		}else if(iposX<FXvalue&&iposY<FYvalue){
            			
            			iLastTouch=1+(page-1)*4;
            		}else{
            			
            			iLastTouch=3+(page-1)*4;
            		}
            	    // Grid touches mark the channel as coming from the full multi-channel view.
            	    setTouchDVR(iLastTouch,true);
            	  
               }else
            	   System.out.println("Not Touch DVR Range");
            
			if(iposX>=iW-100&&iposX<=iW-70){
			    if(iposY>=iH-20&&iposY<=iH+10){	
			    	// Steps back; page 1 or any page above totalpage goes to totalpage, so with
			    	// totalpage 3 page 1 becomes 3.
			    	if((page>1)&&(page<=totalpage)){
			    	--page;
			    	setTouchIconUp(true,page);
			    	}else{
			    	setTouchIconUp(true,totalpage);
			    	}
					}
			}else if(iposX>=iW-40&&iposX<=iW-10){
				if(iposY>=iH-20&&iposY<=iH+10){
				// Steps forward; the last page or any out-of-range page goes to 1.
				if(page>=1&&page<totalpage){
				++page;
				 setTouchIconDown(true,page);
				}else
				{
					setTouchIconDown(true,1);
				}
				}
			}else{
				System.out.println("Not Touch DVR Icon Range");
			}
			   
		}catch(Exception e){
			        System.out.println("Touch DVR Screen Exception = "+e.toString());
		}
	}
	
	/**
	 * A zero-based iDVR 0 to 3 below the DVR's total page count becomes page iDVR+1, and otherwise
	 * the page is set to that total; with a total of 3, iDVR 1 gives page 2 and iDVR 5 gives page
	 * 3.
	 */
	public void ChangePage(int iDVR){
		
		int TotalPage=main.getListDVR().gettotalpage();
		if(iDVR<TotalPage){
		
		switch(iDVR)
			{
			case 0:
				    page=1;
				    break;
			case 1:
				    page=2;
				    break;
			case 2:
				    page=3;
				 break;
			case 3:
				    page=4;
				 break;	
			}
		}
		else
			page=TotalPage;
		  setTouchIconUp(true,page);
	}
	
	
	/**
	 * Reuses iLastTouch from the last pan or grid touch, so the channel is the one chosen last,
	 * now marked as not from the grid.
	 */
	public void pointerSingleScreen(int iPosX,int iPosY,int mImg,int hImg){
		try{
			if(iPosX<=mImg&&iPosY<=hImg){
			// This reuses iLastTouch from the last pan or grid touch, so the channel is whatever
			// was selected last.
			setTouchDVR(iLastTouch,false);
			}else{		  
				System.out.println("Not Touch Single Screen Range");
			}
        }catch(Exception e){
		System.out.println("PointerSingleScreen Exception = "+e.getMessage());
		}
	}
	
	public void setTouchDVR(int s_dvrch,boolean isfullch){
		TouchRange_DVR=s_dvrch;
		Fullch=isfullch;
	}
	
	/**
	 * The page parameter shadows the static field, hence the class-qualified assignment.
	 */
	public void setTouchIconUp(boolean IconUp,int page){
		TouchIconUp=IconUp;
		PTZControl.page=page;
	}
	
	public void setTouchIconDown(boolean IconDown,int page){
		TouchIconDown=IconDown;
		PTZControl.page=page;
	}
	
	public int getPage(){
		return page;
	}
	
	public int getTouchDVR(){
		return TouchRange_DVR;
	}
	
	public boolean getFullch(){
		return Fullch;
	}
	
	public boolean getTouchIconUp(){
		return TouchIconUp;
	}
	
	public boolean getTouchIconDown(){
		return TouchIconDown;
	}
	
	
	/**
	 * Clearing mScreen also makes isShow return false and paint draw nothing.
	 */
	public void Destroy()
	{
		mImgExit=null;
		mImgUp=null;
		mImgDown=null;
		mImgLeft=null;
		mImgRight=null;
		mImgCenter=null;
		mImgZoomIn=null;
		mImgZoomOut=null;
		mScreen=null;
		
	}
}
