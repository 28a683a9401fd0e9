package tw.com.talsavan;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Boots a MIDlet of the suite in MicroEmulator headless, as the host does, and starts camera
 * stand-ins from stubs/. One MIDlet per test JVM.
 */
public class Host {
	static final List<Process> standIns = new ArrayList<Process>();

	public static MIDlet boot(String midletClass) throws Exception {
		System.setProperty("java.awt.headless", "true");
		final String[] args = {"--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				midletClass, "--propertiesjad", new File("live-viewer.jad").getAbsolutePath()};
		new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		}).start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getMIDletAccess() != null
						&& display() != null && display().getCurrent() != null;
			}
		});
		return MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Waits until the screen of the given class is shown, then returns it. */
	public static <T> T shown(final Class<T> type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(current());
			}
		});
		return type.cast(current());
	}

	/** Presses a command on the screen now shown. */
	public static void press(final Command cmd) throws Exception {
		Thread.sleep(100);
		onEventThread(new Runnable() {
			public void run() {
				display().commandAction(cmd, current());
			}
		});
		Thread.sleep(200);
	}

	/**
	 * Runs a key press, tap or command on MicroEmulator's event thread, where the host delivers
	 * them, and waits until it is done: the host's screen changes run on that thread too. What the
	 * action throws is thrown here.
	 */
	public static void onEventThread(final Runnable action) throws Exception {
		final boolean[] done = {false};
		final RuntimeException[] thrown = {null};
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} catch (RuntimeException e) {
					thrown[0] = e;
				} finally {
					synchronized (done) {
						done[0] = true;
					}
				}
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (done) {
					return done[0];
				}
			}
		});
		if (thrown[0] != null)
			throw thrown[0];
	}

	/** Selects the row of the list now shown whose name (before " , ") is given, then presses cmd. */
	public static void selectRow(String name, Command cmd) throws Exception {
		javax.microedition.lcdui.List list = shown(javax.microedition.lcdui.List.class);
		Thread.sleep(200);
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).trim().split(" , ")[0].equals(name)) {
				list.setSelectedIndex(i, true);
				press(cmd);
				return;
			}
		throw new AssertionError("no row " + name);
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150; i++) {
			if (condition.call())
				return;
			Thread.sleep(100);
		}
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			System.err.println("THREAD " + t.getKey().getName());
			for (StackTraceElement e : t.getValue())
				System.err.println("    " + e);
		}
		throw new AssertionError("timed out waiting; shown: " + current());
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * A device on a free port that answers the n-th request with the n-th reply given (the last one
	 * again after that) and then closes the connection, as a device whose stream is cut does.
	 */
	public static int replies(final byte[]... replies) throws Exception {
		final ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					for (int n = 0;; n++) {
						java.net.Socket s = server.accept();
						java.io.InputStream in = s.getInputStream();
						for (int c, end = 0; end < 4 && (c = in.read()) >= 0;)
							end = c == (end % 2 == 0 ? '\r' : '\n') ? end + 1 : 0;
						s.getOutputStream().write(replies[Math.min(n, replies.length - 1)]);
						s.close();
					}
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** A stand-in camera/DVR on a free port; its request lines go to log. */
	public static int standIn(final List<String> log, String... options) throws Exception {
		int port = freePort();
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("stubs/CameraStandIn.java");
		cmd.add(String.valueOf(port));
		for (String o : options)
			cmd.add(o);
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		standIns.add(p);
		final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		final String[] first = {null};
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						synchronized (log) {
							if (first[0] == null)
								first[0] = line;
							else
								log.add(line);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (log) {
					return first[0] != null;
				}
			}
		});
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				p.destroy();
			}
		}));
		return port;
	}

	/** Waits for a request line in the log that contains every part given. */
	public static String request(final List<String> log, final String... parts) throws Exception {
		final String[] found = {null};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (log) {
					for (String line : log) {
						boolean all = true;
						for (String part : parts)
							all &= line.contains(part);
						if (all) {
							found[0] = line;
							return true;
						}
					}
					return false;
				}
			}
		});
		return found[0];
	}
}
