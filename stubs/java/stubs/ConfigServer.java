// Stand-in for the remote configuration server (not served here): a tiny HTTP server on 127.0.0.1 that answers
// every request with the preferences XML it was given (the format PrefsXmlHandler reads) and keeps the query
// strings it was asked, for a test to read. Point the app at it with the app preference prefConfigUrl
// (file pref_sellalix_app), e.g. "http://127.0.0.1:<port>/app/"; the app appends "p.php?...".
// Run by hand: java stubs/java/stubs/ConfigServer.java stubs/config-sample.xml [port]
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConfigServer {
	private final String xml;
	private final int requestedPort;
	private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket socket;
	private Thread thread;

	/** Serves xml on the given port (0: any free port) once started. */
	public ConfigServer(String xml, int port) {
		this.xml = xml;
		this.requestedPort = port;
	}

	public ConfigServer(String xml) {
		this(xml, 0);
	}

	public synchronized void start() throws IOException {
		socket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket server = socket;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try (Socket client = server.accept()) {
						answer(client);
					} catch (IOException ignored) {
						// closed by stop(), or a client that went away
					}
				}
			}
		}, "ConfigServer");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() throws IOException, InterruptedException {
		if (socket != null) {
			socket.close();
			thread.join();
		}
	}

	/** The port it listens on (after start). */
	public int port() {
		return socket.getLocalPort();
	}

	/** The query strings it was asked, in order, as sent (the part after '?', "" when none). */
	public List<String> queries() {
		synchronized (queries) {
			return new ArrayList<>(queries);
		}
	}

	/** The base address to store as prefConfigUrl in pref_sellalix_app. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/app/";
	}

	private void answer(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		String requestLine = in.readLine();
		if (requestLine == null) {
			return;
		}
		String[] parts = requestLine.split(" ");
		String target = parts.length > 1 ? parts[1] : "";
		int q = target.indexOf('?');
		queries.add(q < 0 ? "" : target.substring(q + 1));
		String header;
		while ((header = in.readLine()) != null && !header.isEmpty()) {
			// headers are not needed
		}
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	/** java stubs.ConfigServer FILE [PORT]: serves FILE until stopped (Ctrl-C). */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ConfigServer <preferences.xml> [port]");
			System.exit(2);
		}
		String xml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		ConfigServer server = new ConfigServer(xml, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		server.start();
		System.out.println("Serving " + args[0] + " at " + server.baseUrl()
				+ " - set prefConfigUrl to this in the app's pref_sellalix_app preferences");
		server.thread.join();
	}
}
