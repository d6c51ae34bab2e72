package net.mivorio.dev657924.app648290;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the internet radio (Shoutcast v1) servers and playlist hosts that the audio screens'
 * live-stream and playlist-file entries point at. It listens on loopback only, at
 * http://127.0.0.1:8765, and serves, computed from its own state:
 * <ul>
 * <li>GET /7.html: the Shoutcast v1 status page,
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>};
 * listeners count the open /stream connections, STREAMSTATUS is 1 unless {@link #setOnline}(false);</li>
 * <li>GET /stream/N: a live stream, a WAV tone sent in one-second chunks for up to a minute,
 * chunked with no length;</li>
 * <li>GET/HEAD /files/NAME.wav: a one-second WAV tone (8 kHz, mono, 8 bit) with Content-Length;
 * honours Range (206);</li>
 * <li>GET /page.html: an HTML page (a download of it is not audio);</li>
 * <li>GET /control?RadioServer.KEY=VALUE: the setters' way to a server in another JVM;</li>
 * <li>GET /NAME.m3u and /NAME.pls: a playlist file of the two streams /stream/1 and /stream/2
 * ({@link #setPlaylistDelayMillis} slows them down);</li>
 * <li>anything else: 404.</li>
 * </ul>
 * Tests and the README start command call {@link #start()}; {@code main} runs it until killed.
 */
public final class RadioServer {
	public static final int PORT = 8765;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT;
	public static final int BITRATE_KBPS = 64;
	public static final int MAX_LISTENERS = 32;
	private static final int SAMPLE_RATE = 8000;

	private static volatile HttpServer server;
	private static Thread takeover;
	// The settings live in system properties, so that they reach the running server from any class
	// loader (each Robolectric sandbox loads this class anew); a server in another JVM gets them
	// through /control.
	private static final String SONG_TITLE = "RadioServer.songTitle";
	private static final String ONLINE = "RadioServer.online";
	private static final String PLAYLIST_DELAY = "RadioServer.playlistDelayMillis";
	private static final AtomicInteger listeners = new AtomicInteger();
	private static volatile int peakListeners;
	private static volatile int uniqueListeners;

	private RadioServer() {
	}

	/** Full URL of a path on the server, e.g. url("/stream/1"). */
	public static String url(String path) {
		return BASE_URL + path;
	}

	public static void setSongTitle(String title) {
		set(SONG_TITLE, title);
	}

	public static void setOnline(boolean isOnline) {
		set(ONLINE, String.valueOf(isOnline));
	}

	/** Makes the playlist files (.m3u, .pls) answer this much later, like a slow host. */
	public static void setPlaylistDelayMillis(int millis) {
		set(PLAYLIST_DELAY, String.valueOf(millis));
	}

	private static void set(String key, String value) {
		System.setProperty(key, value);
		if (server == null) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url("/control?" + key + "="
						+ URLEncoder.encode(value, "UTF-8"))).openConnection();
				c.getResponseCode();
				c.disconnect();
			}
			catch (IOException e) {
				// no server to tell
			}
		}
	}

	/**
	 * Starts the server unless it runs already (idempotent). When the port is held by a server of
	 * this kind from another class loader (another Robolectric sandbox) or another JVM, that one is
	 * used, the setters reach it too, and this one takes the port over once it is free.
	 */
	public static synchronized void start() throws IOException {
		if (server != null || takeover != null) {
			return;
		}
		try {
			server = bind();
		}
		catch (BindException e) {
			if (!isRunning()) {
				throw e;
			}
			takeover = new Thread(new Runnable() {
				@Override
				public void run() {
					while (server == null) {
						try {
							Thread.sleep(250);
							server = bind();
						}
						catch (IOException | InterruptedException ignored) {
							// still held by the other server
						}
					}
				}
			}, "RadioServer takeover");
			takeover.setDaemon(true);
			takeover.start();
		}
	}

	private static HttpServer bind() throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 16);
		s.createContext("/", RadioServer::handle);
		s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "RadioServer");
				t.setDaemon(true);
				return t;
			}
		}));
		s.start();
		return s;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Whether a RadioServer answers on the port. */
	public static boolean isRunning() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url("/7.html")).openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			try {
				return c.getResponseCode() == 200 && "RadioServer".equals(c.getHeaderField("Server"));
			}
			finally {
				c.disconnect();
			}
		}
		catch (IOException e) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("RadioServer listening on " + BASE_URL);
		Thread.currentThread().join();
	}

	/** The status page body, as the Shoutcast v1 7.html gives it. */
	public static String statusPage() {
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ listeners.get() + "," + (Boolean.parseBoolean(System.getProperty(ONLINE, "true")) ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners + "," + BITRATE_KBPS + "," + System.getProperty(SONG_TITLE, "Loopback Radio - Tone 440 Hz") + "</body></html>";
	}

	/** A WAV file (8 kHz, mono, 8-bit PCM) of a sine tone. */
	public static byte[] tone(int hz, int millis) {
		int n = SAMPLE_RATE * millis / 1000;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		writeWavHeader(out, n);
		for (int i = 0; i < n; i++) {
			out.write((int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
		}
		return out.toByteArray();
	}

	private static void writeWavHeader(ByteArrayOutputStream out, int dataLength) {
		writeAscii(out, "RIFF");
		writeInt(out, 36 + dataLength);
		writeAscii(out, "WAVEfmt ");
		writeInt(out, 16);
		out.write(1); out.write(0);   // PCM
		out.write(1); out.write(0);   // mono
		writeInt(out, SAMPLE_RATE);
		writeInt(out, SAMPLE_RATE);   // bytes per second
		out.write(1); out.write(0);   // block align
		out.write(8); out.write(0);   // bits per sample
		writeAscii(out, "data");
		writeInt(out, dataLength);
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		for (int i = 0; i < s.length(); i++) {
			out.write(s.charAt(i));
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			x.getResponseHeaders().set("Server", "RadioServer");
			String path = x.getRequestURI().getPath();
			if (path.equals("/control")) {
				for (String pair : x.getRequestURI().getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv[0].startsWith("RadioServer.") && kv.length == 2) {
						System.setProperty(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
					}
				}
				send(x, 200, "text/plain", "ok".getBytes("UTF-8"));
			}
			else if (path.equals("/7.html")) {
				send(x, 200, "text/html", statusPage().getBytes("UTF-8"));
			}
			else if (path.startsWith("/stream/")) {
				stream(x);
			}
			else if (path.startsWith("/files/") && path.endsWith(".wav")) {
				sendFile(x, tone(300 + Math.abs(path.hashCode() % 600), 1000));
			}
			else if (path.equals("/page.html")) {
				send(x, 200, "text/html", "<html><body>Loopback Radio</body></html>".getBytes("UTF-8"));
			}
			else if (path.endsWith(".m3u")) {
				delayPlaylist();
				send(x, 200, "audio/x-mpegurl", ("#EXTM3U\n"
						+ "#EXTINF:-1,Loopback Radio 1\n" + url("/stream/1") + "\n"
						+ "#EXTINF:-1,Loopback Radio 2\n" + url("/stream/2") + "\n").getBytes("UTF-8"));
			}
			else if (path.endsWith(".pls")) {
				delayPlaylist();
				send(x, 200, "audio/x-scpls", ("[playlist]\n"
						+ "File1=" + url("/stream/1") + "\nTitle1=Loopback Radio 1\nLength1=-1\n"
						+ "File2=" + url("/stream/2") + "\nTitle2=Loopback Radio 2\nLength2=-1\n"
						+ "NumberOfEntries=2\nVersion=2\n").getBytes("UTF-8"));
			}
			else {
				send(x, 404, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
			}
		}
		finally {
			x.close();
		}
	}

	private static void delayPlaylist() throws IOException {
		try {
			Thread.sleep(Integer.getInteger(PLAYLIST_DELAY, 0));
		}
		catch (InterruptedException e) {
			throw new IOException(e.toString());
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(x.getRequestMethod());
		x.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			x.getResponseBody().write(body);
		}
	}

	private static void sendFile(HttpExchange x, byte[] body) throws IOException {
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = x.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", 2);
			int from = r[0].isEmpty() ? 0 : Integer.parseInt(r[0].trim());
			int to = r.length < 2 || r[1].trim().isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1].trim()), body.length - 1);
			if (from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				send(x, 416, "audio/wav", new byte[0]);
				return;
			}
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			byte[] part = new byte[to - from + 1];
			System.arraycopy(body, from, part, 0, part.length);
			send(x, 206, "audio/wav", part);
			return;
		}
		send(x, 200, "audio/wav", body);
	}

	private static void stream(HttpExchange x) throws IOException {
		x.getResponseHeaders().set("Content-Type", "audio/wav");
		x.getResponseHeaders().set("icy-name", "Loopback Radio");
		x.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
		if ("HEAD".equals(x.getRequestMethod())) {
			x.sendResponseHeaders(200, -1);
			return;
		}
		int now = listeners.incrementAndGet();
		synchronized (RadioServer.class) {
			peakListeners = Math.max(peakListeners, now);
			uniqueListeners++;
		}
		try {
			x.sendResponseHeaders(200, 0);
			OutputStream out = x.getResponseBody();
			byte[] second = tone(440, 1000);
			// one header, then the samples of one second at a time, paced like a live stream
			out.write(second, 0, 44);
			for (int i = 0; i < 60; i++) {
				out.write(second, 44, second.length - 44);
				out.flush();
				Thread.sleep(1000);
			}
		}
		catch (IOException | InterruptedException e) {
			// the listener went away
		}
		finally {
			listeners.decrementAndGet();
		}
	}
}
