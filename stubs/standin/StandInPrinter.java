// A stand-in for the photo printer device, used by tests and the start class. It speaks PPVP on TCP
// 56067 (print sessions, firmware update, file browsing) and answers discovery on UDP 56066, on the
// loopback address only, and keeps what it was sent. Over a USB accessory link it is given, it
// serves a print session in ADB-style messages (accessorySession).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StandInPrinter {
	public static final int PPVP_PORT = 56067;
	public static final int DISCOVERY_PORT = 56066;
	static final int CHUNK = 32768;
	// USB accessory link: the phone relays at most 4096 bytes of PPVP a message to the printer; this
	// printer sends it small messages, one at a time
	static final int USB_CHUNK = 4096 - 8, USB_MESSAGE = 512 - 24, USB_GAP_MS = 100;
	static final int A_CNXN = 0x4E584E43, A_OPEN = 0x4E45504F, A_OKAY = 0x59414B4F, A_CLSE = 0x45534C43,
			A_WRTE = 0x45545257;

	// discovery answer "name,type,battery" (strings, so a test can send an unparsable field)
	public volatile String name = "Cube-1A2B", type = "0", battery = "750";
	// HELLO frame the printer sends first: (2, helloMajor, helloMinor, helloType)
	public volatile int helloMajor = 1, helloMinor = 3, helloType = 0;
	// errorCode != 0: before printing sends STATUS (4, 4, errorCode, errorThird) and waits for RESUME_PRINT (11)
	public volatile int errorCode = 0, errorThird = 0;
	public volatile boolean resumeReceived;
	public volatile int statusSize = 7;  // payload bytes of each printing STATUS (3); a newer firmware sends more
	public volatile File root;          // folder served for file browsing as "0:"
	public volatile boolean dropMidAnswer;      // file-browse answers cut short, then the connection closes

	public static class Print { public byte[] data; public int copies; }

	public final List<Print> prints = Collections.synchronizedList(new ArrayList<Print>());
	public volatile byte[] firmware;

	ServerSocket server;
	DatagramSocket udp;
	final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
	final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

	public StandInPrinter start() throws IOException {
		// The ports are fixed, so another test run on the same machine may hold them: wait for it.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				bind();
				break;
			} catch (BindException e) {
				closeSockets();
				if (System.currentTimeMillis() > end)
					throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}

		Thread accept = new Thread("standin-printer-tcp") {
			@Override
			public void run() {
				while (true) {
					final Socket s;
					try {
						s = server.accept();
					} catch (IOException e) {
						return;
					}
					clients.add(s);
					Thread t = new Thread("standin-printer-session") {
						@Override
						public void run() {
							try {
								s.setTcpNoDelay(true);
								session(s.getInputStream(), s.getOutputStream());
							} catch (IOException e) {
								// the app closed the connection
							} finally {
								try {
									s.close();
								} catch (IOException e) {
								}
								clients.remove(s);
							}
						}
					};
					threads.add(t);
					t.start();
				}
			}
		};
		Thread discovery = new Thread("standin-printer-udp") {
			@Override
			public void run() {
				byte[] buf = new byte[256];
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						udp.receive(p);
						String q = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
						if (q.equals("PPVP?")) {
							byte[] a = (name + "," + type + "," + battery).getBytes(StandardCharsets.US_ASCII);
							udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
						}
					} catch (IOException e) {
						if (udp.isClosed())
							return;
					}
				}
			}
		};
		threads.add(accept);
		threads.add(discovery);
		accept.start();
		discovery.start();
		return this;
	}

	void bind() throws IOException {
		final InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(loopback, PPVP_PORT));
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(loopback, DISCOVERY_PORT));
	}

	void closeSockets() {
		try {
			server.close();
		} catch (Exception e) {
		}
		try {
			udp.close();
		} catch (Exception e) {
		}
	}

	public void stop() {
		closeSockets();
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
		for (Thread t : new ArrayList<Thread>(threads)) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
			}
		}
		threads.clear();
	}

	public boolean waitForPrints(int n, long millis) {
		long end = System.currentTimeMillis() + millis;
		synchronized (prints) {
			while (prints.size() < n) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				try {
					prints.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return true;
	}

	/** One frame: command, three argument bytes, payload. */
	static class Frame {
		int cmd, arg0, arg1, arg2;
		byte[] data;
	}

	/** One PPVP session over the given streams, from the printer's HELLO until either side closes. */
	public void session(InputStream in, OutputStream out) throws IOException {
		new Session(new DataInputStream(in), out, CHUNK).run();
	}

	/**
	 * One print session over the printer's end of a USB accessory link: the phone's CNXN, the
	 * printer's CNXN and OPEN "tcp:56065", the phone's OKAY, then PPVP frames carried in WRTE
	 * messages until the phone's CLSE.
	 */
	public void accessorySession(InputStream usbIn, final OutputStream usbOut) throws IOException {
		final DataInputStream usb = new DataInputStream(usbIn);
		expectMessage(usb, A_CNXN);
		sendMessage(usbOut, A_CNXN, new byte[0], 0, 0);
		byte[] open = "tcp:56065\0".getBytes(StandardCharsets.US_ASCII);
		sendMessage(usbOut, A_OPEN, open, 0, open.length);
		expectMessage(usb, A_OKAY);
		InputStream in = new InputStream() {
			byte[] data = new byte[0];
			int pos;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (pos == data.length) {
					Frame m = readMessage(usb);
					if (m.cmd == A_CLSE)
						return -1;
					if (m.cmd == A_WRTE) {
						data = m.data;
						pos = 0;
					}
				}
				int n = Math.min(len, data.length - pos);
				System.arraycopy(data, pos, b, off, n);
				pos += n;
				return n;
			}
		};
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				for (int i = off; i < off + len; i += USB_MESSAGE)
					sendMessage(usbOut, A_WRTE, b, i, Math.min(USB_MESSAGE, off + len - i));
			}
		};
		new Session(new DataInputStream(in), out, USB_CHUNK).run();
	}

	/** Header: command, two arguments, payload length, payload checksum, magic; little-endian. */
	static Frame readMessage(DataInputStream in) throws IOException {
		ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		in.readFully(h.array());
		Frame m = new Frame();
		m.cmd = h.getInt(0);
		m.data = new byte[h.getInt(12)];
		in.readFully(m.data);
		if (h.getInt(16) != checksum(m.data, 0, m.data.length) || h.getInt(20) != ~m.cmd)
			throw new IOException("bad checksum or magic");
		return m;
	}

	static void expectMessage(DataInputStream in, int command) throws IOException {
		if (readMessage(in).cmd != command)
			throw new IOException("unexpected message on the accessory link");
	}

	/** One message a write, then a pause, so that the phone's next read takes this one alone. */
	static void sendMessage(OutputStream out, int command, byte[] data, int off, int len) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(24 + len).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(command).putInt(0).putInt(0).putInt(len).putInt(checksum(data, off, len)).putInt(~command);
		b.put(data, off, len);
		out.write(b.array());
		out.flush();
		try {
			Thread.sleep(USB_GAP_MS);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	static int checksum(byte[] data, int off, int len) {
		int sum = 0;
		for (int i = off; i < off + len; i++)
			sum += data[i] & 0xFF;
		return sum;
	}

	class Session {
		final DataInputStream in;
		final OutputStream out;
		final int chunk;
		byte[] lastStatus;

		Session(DataInputStream in, OutputStream out, int chunk) {
			this.in = in;
			this.out = out;
			this.chunk = chunk;
		}

		void run() throws IOException {
			send(2, helloMajor, helloMinor, helloType, null);
			Frame f = read();
			if (f.cmd == 96 || f.cmd == 97) {
				// file browsing: one answer per command until the app closes
				while (browse(f))
					f = read();
				return;
			}
			if (f.cmd != 2)
				throw new IOException("expected HELLO, got " + f.cmd);
			status(1, 0, 0, null);
			f = read();
			if (f.cmd == 16) {
				firmware(f);
				return;
			}
			if (f.cmd != 5)
				throw new IOException("expected NEW_PRINT, got " + f.cmd);
			int copies = f.arg0;
			int length = be(f.data, 0);
			send(1, 5, 0, 0, null);
			expect(7);
			byte[] data = pull(8, 9, length);

			if (errorCode != 0) {
				status(4, errorCode, errorThird, null);
				expect(11);
				resumeReceived = true;
			}
			for (int c = 1; c <= copies; c++) {
				// paper value, calculated and counted paper counts, cartridge type
				status(3, c, 0, Arrays.copyOf(new byte[] { 0, 0, 0, 10, 10, 10, 1 }, statusSize));
			}
			Print p = new Print();
			p.data = data;
			p.copies = copies;
			synchronized (prints) {
				prints.add(p);
				prints.notifyAll();
			}
			status(6, 0, 0, null);
			expect(1);
		}

		void firmware(Frame request) throws IOException {
			int length = be(request.data, 0);
			firmware = pull(17, 18, length);
			send(19, 1, 0, 0, null);
		}

		/** Pulls length bytes with request command req, each answered by command answer. */
		byte[] pull(int req, int answer, int length) throws IOException {
			ByteArrayOutputStream got = new ByteArrayOutputStream(length);
			int offset = 0;
			int piece = 0;
			while (offset < length) {
				int len = Math.min(chunk, length - offset);
				byte[] range = new byte[8];
				putBe(range, 0, offset);
				putBe(range, 4, len);
				send(req, piece & 0xFF, 0, 0, range);
				Frame f = expect(answer);
				if (f.data.length != len)
					throw new IOException("chunk of " + f.data.length + " bytes, asked " + len);
				got.write(f.data);
				offset += len;
				piece++;
			}
			return got.toByteArray();
		}

		boolean browse(Frame f) throws IOException {
			File target = resolve(new String(f.data, StandardCharsets.UTF_8));
			byte[] answer = null;
			if (target != null && f.cmd == 96 && target.isDirectory()) {
				File[] list = target.listFiles();
				Arrays.sort(list);
				StringBuilder sb = new StringBuilder();
				for (File e : list) {
					if (sb.length() > 0)
						sb.append('\n');
					sb.append(e.isDirectory() ? 0x10 : 0x20).append(',').append(e.isDirectory() ? 0 : e.length()).append(',').append(e.getName());
				}
				answer = sb.toString().getBytes(StandardCharsets.UTF_8);
			} else if (target != null && f.cmd == 97 && target.isFile()) {
				answer = Files.readAllBytes(target.toPath());
			}
			if (answer == null) {
				send(f.cmd, 1, 0, 0, null);
				return true;
			}
			if (dropMidAnswer) {
				byte[] header = header(f.cmd, 0, 0, 0, answer.length);
				out.write(header);
				out.write(answer, 0, answer.length / 2);
				out.flush();
				return false;
			}
			send(f.cmd, 0, 0, 0, answer);
			return true;
		}

		/** "0:" is the root folder; null for other drives or a path outside it. */
		File resolve(String path) throws IOException {
			File r = root;
			if (r == null || !path.startsWith("0:"))
				return null;
			File f = new File(r, path.substring(2)).getCanonicalFile();
			String base = r.getCanonicalPath();
			if (!f.getPath().equals(base) && !f.getPath().startsWith(base + File.separator))
				return null;
			return f;
		}

		void status(int state, int arg1, int arg2, byte[] data) throws IOException {
			lastStatus = frame(4, state, arg1, arg2, data);
			out.write(lastStatus);
			out.flush();
		}

		void send(int cmd, int arg0, int arg1, int arg2, byte[] data) throws IOException {
			out.write(frame(cmd, arg0, arg1, arg2, data));
			out.flush();
		}

		/** Reads frames until one with command cmd; REQUEST_STATUS is answered on the way. */
		Frame expect(int cmd) throws IOException {
			while (true) {
				Frame f = read();
				if (f.cmd == cmd)
					return f;
				if (f.cmd != 3)
					throw new IOException("expected " + cmd + ", got " + f.cmd);
			}
		}

		/** Next frame from the app; REQUEST_STATUS is answered with the current STATUS and skipped. */
		Frame read() throws IOException {
			while (true) {
				byte[] h = new byte[8];
				in.readFully(h);
				Frame f = new Frame();
				f.cmd = h[0] & 0xFF;
				f.arg0 = h[1] & 0xFF;
				f.arg1 = h[2] & 0xFF;
				f.arg2 = h[3] & 0xFF;
				int size = be(h, 4);
				if (size < 0)
					throw new IOException("bad payload size " + size);
				f.data = new byte[size];
				in.readFully(f.data);
				if (f.cmd == 3) {
					if (lastStatus != null) {
						out.write(lastStatus);
						out.flush();
					}
					continue;
				}
				return f;
			}
		}
	}

	static byte[] header(int cmd, int arg0, int arg1, int arg2, int size) {
		byte[] h = new byte[] { (byte) cmd, (byte) arg0, (byte) arg1, (byte) arg2, 0, 0, 0, 0 };
		putBe(h, 4, size);
		return h;
	}

	static byte[] frame(int cmd, int arg0, int arg1, int arg2, byte[] data) {
		int size = data == null ? 0 : data.length;
		byte[] f = Arrays.copyOf(header(cmd, arg0, arg1, arg2, size), 8 + size);
		if (data != null)
			System.arraycopy(data, 0, f, 8, size);
		return f;
	}

	static int be(byte[] b, int i) {
		return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
	}

	static void putBe(byte[] b, int i, int v) {
		b[i] = (byte) (v >> 24);
		b[i + 1] = (byte) (v >> 16);
		b[i + 2] = (byte) (v >> 8);
		b[i + 3] = (byte) v;
	}
}
