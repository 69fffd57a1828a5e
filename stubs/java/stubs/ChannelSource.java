// Stand-in for the engine's peer network (not reachable here): a channel source that serves, for any channel
// number asked, the bytes of one file at a steady rate (64 KiB/s), then closes. Protocol: the engine sends the
// channel number and "\n"; the source answers "OK\n", then the file's bytes, then closes.
// Run: java stubs.ChannelSource FILE [PORT]   (the app reaches it as sop://127.0.0.1:PORT/<channel>)
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelSource {
	private static final int CHUNK = 8192, PERIOD_MS = 125;
	private final byte[] bytes;
	private final ServerSocket server;
	private final Set<Socket> engines = ConcurrentHashMap.newKeySet();

	/** Listens on 127.0.0.1:port (0 picks a free port). */
	public ChannelSource(String file, int port) throws IOException {
		bytes = Files.readAllBytes(Paths.get(file));
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public ChannelSource start() {
		daemon(this::run);
		return this;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Closes the port and drops the channels still being served (their engines lose the source). */
	public void stop() throws IOException {
		server.close();
		for (Socket engine : engines) {
			engine.setSoLinger(true, 0);
			engine.close();
		}
	}

	private void run() {
		try {
			while (true) {
				Socket engine = server.accept();
				engines.add(engine);
				daemon(() -> serve(engine));
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private void serve(Socket engine) {
		try (Socket s = engine) {
			new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			OutputStream out = s.getOutputStream();
			out.write("OK\n".getBytes());
			for (int i = 0; i < bytes.length; i += CHUNK) {
				out.write(bytes, i, Math.min(CHUNK, bytes.length - i));
				Thread.sleep(PERIOD_MS);
			}
		} catch (Exception e) {
			// engine gone or source stopped
		}
		engines.remove(engine);
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "channel-source");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws IOException {
		ChannelSource source = new ChannelSource(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("sop://127.0.0.1:" + source.port() + "/<channel>");
		source.run();
	}
}
