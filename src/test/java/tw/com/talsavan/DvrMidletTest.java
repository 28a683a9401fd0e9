/*
 * Drives the DVR MIDlet end to end inside MicroEmulator: boot points user.home at target/home-dvr,
 * starts two servers with standIn that log requests into dvrLog and camLog, reserves a port nobody
 * listens on, and boots Main. The tests run in name order and build on one another: j02 creates
 * the DVR, Cam and Closed sites that later tests select, and the current site, channel, image
 * size, connection and language carry over from test to test, so running one alone or renaming it
 * out of order breaks the rest. Helpers turn UI actions into calls on Main's commands and screens,
 * and request checks a log for an expected path.
 */
package tw.com.talsavan;

import static org.junit.Assert.*;
import static tw.com.talsavan.Host.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The DVR MIDlet booted in MicroEmulator, used as a person does against the stand-ins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DvrMidletTest {
	/**
	 * Passed to standIn at boot; request(dvrLog, path) and request(camLog, path) later check that
	 * a request containing that path arrived.
	 */
	static final List<String> dvrLog = new ArrayList<String>(), camLog = new ArrayList<String>();
	/**
	 * closedPort comes from freePort and becomes the "Closed" site, whose connect is expected to
	 * fail with "IO Error !".
	 */
	static int dvrPort, camPort, closedPort;
	static File photos;
	static Main main;

	@BeforeClass
	public static void boot() throws Exception {
		File home = new File("target/home-dvr").getAbsoluteFile();
		photos = new File(home, ".microemulator/filesystem/card/photos");
		photos.mkdirs();
		// Removes a file left by an earlier run, so j07's size check can only pass on this run's
		// save.
		new File(photos, "SNAPS00001.JPG").delete();
		// Must be set before Host.boot so the emulator's storage lands under target/home-dvr; j18
		// relies on it by building a second Main that reads the saved language and site.
		System.setProperty("user.home", home.getPath());
		dvrPort = standIn(dvrLog);
		// The camera flags matter in j10, where the Cam site's frames are expected to draw
		// flipped.
		camPort = standIn(camLog, "--camera", "--flip");
		closedPort = freePort();
		main = (Main) Host.boot("tw.com.talsavan.Main");
	}

	/**
	 * getCommands is not public on Displayable, so it is read by reflection; tests use it to see
	 * whether Connect or Disconnect is currently offered.
	 */
	static Vector commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	/**
	 * Key and pointer events go through onEventThread so the canvas handles them on the emulator's
	 * event thread, as it would for real input.
	 */
	static void key(int code) throws Exception {
		onEventThread(() -> main.viewViewer.keyPressed(code));
	}

	static void tap(int x, int y) throws Exception {
		onEventThread(() -> main.viewViewer.pointerPressed(x, y));
	}

	static void addSite(String name, int port, int channel, int shortcut) throws Exception {
		press(main.cmdAdd);
		shown(Form.class);
		main.tfldSiteName.setString(name);
		main.tfldHost.setString("127.0.0.1");
		main.tfldPort.setString(String.valueOf(port));
		main.tfldChannel.setString(String.valueOf(channel));
		main.chgpShortcut.setSelectedIndex(shortcut, true);
		press(main.cmdMainOK);
	}

	/**
	 * Rows go into a TreeSet, so the result is sorted and independent of list order, e.g. "[ Cam ,
	 * Shortcut: 1,  DVR]"; identical rows collapse into one.
	 */
	static String rows() throws Exception {
		javax.microedition.lcdui.List list = shown(javax.microedition.lcdui.List.class);
		java.util.TreeSet<String> rows = new java.util.TreeSet<String>();
		for (int i = 0; i < list.size(); i++)
			rows.add(list.getString(i));
		return rows.toString();
	}

	static void useSite(String name) throws Exception {
		press(main.cmdViewSiteList);
		selectRow(name, javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(ViewerCanvas.class);
	}

	/**
	 * Waits until ChannelAndSize reports a size such as 176x144, which is how the tests tell that
	 * frames have started arriving.
	 */
	static void connect() throws Exception {
		press(main.cmdViewConnect);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.viewViewer.ChannelAndSize().contains("x");
			}
		});
	}

	/**
	 * Returns the text of the first item whose label matches, or null if none does; a matching
	 * item that is not a StringItem throws ClassCastException.
	 */
	static String item(Form form, String label) {
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return ((StringItem) form.get(i)).getText();
		return null;
	}

	@Test
	public void j01_startShowsWelcomeThenViewer() throws Exception {
		InfoForm welcome = shown(InfoForm.class);
		assertEquals("Live Viewer", welcome.getTitle());
		assertEquals("1.0.0  Pro", item(welcome, "Live Viewer"));
		shown(ViewerCanvas.class);
	}

	@Test
	public void j02_siteListAddEditCopyDeleteSelect() throws Exception {
		press(main.cmdViewSiteList);
		// Edit, Copy, Delete and Select are pressed on the empty list first; none of them may add
		// a row or leave the list.
		for (Command onRow : new Command[] {main.cmdEdit, main.cmdCopy, main.cmdDelete, javax.microedition.lcdui.List.SELECT_COMMAND})
			press(onRow);
		assertEquals("[]", rows());
		addSite("DVR", dvrPort, 2, 1);
		addSite("Cam", camPort, 1, 1);
		// Both sites were saved with shortcut index 1, yet only Cam, the later one, shows it, so
		// saving a shortcut takes it away from the site that held it.
		assertEquals("[ Cam , Shortcut: 1,  DVR]", rows());

		press(main.cmdAdd);
		main.tfldSiteName.setString("NoPort");
		// An empty port is refused with an alert; Cancel is then dispatched straight to formInput
		// to leave the form.
		main.tfldPort.setString("");
		press(main.cmdMainOK);
		assertEquals("No Input Data !", shown(Alert.class).getString());
		onEventThread(() -> display().commandAction(main.cmdMainCancel, main.formInput));

		addSite("DVR", dvrPort, 1, 0);
		assertTrue(current() instanceof Alert);
		assertEquals(" Duplicated Site Name !", ((Alert) current()).getString());
		onEventThread(() -> display().commandAction(main.cmdMainCancel, main.formInput));
		// The duplicate name was refused, so the list still holds only DVR and Cam.
		assertEquals(2, shown(javax.microedition.lcdui.List.class).size());

		selectRow("Cam", main.cmdCopy);
		// Copy opens the input form with the name suffixed "_1"; the copy gets the closed port so
		// it can be tested as an unreachable site.
		assertEquals("Cam_1", shown(Form.class) == main.formInput ? main.tfldSiteName.getString() : null);
		main.tfldPort.setString(String.valueOf(closedPort));
		press(main.cmdMainOK);
		selectRow("Cam_1", main.cmdEdit);
		shown(Form.class);
		assertEquals(String.valueOf(closedPort), main.tfldPort.getString());
		main.tfldSiteName.setString("Closed");
		press(main.cmdMainOK);
		addSite("Tmp", dvrPort, 1, 0);
		selectRow("Tmp", main.cmdDelete);
		press(main.cmdMainYes);
		// Closed, the copy saved last, now holds shortcut 1, and Cam has lost it, which matches
		// the rule seen above.
		assertEquals("[ Cam,  Closed , Shortcut: 1,  DVR]", rows());

		selectRow("DVR", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(ViewerCanvas.class);
		assertEquals("DVR", main.getProviderSite().getCurrentSite().sSiteName);
		// The DVR site was added on channel 2, so the connect in j03 requests CH=2.
		assertEquals(2, main.getProviderSite().getCurrentSite().iChannel);
	}

	@Test
	public void j03_connectShowsFramesThenDisconnect() throws Exception {
		connect();
		// Default image size gives Size=qcif, and the info form is expected to report 176x144.
		request(dvrLog, "/GetData.cgi?Codec=jpeg&CH=2&Size=qcif");
		assertTrue(commands(main.viewViewer).contains(main.cmdViewDisconnect));
		press(main.cmdViewInfo);
		Form info = shown(InfoForm.class);
		assertTrue(item(info, "Channel / Size"), item(info, "Channel / Size").endsWith("(176x144)"));
		press(main.cmdMainBack);
		shown(ViewerCanvas.class);
		press(main.cmdViewDisconnect);
		assertFalse(main.viewViewer.isConnectingVideo());
		assertTrue(commands(main.viewViewer).contains(main.cmdViewConnect));
	}

	@Test
	public void j04_closedPortShowsErrorAndOffersConnect() throws Exception {
		useSite("Closed");
		// refusal returns the alert text; useSite then reselects DVR so the next tests start from
		// it.
		String message = refusal();
		assertTrue(message, message.startsWith("IO Error !"));
		useSite("DVR");
	}

	/**
	 * Reads the alert shown after Connect, then waits until the viewer has stopped and offers
	 * Connect again before putting the viewer back on screen.
	 */
	static String refusal() throws Exception {
		press(main.cmdViewConnect);
		String message = shown(Alert.class).getString();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !main.viewViewer.isConnectingVideo() && commands(main.viewViewer).contains(main.cmdViewConnect);
			}
		});
		Thread.sleep(500);
		main.getDisplay().setCurrent(main.viewViewer);
		shown(ViewerCanvas.class);
		return message;
	}

	@Test
	public void j04b_siteRulesAndTheDevicesRefusals() throws Exception {
		// This server requires admin/pw and has four channels; the site is created with channel
		// 20.
		int authPort = standIn(new ArrayList<String>(), "--user", "admin", "--password", "pw", "--channels", "4");
		press(main.cmdViewSiteList);
		addSite("Auth", authPort, 20, 0);
		selectRow("Auth", main.cmdEdit);
		shown(Form.class);
		// Channel 20 is saved as 16 and, below, channel 0 is saved as 1, so the form keeps the
		// channel within 1 to 16.
		assertEquals("16", main.tfldChannel.getString());
		main.tfldChannel.setString("0");
		press(main.cmdMainOK);
		selectRow("Auth", main.cmdEdit);
		shown(Form.class);
		assertEquals("1", main.tfldChannel.getString());
		main.tfldChannel.setString("5");
		main.tfldAccount.setString("admin");
		main.tfldPassword.setString("pw");
		press(main.cmdMainOK);
		selectRow("Auth", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(ViewerCanvas.class);
		// MicroEmulator's connection throws on any refusal, so the alert shows the host's message.
		String notFound = refusal();
		// With correct credentials but channel 5 on a four-channel device, the refusal names CH=5
		// and is not a 401.
		assertTrue(notFound, notFound.contains("CH=5") && !notFound.contains("401"));
		press(main.cmdViewSiteList);
		selectRow("Auth", main.cmdEdit);
		shown(Form.class);
		main.tfldChannel.setString("1");
		main.tfldPassword.setString("bad");
		press(main.cmdMainOK);
		selectRow("Auth", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(ViewerCanvas.class);
		// With channel 1 and a wrong password the refusal is a 401.
		assertTrue(refusal().contains("401"));
		useSite("DVR");
	}

	@Test
	public void j05_channelReconnectsOnIt() throws Exception {
		connect();
		press(main.cmdViewChannel);
		// Channel rows are the localized "ViewerMenuChannel" label followed by the number.
		selectRow(main.GetResString("ViewerMenuChannel") + " 5", javax.microedition.lcdui.List.SELECT_COMMAND);
		request(dvrLog, "/GetData.cgi?Codec=jpeg&CH=5&Size=qcif");
		assertEquals(5, main.getProviderSite().getCurrentSite().iChannel);
	}

	@Test
	public void j06_ptzListsPresetsAndSendsLeft() throws Exception {
		connect();
		press(main.cmdViewPTZ);
		final javax.microedition.lcdui.List ptz = shown(PTZList.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The PTZ list fills asynchronously; 17 rows means the presets have loaded, with
				// preset 3 expected at index 10.
				return ptz.size() == 17;
			}
		});
		assertEquals("P3:Preset3", ptz.getString(10));
		selectRow("Left", javax.microedition.lcdui.List.SELECT_COMMAND);
		// The PTZ request carries the current channel 5 and image size qcif from the earlier
		// steps.
		request(dvrLog, "/SetPTZ.cgi?Dir=Left&CH=5&Size=qcif");
	}

	@Test
	public void j07_snapshotImageSaveAs() throws Exception {
		press(main.cmdViewDisconnect);
		press(main.cmdViewRecall);
		// Recall with no snapshot taken keeps the viewer on screen.
		assertTrue(current() instanceof ViewerCanvas);
		connect();
		press(main.cmdViewSnapshot);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getProviderImage().hasRecords();
			}
		});
		press(main.cmdViewDisconnect);
		press(main.cmdViewRecall);
		shown(SnapForm.class);
		press(main.cmdSnapNext);
		press(main.cmdSnapPrevious);
		press(main.cmdSnapSaveAs);
		final FolderSelector folders = shown(FolderSelector.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				folders.setDirPath("file:///card");
				Thread.sleep(300);
				return rows().contains("photos");
			}
		});
		selectRow("photos", javax.microedition.lcdui.List.SELECT_COMMAND);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.listFolderSelector.getSelectDirPath().endsWith("card/photos/") && current() == main.listFolderSelector;
			}
		});
		press(main.cmdFileSave);
		// Yes confirms the save; the success alert and a file over 100 bytes on disk are both
		// required.
		press(main.cmdMainYes);
		Alert done = shown(Alert.class);
		assertEquals("Save Success", done.getString());
		File saved = new File(photos, "SNAPS00001.JPG");
		assertTrue(saved.length() > 100);
	}

	@Test
	public void j08_imageWithoutSnapshotSaysRecallError() throws Exception {
		main.getDisplay().setCurrent(main.viewViewer);
		// With the image provider destroyed, Recall stays on the viewer and sets its sMsg field to
		// the recall error.
		main.DestroyProviderImage();
		press(main.cmdViewRecall);
		assertTrue(current() instanceof ViewerCanvas);
		assertEquals("Snapshot Recall Error !", field(main.viewViewer, "sMsg"));
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Counts rows in [fromY, toY) holding at least one dark pixel, where R + G + B is below 120;
	 * e.g. 0x202020 sums to 96 and counts. The break makes this a count of rows, not of pixels.
	 */
	static int darkRows(Image img, int fromY, int toY) {
		int[] row = new int[img.getWidth()];
		int dark = 0;
		for (int y = fromY; y < toY; y++) {
			img.getRGB(row, 0, img.getWidth(), 0, y, img.getWidth(), 1);
			for (int px : row)
				if ((px & 0xff) + (px >> 8 & 0xff) + (px >> 16 & 0xff) < 120) {
					dark++;
					break;
				}
		}
		return dark;
	}

	@Test
	public void j09_fullScreenAndFitScaleToCanvas() throws Exception {
		connect();
		press(main.cmdViewFullScreen);
		assertTrue(main.viewViewer.getFullScreen());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Image img = (Image) field(main.viewViewer, "imgJpeg");
				// In full screen the decoded image is expected to be scaled to exactly the canvas
				// size.
				return img != null && img.getWidth() == main.viewViewer.getWidth() && img.getHeight() == main.viewViewer.getHeight();
			}
		});
		press(main.cmdViewFullScreen);
		assertFalse(main.viewViewer.getFullScreen());
	}

	@Test
	public void j10_flipAndMirrorChangeTheDrawing() throws Exception {
		connect();
		Thread.sleep(500);
		Image plain = main.viewViewer.showScreen;
		int h = plain.getHeight();
		// The DVR's frame has dark rows in its top third; the Cam's flipped frame must have none
		// in its top 20 rows but some between rows 20 and 144.
		assertTrue(darkRows(plain, 0, h / 3) > 0);
		press(main.cmdViewDisconnect);
		useSite("Cam");
		connect();
		Thread.sleep(500);
		request(camLog, "/GetMultimedia.cgi?CH=1");
		assertTrue(main.getListPTZ().getFlip());
		Image flipped = main.viewViewer.showScreen;
		assertEquals(0, darkRows(flipped, 0, 20));
		assertTrue(darkRows(flipped, 20, 144) > 0);
	}

	@Test
	public void j11_tapPansTowardThatSideWithSpeed() throws Exception {
		tap(174, 82);
		// Taps near the right edge pan right at speed 9, a tap right of centre pans right at speed
		// 2, and a tap at the left edge pans left.
		request(camLog, "/SetPTZ.cgi?PTZSpeed=9&Dir=Right");
		tap(98, 82);
		request(camLog, "/SetPTZ.cgi?PTZSpeed=2&Dir=Right");
		tap(2, 82);
		request(camLog, "&Dir=Left");
	}

	@Test
	public void j12_keysCycleModesAndAct() throws Exception {
		// One star press changes key mode so that 8 pans down; after a second press, 2 and 1 pick
		// sites by shortcut, with 1 picking Closed.
		key(Canvas.KEY_STAR);
		key(Canvas.KEY_NUM8);
		request(camLog, "&Dir=Down");
		press(main.cmdViewDisconnect);
		key(Canvas.KEY_STAR);
		key(Canvas.KEY_NUM2);
		assertEquals("Cam", main.getProviderSite().getCurrentSite().sSiteName);
		key(Canvas.KEY_NUM1);
		assertEquals("Closed", main.getProviderSite().getCurrentSite().sSiteName);
		key(Canvas.KEY_STAR);
		press(main.cmdViewSiteList);
		selectRow("DVR", main.cmdEdit);
		shown(Form.class);
		// DVR is switched to VGA, so pressing 3 reconnects on channel 3 with Size=vga.
		main.chgpImageSize.setSelectedIndex(Main.IMAGE_SIZE_VGA, true);
		press(main.cmdMainOK);
		selectRow("DVR", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(ViewerCanvas.class);
		connect();
		key(Canvas.KEY_NUM3);
		request(dvrLog, "/GetData.cgi?Codec=jpeg&CH=3&Size=vga");
		Thread.sleep(500);
		key(main.viewViewer.getKeyCode(Canvas.RIGHT));
		key(main.viewViewer.getKeyCode(Canvas.DOWN));
		// Each arrow press moves the view 16 pixels, and Left brings iX back to 0.
		assertEquals(16, field(main.viewViewer, "iX"));
		assertEquals(16, field(main.viewViewer, "iY"));
		key(main.viewViewer.getKeyCode(Canvas.LEFT));
		assertEquals(0, field(main.viewViewer, "iX"));
		key(Canvas.KEY_STAR);
		// The fourth star press in this test brings iKeyMode back to 0.
		assertEquals(0, field(main.viewViewer, "iKeyMode"));
	}

	@Test
	public void j13_dvrConnectTilesFourChannelsAndPages() throws Exception {
		press(main.cmdViewDVR);
		for (int ch = 1; ch <= 4; ch++)
			request(dvrLog, "/GetData.cgi?Codec=jpeg&CH=" + ch + "&Size=vga");
		press(main.cmdViewReplacementDVRPage);
		selectRow(main.GetResString("ViewerMenuChannel") + " 5 - 8", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(ViewerCanvas.class);
		for (int ch = 5; ch <= 8; ch++)
			request(dvrLog, "/GetData.cgi?Codec=jpeg&CH=" + ch + "&Size=vga");
		press(main.cmdViewDisconnect);
		useSite("Cam");
		press(main.cmdViewReplacementDVRPage);
		// The Cam site offers only one DVR page.
		assertEquals(1, shown(DVRList.class).size());
		press(main.cmdMainCancel);
		useSite("DVR");
	}

	@Test
	public void j14_gpioSendsTheEntryValueAndReadsTheStates() throws Exception {
		press(main.cmdViewGPIO);
		javax.microedition.lcdui.List gpio = shown(GPIOList.class);
		assertEquals("GPIO 1", gpio.getString(0));
		assertEquals("GPIO 2", gpio.getString(1));
		selectRow("GPIO 1", javax.microedition.lcdui.List.SELECT_COMMAND);
		// GPIO 1 sends Output1=1 and GPIO 2 sends Output1=0, both on the current channel 3.
		request(dvrLog, "/SetGPIO.cgi?CH=3&Output1=1");
		shown(ViewerCanvas.class);
		connect();
		main.listGPIO.GetGPIO();
		final javax.microedition.lcdui.ChoiceGroup states = main.listGPIO.cgGPIO;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// GetGPIO fills cgGPIO asynchronously; nine entries with Output1 selected are
				// expected, and PTZList is on screen afterwards.
				return states.size() == 9;
			}
		});
		assertEquals("Output1", states.getString(states.getSelectedIndex()));
		shown(PTZList.class);
		main.getDisplay().setCurrent(main.viewViewer);
		press(main.cmdViewDisconnect);
		press(main.cmdViewGPIO);
		selectRow("GPIO 2", javax.microedition.lcdui.List.SELECT_COMMAND);
		request(dvrLog, "/SetGPIO.cgi?CH=3&Output1=0");
		shown(ViewerCanvas.class);
	}

	@Test
	public void j15_infoAndHelpShowContent() throws Exception {
		press(main.cmdViewInfo);
		Form info = shown(InfoForm.class);
		assertEquals("DVR, false", item(info, "Current Site"));
		press(main.cmdMainBack);
		shown(ViewerCanvas.class);
		press(main.cmdViewHelp);
		Form help = shown(HelpForm.class);
		assertTrue(help.size() > 5);
		assertEquals("Site List", help.get(0).getLabel());
		press(main.cmdMainBack);
		shown(ViewerCanvas.class);
	}

	@Test
	public void j16_languageRelabelsAndIsRestoredAtNextStart() throws Exception {
		press(main.cmdViewLanguage);
		// Choosing Traditional Chinese relabels commands, help and the GPIO list at once; j18
		// checks that the choice persists.
		selectRow("繁體中文", javax.microedition.lcdui.List.SELECT_COMMAND);
		shown(ViewerCanvas.class);
		assertEquals("連線", main.cmdViewConnect.getLabel());
		assertEquals("站台列表", main.cmdViewSiteList.getLabel());
		press(main.cmdViewHelp);
		assertEquals("站台列表", shown(HelpForm.class).get(0).getLabel());
		press(main.cmdMainBack);
		shown(ViewerCanvas.class);
		press(main.cmdViewGPIO);
		assertEquals("選擇 GPIO", shown(GPIOList.class).getTitle());
		assertTrue(commands(current()).contains(main.cmdMainCancel));
		press(main.cmdMainCancel);
		shown(ViewerCanvas.class);
	}

	@Test
	public void j17_audioReceiverDecodesMuLawIntoWavBatches() throws Exception {
		// Audio is off under the emulator, so the receiver is driven directly against the DVR
		// port.
		assertFalse(main.bSupportAudio);
		final List<byte[]> batches = new ArrayList<byte[]>();
		Activator activator = audio(dvrPort, batches, 2);
		activator.terminate();
		byte[] wav = batches.get(0);
		assertEquals("RIFF", new String(wav, 0, 4));
		// The first batch is a 44-byte WAV header plus 31 × 200 samples × 2 bytes, i.e. 44 + 12400
		// = 12444 bytes.
		assertEquals(44 + 31 * 200 * 2, wav.length);
		int peak = 0;
		for (int i = 44; i < wav.length; i += 2)
			peak = Math.max(peak, Math.abs((short) ((wav[i] & 0xff) | wav[i + 1] << 8)));
		assertTrue("peak " + peak, peak > 7000 && peak < 9000);

		// A stream cut inside a frame: the retry reads the new stream from its first header.
		byte[] head = "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes("ISO-8859-1");
		// A 20-byte frame header plus 200 payload bytes; bytes 12 and 13 hold 400 little-endian
		// (0x90, 0x01).
		byte[] frame = new byte[20 + 200];
		System.arraycopy("3297".getBytes("ISO-8859-1"), 0, frame, 0, 4);
		frame[4] = 20;
		frame[5] = 5;
		frame[13] = 400 >> 8;
		frame[12] = (byte) 400;
		java.io.ByteArrayOutputStream cut = new java.io.ByteArrayOutputStream(), whole = new java.io.ByteArrayOutputStream();
		cut.write(head);
		// The first reply stops after 120 bytes of one frame; the second carries 40 whole frames,
		// and one batch from it is enough to pass.
		cut.write(frame, 0, 120);
		whole.write(head);
		for (int i = 0; i < 40; i++)
			whole.write(frame);
		audio(replies(cut.toByteArray(), whole.toByteArray()), new ArrayList<byte[]>(), 1);
	}

	/**
	 * playAudio is overridden to collect each WAV batch instead of playing it; both the override
	 * and the wait lock batches, and the running Activator is returned for the caller to
	 * terminate.
	 */
	static Activator audio(int port, final List<byte[]> batches, final int count) throws Exception {
		AudioReceiver receiver = new AudioReceiver("http://127.0.0.1:" + port + "/GetStream.cgi?Audio=0&CH=1", "", "") {
			protected void playAudio(byte[] wav) {
				synchronized (batches) {
					batches.add(wav);
				}
			}
		};
		Activator activator = new Activator(receiver);
		activator.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (batches) {
					return batches.size() >= count;
				}
			}
		});
		return activator;
	}

	@Test
	public void j18_exitEndsTheMidlet() throws Exception {
		// After Exit, a fresh Main must read back Traditional Chinese and DVR as the current site
		// from storage.
		press(main.cmdViewExit);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return org.microemu.MIDletBridge.getCurrentMIDlet() != main;
			}
		});
		Main next = new Main();
		assertEquals(CultureInfo.LANG_ZH_TW, next.getCultureInfo().getLanguage());
		assertEquals("DVR", next.getProviderSite().getCurrentSite().sSiteName);
	}
}
