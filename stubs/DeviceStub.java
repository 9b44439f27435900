/*
 * Stand-in for the devices that the app talks to and this machine lacks: the video server
 * (/enum/all and each camera's frame at /<moniker_hash>/video?jpeg), the IP cameras (the same
 * frame URLs), the door controller (/SetGPIO.cgi) and the proxy (requests in absolute form).
 * Every request needs Basic auth with the one login it was started with, a proxied one
 * Proxy-Authorization as well. Each camera's JPEG frame has a size of its own.
 * Runs alone on a loopback port:
 *   java stubs/DeviceStub.java [port [user [password [camera ...]]]]
 * A camera whose name ends in "!" has no video signal.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class DeviceStub {
	private final HttpServer server;
	private final String auth;
	private final String[] cameras;
	private int out1 = 0;
	/** Each state that output 1 was switched to, in order. **/
	public final List<Integer> out1Changes = Collections.synchronizedList(new ArrayList<Integer>());

	public DeviceStub(int port, String user, String pw, String... cameras) throws IOException {
		this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes(Charset.forName("windows-1251")));
		this.cameras = cameras;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** The width of camera i's frames; the height is three quarters of it. **/
	public static int frameWidth(int i) { return 64 + 16 * i; }

	private void handle(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		if (ex.getRequestURI().isAbsolute() && !auth.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
			ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
			reply(ex, 407, "text/plain", new byte[0]);
		} else if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"devices\"");
			reply(ex, 401, "text/plain", new byte[0]);
		} else {
			String path = ex.getRequestURI().getPath();
			String query = String.valueOf(ex.getRequestURI().getQuery());
			if (path.equals("/enum/all")) {
				reply(ex, 200, "text/xml", enumAll().getBytes("UTF-8"));
			} else if (path.equals("/SetGPIO.cgi") && query.matches(".*Out1STA=[01].*")) {
				setOut1(query.charAt(query.indexOf("Out1STA=") + 8) - '0');
				reply(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
			} else if (path.matches("/cam\\d+/video") && camera(path) < cameras.length) {
				reply(ex, 200, "image/jpeg", frame(camera(path)));
			} else {
				reply(ex, 404, "text/plain", new byte[0]);
			}
		}
		ex.close();
	}

	/** The camera index N of a path /camN/video. **/
	private static int camera(String path) { return Integer.parseInt(path.substring(4, path.indexOf("/video"))); }

	private synchronized void setOut1(int state) {
		if (state != out1) {
			System.out.println("Out1STA " + out1 + " -> " + state);
			out1 = state;
			out1Changes.add(state);
		}
	}

	private String enumAll() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<enum><server>"
				+ "<clsid>{6D5F2A10-0000-4000-8000-000000000001}</clsid><description>Stub</description>"
				+ "<child><description>Door</description>");
		for (int i = 0; i < cameras.length; i++) {
			boolean signal = !cameras[i].endsWith("!");
			sb.append("<grandchild><description>").append(cameras[i].replace("!", "")).append("</description>")
					.append("<moniker>stub://cam").append(i).append("</moniker><moniker_hash>cam").append(i).append("</moniker_hash>")
					.append("<type>video</type><videosignal>").append(signal).append("</videosignal></grandchild>");
		}
		return sb.append("</child></server></enum>\n").toString();
	}

	private byte[] frame(int i) throws IOException {
		BufferedImage img = new BufferedImage(frameWidth(i), frameWidth(i) * 3 / 4, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.getHSBColor(i / 5f, 0.6f, 0.8f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] cams = args.length > 3 ? java.util.Arrays.copyOfRange(args, 3, args.length) : new String[] {"Gate", "Yard", "Attic!"};
		DeviceStub stub = new DeviceStub(args.length > 0 ? Integer.parseInt(args[0]) : 3107,
				args.length > 1 ? args[1] : "1", args.length > 2 ? args[2] : "1", cams);
		System.out.println("Devices on http://127.0.0.1:" + stub.port() + "/ (cameras cam0.." + (cams.length - 1) + ")");
	}
}
