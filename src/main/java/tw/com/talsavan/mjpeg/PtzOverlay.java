package tw.com.talsavan.mjpeg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class draws the PTZ icon at the bottom center of the image.
 * It consists of:
 * - no icon
 * - camera icon (exit), arrow icons (pan/tilt) and zoom icon
 */
public final class PtzOverlay
{
	private Image exitIcon = null , leftIcon = null , rightIcon = null,
					upIcon= null, downIcon = null, selectIcon = null, 
					zoomInIcon = null, zoomOutIcon = null;
	
	private Image currentIcon = null;
	
	/**
	 * Set on reset and on every key. paint hides the icon once 5000 ms pass without an update.
	 */
	private long lastTouchTime = 0;
	
	private Main main = null;
	
	public PtzOverlay(Main main)
	{
		this.main = main;
		exitIcon = ImageLoader.loadImage("/img/ptz_exit.png");
		upIcon = ImageLoader.loadImage("/img/ptz_up.png");
		downIcon = ImageLoader.loadImage("/img/ptz_down.png");
		leftIcon = ImageLoader.loadImage("/img/ptz_left.png");
		rightIcon = ImageLoader.loadImage("/img/ptz_right.png");
		selectIcon = ImageLoader.loadImage("/img/ptz_select.png");
		zoomInIcon = ImageLoader.loadImage("/img/ptz_zoom_in.png");
		zoomOutIcon = ImageLoader.loadImage("/img/ptz_zoom_out.png");
		this.resetIdle();
	}
	
	public final void resetIdle()
	{
		// Shows the exit icon and restarts the idle timer.
		currentIcon = exitIcon;
		lastTouchTime = System.currentTimeMillis();
	}
	
	private void panLeft()
	{
		// Items used on getListPTZ: 0 stop, 1 left, 2 right, 3 up, 4 down, 5 zoom in, 6 zoom out.
		main.getListPTZ().selectItem(1);
		currentIcon = leftIcon;
	}
	
	private void panRight()
	{
		main.getListPTZ().selectItem(2);
		currentIcon = rightIcon;
	}
	
	private void tiltUp()
	{
		main.getListPTZ().selectItem(3);
		currentIcon = upIcon;
	}
	
	private void tiltDown()
	{
		main.getListPTZ().selectItem(4);
		currentIcon = downIcon;
	}

	private void stopPtz()
	{
		main.getListPTZ().selectItem(0);
		currentIcon = selectIcon;
	}

	private void zoomIn()
	{
		main.getListPTZ().selectItem(5);
		currentIcon = zoomInIcon;
	}


	private void zoomOut()
	{
		main.getListPTZ().selectItem(6);
		currentIcon = zoomOutIcon;
	}

	/**
	 * Keypad layout: 2 and 8 tilt, 4 and 6 pan, 5 stops, 3 and 9 zoom, 1 and 7 hide. Returns false
	 * for any other key so the caller can handle it.
	 */
	public final boolean handleKey(int code)
	{
		// Reset idle time for auto hide
		lastTouchTime = System.currentTimeMillis();
		switch (code)
		{
		case Canvas.KEY_NUM8:
			tiltDown();
			break;
		case Canvas.KEY_NUM4:
			panLeft();
			break;
		case Canvas.KEY_NUM6:
			panRight();
			break;
		case Canvas.KEY_NUM2:
			tiltUp();
			break;
		case Canvas.KEY_NUM5:
			stopPtz();
			break;
		case Canvas.KEY_NUM3:
			zoomIn();
			break;
		case Canvas.KEY_NUM9:
			zoomOut();
			break;
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM7:
			// Hide ptz overlay
			this.currentIcon = null;
			break;
		default:
			return false;
		}
		return true;
	}
	
	// Hot spot
	// [left x1, left y1, right x2, right y2, id]
	// id: 0: exit, 1: left, 2: right, 3: up, 4: down, 5: stop, 6: zoom in, 7: zoom out
	private int[][] hotspots = {
		{1, 1, 16, 13, 0},	// exit
		{17, 16, 25, 33, 1},// pan left
		{48, 17, 59, 33, 2},	// pan right
		{30, 4, 45, 13, 3},	// tilt up
		{28, 36, 45, 45, 4},	// tilt down
		{29, 17, 45, 32, 5},	// stop
		{64, 6, 78, 18, 6},	// zoom in
		{64, 33, 79, 45, 7}	// zoom out
		};

	/**
	 * The icon is centred at the bottom with a 10 px margin. For 240x320 and an 80x46 icon it is
	 * drawn at 80,264. The translation stays on g after return.
	 */
	public final void paint(Graphics g, int width, int height)
	{
		// Hide the icon after 5 seconds without input
		if (System.currentTimeMillis() - lastTouchTime > 5000)
			this.currentIcon = null;
		
		// Draw current focused icon
		if (currentIcon != null)
		{
			// Translate to image center and icon buttom
			g.translate(width / 2 - currentIcon.getWidth() / 2, height - currentIcon.getHeight() - 10);
			g.drawImage(currentIcon, 0, 0, Graphics.LEFT|Graphics.TOP);
		}
	}

	/**
	 * Requires a visible icon, since currentIcon is dereferenced. Taps are moved into icon-local
	 * space with the same offset as paint. With the icon at 80,264, a tap at 100,290 becomes
	 * 20,26, inside the pan-left box.
	 */
	protected final boolean handlePointer(int x, int y, int width, int height)
	{
		// Reverse-caculate image center and buttom
		int dx = width / 2 - currentIcon.getWidth() / 2;
		int dy = height - currentIcon.getHeight() - 10;
		// apply to x, y
		x -= dx;
		y -= dy;
		// Check hotspot
		for (int id = 0; id < hotspots.length; id++)
		{
			// Bounds are inclusive, and the first matching box in table order wins.
			if (hotspots[id][0] <= x && x <= hotspots[id][2] &&
				hotspots[id][1] <= y && y <= hotspots[id][3])
			{
				// Hotspot ids are not list item indices. Stop is hotspot 5 but item 0, and zoom is
				// 6 and 7 here but items 5 and 6.
				switch (hotspots[id][4])
				{
				case 0: // exit
					// The exit hotspot only changes the icon and sends no PTZ command.
					currentIcon = exitIcon;
					break;
				case 1: // pan left
					panLeft();
					break;
				case 2: // pan right
					panRight();
					break;
				case 3: // tilt up
					tiltUp();
					break;
				case 4: // tilt down
					tiltDown();
					break;
				case 5: // stop
					stopPtz();
					break;
				case 6: // zoom in
					zoomIn();
					break;
				case 7: // zoom out
					zoomOut();
					break;
				}
				return true;
			}
		}
		return false;
	}


}
