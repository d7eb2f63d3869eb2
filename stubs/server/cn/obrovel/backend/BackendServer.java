package cn.obrovel.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app's web backend, which can't be had here: the PHP endpoints under /mobile/
 * and /app/ of www.app-portal.example and bbs.app-portal.example, the stats and feedback hosts
 * push.*, and the sign-in services of Weibo (api.weibo.com) and QQ (graph.qq.com). It answers as
 * the app's HTTP proxy (the backend's several host names in the first commit were made these
 * hosts in the app's files): useAsProxy sets the JVM's proxy properties
 * (http.proxyHost/Port, https.proxyHost/Port) to it. https comes as CONNECT tunnels, ended here
 * with the key in backend.p12, which trust.p12 (javax.net.ssl.trustStore) trusts. Every answer is
 * computed by the Store from the request and the data loaded from seed.json.
 */
public class BackendServer {

	/** The folder of seed.json, pics/ and the keys. */
	public static final File DIR = new File(System.getProperty("backend.dir", "stubs/server"));

	private static BackendServer running;

	public final Store store;
	private final ServerSocket serverSocket;
	private final SSLContext ssl;

	private BackendServer(int port) throws Exception {
		store = new Store();
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(DIR, "backend.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::acceptLoop, "backend");
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts the server once per JVM (on a free port) and points the JVM's proxies and trust at it. */
	public static synchronized BackendServer useAsProxy() throws Exception {
		if (running == null) {
			running = new BackendServer(0);
			String port = String.valueOf(running.serverSocket.getLocalPort());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", port);
			System.setProperty("javax.net.ssl.trustStore", new File(DIR, "trust.p12").getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("backend proxy on 127.0.0.1:" + server.serverSocket.getLocalPort());
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (true) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "backend-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try {
			Request request = Request.read(socket.getInputStream(), "http", null);
			if (request == null) {
				return;
			}
			if ("CONNECT".equals(request.method)) {
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// The tunnel ends after one request: the socket is closed once that request is
				// answered, so each further HTTPS request needs a new CONNECT. An HTTPS origin
				// would normally keep the connection open for more requests.
				String host = request.target.substring(0, request.target.lastIndexOf(':'));
				SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, host, 443, true);
				tls.setUseClientMode(false);
				socket = tls;
				request = Request.read(tls.getInputStream(), "https", host);
				if (request == null) {
					return;
				}
			}
			Response response;
			try {
				response = store.handle(request);
			} catch (Exception e) {
				e.printStackTrace();
				response = Response.status(500, e.toString());
			}
			response.write(socket.getOutputStream());
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** One request as the server reads it; params holds the query, form and multipart fields. */
	public static class Request {
		public String method;
		public String target;
		public String scheme;
		public String host;
		public String path;
		public final Map<String, String> headers = new HashMap<>();
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, String> cookies = new HashMap<>();
		/** Multipart file parts: field name to file name and content. */
		public final Map<String, Map.Entry<String, byte[]>> files = new HashMap<>();

		static Request read(InputStream in, String scheme, String tunnelHost) throws IOException {
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				return null;
			}
			Request r = new Request();
			String[] first = line.split(" ");
			r.method = first[0];
			r.target = first[1];
			r.scheme = scheme;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			if ("CONNECT".equals(r.method)) {
				return r;
			}
			String target = r.target;
			if (target.startsWith("http://") || target.startsWith("https://")) {
				target = target.substring(target.indexOf("//") + 2);
				int slash = target.indexOf('/');
				r.host = slash < 0 ? target : target.substring(0, slash);
				target = slash < 0 ? "/" : target.substring(slash);
			} else {
				r.host = tunnelHost != null ? tunnelHost : r.headers.getOrDefault("host", "");
			}
			r.host = r.host.replaceAll(":\\d+$", "").toLowerCase();
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) {
				r.parseForm(target.substring(q + 1));
			}
			// Only a body with Content-Length is read. A body sent with Transfer-Encoding:
			// chunked, which HTTP/1.1 servers must accept, is left unread, so its form fields
			// never reach params.
			int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
			byte[] body = in.readNBytes(length);
			String type = r.headers.getOrDefault("content-type", "");
			if (type.startsWith("multipart/form-data")) {
				r.parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
			} else if (length > 0) {
				r.parseForm(new String(body, StandardCharsets.UTF_8));
			}
			for (String c : r.headers.getOrDefault("cookie", "").split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0) {
					r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
				}
			}
			return r;
		}

		/** k=v pairs split on '&'; a value that is not valid percent-encoding is taken as it came. */
		void parseForm(String form) {
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq));
				params.put(key.replaceFirst("^\\?+", ""), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + boundary)) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) {
					continue;
				}
				String head = part.substring(0, split);
				String value = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
				String name = attribute(head, "name");
				String filename = attribute(head, "filename");
				byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
				if (filename != null) {
					files.put(name, Map.entry(filename, bytes));
				} else if (name != null) {
					params.put(name, new String(bytes, StandardCharsets.UTF_8));
				}
			}
		}

		private static String attribute(String head, String name) {
			int i = head.indexOf("; " + name + "=\"");
			if (i < 0) {
				return null;
			}
			int start = i + name.length() + 4;
			return head.substring(start, head.indexOf('"', start));
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				if (c != '\r') {
					line.write(c);
				}
			}
			return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
		}

		public String param(String name) {
			return params.get(name);
		}
	}

	/** One answer: a status, its headers and the body. */
	public static class Response {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response text(String contentType, String body) {
			return new Response(200, contentType, body.getBytes(StandardCharsets.UTF_8));
		}

		public static Response status(int status, String message) {
			return new Response(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
		}

		public static Response file(File file, String contentType) throws IOException {
			return file.isFile() ? new Response(200, contentType, Files.readAllBytes(file.toPath()))
					: status(404, "no such file");
		}

		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		void write(OutputStream out) throws IOException {
			// The reason phrase comes only from the status range, not from the status code, so a
			// 302 goes out as "302 OK" and a 503 as "503 Error".
			StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 400 ? " OK" : " Error") + "\r\n");
			head.append("Content-Type: ").append(contentType).append("\r\n");
			head.append("Content-Length: ").append(body.length).append("\r\n");
			head.append("Connection: close\r\n");
			for (Map.Entry<String, String> h : headers.entrySet()) {
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
		}
	}
}
