package tw.com.talsavan.mjpeg;

import static org.junit.Assert.*;
import static tw.com.talsavan.Host.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MJPEG MIDlet booted in MicroEmulator, used as a person does against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MjpegMidletTest {
	static final List<String> log = new ArrayList<String>();
	static int port;
	static File photos;
	static Main main;

	@BeforeClass
	public static void boot() throws Exception {
		// The test expects the emulator's card root to lie under this home, so photos is where m06
		// finds the saved snapshot.
		File home = new File("target/home-mjpeg").getAbsoluteFile();
		photos = new File(home, ".microemulator/filesystem/card/photos");
		photos.mkdirs();
		// Deleting it first means the length check in m06 can only pass on a file written in this
		// run.
		new File(photos, "SNAPS00001.JPG").delete();
		System.setProperty("user.home", home.getPath());
		port = standIn(log, "--user", "admin", "--password", "pw");
		main = (Main) tw.com.talsavan.Host.boot("tw.com.talsavan.mjpeg.Main");
	}

	/**
	 * Keys go through the event thread, where the host delivers them, so screen changes they cause
	 * have finished on return.
	 */
	static void key(MjpegViewer viewer, int code) throws Exception {
		onEventThread(() -> viewer.keyPressed(code));
	}

	static void addSite(String name, String password, int sizeIndex, int channel) throws Exception {
		addSite(name, port, password, sizeIndex, channel);
	}

	/**
	 * A negative port leaves the port field empty, which the form refuses. sizeIndex picks the
	 * image size choice: as m02 and m03 show, 1 is requested as Size=cif and 0 as Size=qcif.
	 */
	static void addSite(String name, int port, String password, int sizeIndex, int channel) throws Exception {
		press(main.cmdAdd);
		shown(Form.class);
		main.tfldSiteName.setString(name);
		main.tfldHost.setString("127.0.0.1");
		main.tfldPort.setString(port < 0 ? "" : String.valueOf(port));
		main.tfldAccount.setString("admin");
		main.tfldPassword.setString(password);
		main.chgpImageSize.setSelectedIndex(sizeIndex, true);
		main.tfldChannel.setString(String.valueOf(channel));
		press(main.cmdMainOK);
	}

	/**
	 * Connected means a frame has arrived: the title then holds its size, e.g. "352x288". A
	 * refused connection ends in "(No Image)", which has no x.
	 */
	static void connect() throws Exception {
		press(main.cmdViewConnect);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getViewer().getImageTitle().contains("x");
			}
		});
	}

	@Test
	public void m01_startShowsWelcomeThenViewer() throws Exception {
		assertEquals("Live Viewer", shown(AboutForm.class).getTitle());
		shown(MjpegViewer.class);
	}

	@Test
	public void m02_siteListAddCopySelectConnectsWithStoredChannelAndSize() throws Exception {
		press(main.cmdViewSiteList);
		// The site list starts empty, so these row commands must change nothing, as the next line
		// checks.
		for (Command onRow : new Command[] {main.cmdEdit, main.cmdCopy, main.cmdDelete, javax.microedition.lcdui.List.SELECT_COMMAND})
			press(onRow);
		assertEquals(0, shown(javax.microedition.lcdui.List.class).size());
		addSite("NoPort", -1, "pw", 1, 3);
		assertEquals("No Input Data !", shown(Alert.class).getString());
		// The alert is current, so Cancel is sent to the input form directly to close it.
		onEventThread(() -> display().commandAction(main.cmdMainCancel, main.getFormInput()));
		addSite("Cam", "pw", 1, 3);
		// A second site named Cam is refused with an alert.
		addSite("Cam", "pw", 0, 1);
		assertTrue(current() instanceof Alert);
		onEventThread(() -> display().commandAction(main.cmdMainCancel, main.getFormInput()));
		addSite("Wrong", "bad", 0, 1);
		selectRow("Cam", main.cmdCopy);
		// Copying "Cam" opens the input form with the name "Cam_1".
		assertEquals("Cam_1", shown(Form.class) == main.getFormInput() ? main.tfldSiteName.getString() : null);
		press(main.cmdMainOK);
		selectRow("Cam_1", main.cmdDelete);
		press(main.cmdMainYes);
		selectRow("Cam", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(MjpegViewer.class);
		connect();
		// The stored channel 3 and size index 1 must reach the device as CH=3&Size=cif.
		request(log, "/GetData.cgi?Codec=jpeg&CH=3&Size=cif");
		assertEquals(" (352x288)", main.getViewer().getImageTitle().substring(main.getViewer().getImageTitle().indexOf(' ', 8)));
		press(main.cmdViewDisconnect);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !main.getViewer().isConnected();
			}
		});
	}

	@Test
	public void m03_wrongPasswordIsRefused() throws Exception {
		press(main.cmdViewSiteList);
		selectRow("Wrong", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(MjpegViewer.class);
		press(main.cmdViewConnect);
		request(log, "/GetData.cgi?Codec=jpeg&CH=1&Size=qcif");
		// Gives the 401 time to reach the viewer before its title is checked.
		Thread.sleep(1500);
		assertTrue(main.getViewer().getImageTitle().endsWith("(No Image)"));
		press(main.cmdViewDisconnect);
		press(main.cmdViewSiteList);
		selectRow("Cam", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(MjpegViewer.class);
	}

	@Test
	public void m03b_streamCutInsideAFrameShowsAnError() throws Exception {
		// Declares a 5000-byte frame but sends only 100 NUL bytes after it. Host.replies then
		// closes the socket, so the stream ends inside a frame.
		String reply = "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=--myboundary\r\n\r\n"
				+ "\r\n--myboundary\r\nContent-Type: image/jpeg;size=176x144\r\nContent-Length: 5000\r\n\r\n";
		press(main.cmdViewSiteList);
		addSite("Cut", replies((reply + new String(new char[100])).getBytes("ISO-8859-1")), "pw", 0, 1);
		selectRow("Cut", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(MjpegViewer.class);
		press(main.cmdViewConnect);
		assertEquals(" No Input Data !", shown(Alert.class).getString());
		// Clears the alert so the site list command is on screen again.
		main.getDisplay().setCurrent(main.getViewer());
		press(main.cmdViewSiteList);
		selectRow("Cam", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(MjpegViewer.class);
	}

	@Test
	public void m04_channelAndPtzAndPresets() throws Exception {
		connect();
		press(main.cmdViewChannel);
		// The channel rows read "<ViewerMenuChannel text> 2". The size stays cif from the Cam
		// site.
		selectRow(main.GetResString("ViewerMenuChannel") + " 2", javax.microedition.lcdui.List.SELECT_COMMAND);
		request(log, "/GetData.cgi?Codec=jpeg&CH=2&Size=cif");
		waitFor(() -> main.getViewer().getImageTitle().endsWith("2 (352x288)"));
		assertFalse(current() instanceof Alert);
		press(main.cmdViewPTZ);
		final PtzMenu ptz = shown(PtzMenu.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The menu grows once the GetPTZ reply, which names presets Preset0 to Preset9,
				// has been read.
				return ptz.size() > 7;
			}
		});
		assertTrue(ptz.getString(8), ptz.getString(8).contains("Preset1"));
		selectRow(main.GetResString("ViewerMenuPTZUp"), javax.microedition.lcdui.List.SELECT_COMMAND);
		// The PTZ move carries the channel and size now in use.
		request(log, "/SetPTZ.cgi?Dir=Up&CH=2&Size=cif");
	}

	@Test
	public void m05_overlayKeysAndTaps() throws Exception {
		MjpegViewer viewer = shown(MjpegViewer.class);
		key(viewer, Canvas.KEY_STAR);
		key(viewer, Canvas.KEY_NUM4);
		// The trailing & matches Dir=Left alone and not a longer direction name.
		request(log, "/SetPTZ.cgi?Dir=Left&");
		// The overlay is taken to be 80 pixels wide and 46 high, centred, 10 pixels above the
		// bottom. The taps at (52,25) and (70,10) inside it must send Right and ZoomIn.
		int x = viewer.getWidth() / 2 - 40, y = viewer.getHeight() - 46 - 10;
		onEventThread(() -> viewer.pointerPressed(x + 52, y + 25));
		request(log, "/SetPTZ.cgi?Dir=Right&");
		onEventThread(() -> viewer.pointerPressed(x + 70, y + 10));
		request(log, "/SetPTZ.cgi?Dir=ZoomIn&");
		key(viewer, Canvas.KEY_STAR);
		key(viewer, Canvas.KEY_STAR);
		// After two more star presses, key 1 must request channel 1 instead of a PTZ move.
		key(viewer, Canvas.KEY_NUM1);
		request(log, "/GetData.cgi?Codec=jpeg&CH=1&Size=cif");
		key(viewer, Canvas.KEY_STAR);
	}

	@Test
	public void m06_snapshotRecallSaveAs() throws Exception {
		connect();
		press(main.cmdViewSnapshot);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getProviderImage().isSaved();
			}
		});
		press(main.cmdViewDisconnect);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !main.getViewer().isConnected();
			}
		});
		press(main.cmdViewRecall);
		shown(SnapshotForm.class);
		// Sends the recalled snapshot's save-as dialog through the file browser: card, then
		// photos.
		press(main.cmdSnapNext);
		press(main.cmdSnapSaveAs);
		selectRow("card", javax.microedition.lcdui.List.SELECT_COMMAND);
		selectRow("photos", javax.microedition.lcdui.List.SELECT_COMMAND);
		Thread.sleep(500);
		shown(FileBrowser.class);
		press(main.cmdFileSave);
		press(main.cmdMainYes);
		assertEquals("Save Success", shown(Alert.class).getString());
		// SNAPS00001.JPG is the name the first saved snapshot must get. Anything over 100 bytes is
		// taken as a real JPEG.
		assertTrue(new File(photos, "SNAPS00001.JPG").length() > 100);
		main.getDisplay().setCurrent(main.getViewer());
	}

	@Test
	public void m07_fullScreenLanguageInfoHelp() throws Exception {
		shown(MjpegViewer.class);
		press(main.cmdViewFullScreen);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Full screen is detected by the canvas growing taller than 200 pixels. The second
				// press turns it off.
				return main.getViewer().getHeight() > 200;
			}
		});
		press(main.cmdViewFullScreen);
		press(main.cmdViewInfo);
		Form info = shown(AboutForm.class);
		assertTrue(info.size() > 3);
		press(main.cmdMainBack);
		press(main.cmdViewHelp);
		assertEquals("Site List", shown(HelpForm.class).get(0).getLabel());
		press(main.cmdMainBack);
		shown(MjpegViewer.class);
		press(main.cmdViewLanguage);
		selectRow("繁體中文", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(MjpegViewer.class);
		// After choosing Traditional Chinese, the command labels must switch language.
		assertEquals("連線", main.cmdViewConnect.getLabel());
	}

	@Test
	public void m08_exitEndsTheMidletAndTheLanguageStays() throws Exception {
		press(main.cmdViewExit);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return org.microemu.MIDletBridge.getCurrentMIDlet() != main;
			}
		});
		// A fresh Main, not booted, must read back the zh-TW language chosen in m07.
		Main next = new Main();
		assertEquals("zh-TW", next.getCultureInfo().getCurrentCode());
	}
}
