// Stand-in for the stream engine inside the native library sc (not served here): stubs/native/sc.c hands
// com.prilerio.SCClient's natives to this class. ScStart(sop://host:port/channel, inPort, outPort, params) asks the
// channel source at host:port for the channel (protocol in ChannelSource) and serves what it receives over HTTP
// on outPort (IPv4); inPort and params are not used.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.nio.channels.ServerSocketChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ScEngine {
	/** Bytes received that make a full buffer (ScState 100): one second of ChannelSource's rate. */
	static final int FULL = 64 * 1024;
	private static final Map<Integer, ScEngine> ports = new ConcurrentHashMap<>();

	private final Object client;
	private final int port;
	private final InetSocketAddress address;
	private final String channel;
	private final Socket source = new Socket();
	private final ServerSocketChannel http;
	private final Set<Socket> players = new HashSet<>();
	private byte[] data = new byte[FULL];
	private int size;
	private boolean ended;
	private volatile boolean closed;

	private ScEngine(Object client, String url, int port) throws IOException {
		URI uri = URI.create(url);
		this.client = client;
		this.port = port;
		address = new InetSocketAddress(uri.getHost(), uri.getPort());
		channel = uri.getPath().substring(1);
		http = ServerSocketChannel.open(StandardProtocolFamily.INET);
	}

	/** client.onScEvent(port, event), in sc.c: 1 connected, 2 stopped, 153 socket error, 255 source lost. */
	private static native void event(Object client, int port, int event);

	static int start(Object client, String url, int inPort, int outPort, String params) throws IOException {
		ScEngine engine = new ScEngine(client, url, outPort);
		ports.put(outPort, engine);
		thread(engine::run);
		return outPort;
	}

	/** How full the buffer is, 0-100; 0 once the stream has ended; -1 for a port not started. */
	static int state(int port, int flags) {
		ScEngine engine = ports.get(port);
		return engine == null ? -1 : engine.level();
	}

	static int stop(int port) {
		ScEngine engine = ports.remove(port);
		if (engine == null) return -1;
		engine.close();
		event(engine.client, port, 2);
		return 0;
	}

	static void unInit() {
		for (int port : ports.keySet()) stop(port);
	}

	private synchronized int level() {
		return closed ? 0 : (int) Math.min(100, size * 100L / FULL);
	}

	private void run() {
		try {
			source.connect(address);
		} catch (IOException e) {
			if (!closed) event(client, port, 153);
			return;
		}
		try {
			source.getOutputStream().write((channel + "\n").getBytes());
			InputStream in = new BufferedInputStream(source.getInputStream());
			for (int c = in.read(); c != '\n'; c = in.read())
				if (c < 0) throw new EOFException();
			http.bind(new InetSocketAddress(port));
			thread(this::accept);
			event(client, port, 1);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) receive(buffer, n);
			drain();
		} catch (Exception e) {
			if (!closed) event(client, port, 255);
			close();
		}
	}

	private synchronized void receive(byte[] buffer, int n) {
		if (size + n > data.length) data = Arrays.copyOf(data, Math.max(2 * data.length, size + n));
		System.arraycopy(buffer, 0, data, size, n);
		size += n;
		notifyAll();
	}

	/** The source has ended: the players get the rest, then the HTTP port closes and the level reads 0. */
	private synchronized void drain() throws InterruptedException {
		ended = true;
		notifyAll();
		while (!players.isEmpty() && !closed) wait();
		close();
	}

	private synchronized void close() {
		closed = true;
		notifyAll();
		try {
			source.close();
			http.close();
			for (Socket player : players) player.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket player = http.accept().socket();
				synchronized (this) {
					players.add(player);
				}
				thread(() -> serve(player));
			}
		} catch (IOException e) {
			// port closed
		}
	}

	/** Answers the player's GET with the whole stream from its start, then follows it. */
	private void serve(Socket player) {
		try (Socket s = player) {
			BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
			while (!request.readLine().isEmpty()) {
				// request headers are not used
			}
			s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n\r\n".getBytes());
			for (int sent = 0; ; ) {
				byte[] chunk;
				synchronized (this) {
					while (sent == size && !ended && !closed) wait();
					if (sent == size || closed) break;
					chunk = Arrays.copyOfRange(data, sent, size);
				}
				s.getOutputStream().write(chunk);
				sent += chunk.length;
			}
		} catch (Exception e) {
			// player gone
		}
		synchronized (this) {
			players.remove(player);
			notifyAll();
		}
	}

	private static void thread(Runnable task) {
		Thread thread = new Thread(task, "sc");
		thread.setDaemon(true);
		thread.start();
	}
}
