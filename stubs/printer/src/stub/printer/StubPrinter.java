// Stand-in for a network receipt printer, which cannot be had here: a TCP listener (raw printing,
// as on port 9100) that appends every byte it is sent to a file. Usage: StubPrinter <port> <file>;
// tests start it in the same JVM with start(port, file) (port 0 picks a free one) and stop().
package stub.printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class StubPrinter {
	private final ServerSocket _server;
	private final File _file;

	private StubPrinter(int port, File file) throws IOException {
		_server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		_file = file;
	}

	/** Starts listening on 127.0.0.1:port and returns the running printer. */
	public static StubPrinter start(int port, File file) throws IOException {
		final StubPrinter printer = new StubPrinter(port, file);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				printer.acceptLoop();
			}
		}, "stub-printer");
		t.setDaemon(true);
		t.start();
		return printer;
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	public void stop() throws IOException {
		_server.close();
	}

	private void acceptLoop() {
		while (!_server.isClosed()) {
			try {
				final Socket socket = _server.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						receive(socket);
					}
				}, "stub-printer-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void receive(Socket socket) {
		byte[] buf = new byte[4096];
		try (Socket s = socket; InputStream in = s.getInputStream()) {
			int n;
			while ((n = in.read(buf)) > 0) {
				synchronized (this) {
					try (OutputStream out = new FileOutputStream(_file, true)) {
						out.write(buf, 0, n);
					}
				}
			}
		} catch (IOException e) {
			// the connection ended
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		StubPrinter printer = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("printer stand-in on 127.0.0.1:" + printer.getPort() + " -> " + args[1]);
		Thread.currentThread().join();
	}
}
