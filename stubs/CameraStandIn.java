/*
 * Stand-in for the IP camera / DVR that the two MIDlets talk to. It is not the device: it serves
 * the HTTP calls the code makes, on 127.0.0.1, and prints each request line.
 *
 *   java stubs/CameraStandIn.java PORT [--camera] [--channels N] [--flip] [--mirror]
 *                                      [--user U --password P]
 *
 * --camera answers GetCameraType as a single camera instead of a 16-channel DVR.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class CameraStandIn {
	static final String BOUNDARY = "--myboundary";
	static final Map<String, int[]> SIZES = Map.of("qcif", new int[] {176, 144}, "cif", new int[] {352, 288},
			"vga", new int[] {640, 480}, "d1", new int[] {720, 576});
	// Digits 0-9 as 3x5 bitmaps, one row a 3-bit number.
	static final int[][] DIGITS = {{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
			{7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

	static boolean camera, flip, mirror;
	static int channels = 16;
	static String auth;
	static final int[] outputs = new int[10];

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args[0]);
		String user = null, password = "";
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
			case "--camera": camera = true; break;
			case "--flip": flip = true; break;
			case "--mirror": mirror = true; break;
			case "--channels": channels = Integer.parseInt(args[++i]); break;
			case "--user": user = args[++i]; break;
			case "--password": password = args[++i]; break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		if (user != null)
			auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Camera stand-in listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			if (requestLine == null)
				return;
			String authorization = null;
			for (String h; (h = in.readLine()) != null && !h.isEmpty();)
				if (h.toLowerCase().startsWith("authorization:"))
					authorization = h.substring(14).trim();
			synchronized (CameraStandIn.class) {
				System.out.println(requestLine);
				System.out.flush();
			}
			String target = requestLine.split(" ")[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> query = new HashMap<>();
			if (q >= 0)
				for (String kv : target.substring(q + 1).split("&")) {
					int e = kv.indexOf('=');
					if (e > 0)
						query.put(kv.substring(0, e), kv.substring(e + 1));
				}
			OutputStream out = socket.getOutputStream();
			if (auth != null && !auth.equals(authorization)) {
				head(out, "401 Unauthorized", "text/html", "WWW-Authenticate: Basic realm=\"camera\"\r\n");
				return;
			}
			int ch = query.containsKey("CH") ? Integer.parseInt(query.get("CH")) : 1;
			if (ch < 1 || ch > channels) {
				head(out, "404 Not Found", "text/html", "");
				return;
			}
			switch (path) {
			case "/GetData.cgi": video(out, ch, SIZES.get(String.valueOf(query.get("Size")).toLowerCase())); break;
			case "/GetStream.cgi": audio(out); break;
			case "/GetCameraType.cgi": text(out, "CameraType=" + (camera ? 0x10040 : 0x4005a) + "<br>"); break;
			case "/GetPTZ.cgi":
				StringBuilder sb = new StringBuilder("<html>");
				for (int i = 0; i < 10; i++)
					sb.append("PName0").append(i).append("=Preset").append(i).append("<br>");
				text(out, sb.toString());
				break;
			case "/GetMultimedia.cgi": text(out, "Flip=" + (flip ? 1 : 0) + "<br>Mirror=" + (mirror ? 1 : 0) + "<br>"); break;
			case "/GetGPIO.cgi":
				StringBuilder g = new StringBuilder("<html>");
				synchronized (outputs) {
					for (int i = 1; i < outputs.length; i++)
						g.append("Output").append(i).append('=').append(outputs[i]).append("<br>");
				}
				text(out, g.toString());
				break;
			case "/SetGPIO.cgi":
				synchronized (outputs) {
					for (Map.Entry<String, String> e : query.entrySet())
						if (e.getKey().startsWith("Output"))
							outputs[Integer.parseInt(e.getKey().substring(6))] = Integer.parseInt(e.getValue());
				}
				text(out, "OK");
				break;
			case "/SetPTZ.cgi": text(out, "OK"); break;
			default: head(out, "404 Not Found", "text/html", "");
			}
		} catch (IOException | RuntimeException e) {
			// The client went away or sent a request this stand-in does not know.
		}
	}

	static void head(OutputStream out, String status, String type, String extra) throws IOException {
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\n" + extra + "Connection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	static void text(OutputStream out, String body) throws IOException {
		head(out, "200 OK", "text/html", "Content-Length: " + body.length() + "\r\n");
		out.write(body.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	static void video(OutputStream out, int ch, int[] size) throws IOException {
		if (size == null) {
			head(out, "400 Bad Request", "text/html", "");
			return;
		}
		head(out, "200 OK", "multipart/x-mixed-replace;boundary=" + BOUNDARY, "");
		for (int frame = 1;; frame++) {
			byte[] jpeg = jpeg(size[0], size[1], ch, frame);
			out.write(("\r\n" + BOUNDARY + "\r\nContent-Type: image/jpeg;size=" + size[0] + "x" + size[1]
					+ "\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(jpeg);
			out.flush();
			pause(200);
		}
	}

	// A frame in the channel's colour, with the channel number above the frame number.
	static byte[] jpeg(int w, int h, int ch, int frame) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((ch % 16) / 16f, 0.6f, 0.9f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		int cell = Math.max(2, h / 30);
		number(g, String.valueOf(ch), 4 * cell, 4 * cell, cell);
		number(g, String.valueOf(frame), 4 * cell, 12 * cell, cell);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpeg", bytes);
		return bytes.toByteArray();
	}

	static void number(Graphics2D g, String digits, int x, int y, int cell) {
		for (int d = 0; d < digits.length(); d++) {
			int[] rows = DIGITS[digits.charAt(d) - '0'];
			for (int r = 0; r < 5; r++)
				for (int c = 0; c < 3; c++)
					if ((rows[r] >> (2 - c) & 1) != 0)
						g.fillRect(x + (d * 4 + c) * cell, y + r * cell, cell, cell);
		}
	}

	// 8 kHz mu-law frames of a 440 Hz tone, each behind the 20-byte "3297" header.
	static void audio(OutputStream out) throws IOException {
		head(out, "200 OK", "application/octet-stream", "");
		final int samples = 200;
		for (long n = 0;; ) {
			byte[] frame = new byte[20 + samples];
			frame[0] = '3'; frame[1] = '2'; frame[2] = '9'; frame[3] = '7';
			frame[4] = 20;
			frame[5] = 5;
			int length = samples * 2;
			frame[12] = (byte) length; frame[13] = (byte) (length >> 8); frame[14] = (byte) (length >> 16);
			for (int i = 0; i < samples; i++, n++)
				frame[20 + i] = muLaw((int) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000.0)));
			out.write(frame);
			out.flush();
			pause(25);
		}
	}

	// G.711 mu-law encoding of a 16-bit sample.
	static byte muLaw(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (magnitude >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | exponent << 4 | mantissa);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
