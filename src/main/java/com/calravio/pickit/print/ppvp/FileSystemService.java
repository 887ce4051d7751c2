package com.calravio.pickit.print.ppvp;

import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the printer's storage over a PPVP session on port 56067: LIST_DIR (96) lists a directory
 * ("0:" is the root), GET_FILE (97) fetches "directory/name". Handler messages: 1 when the answer
 * is in, 2 when the printer cannot be reached or answers with an error, 3 when the connection
 * breaks before the answer is whole, and always 0 last.
 */
public class FileSystemService extends Thread {
	public static final byte PPVP_CMD_LIST_DIR = 96;
	public static final byte PPVP_CMD_GET_FILE = 97;

	public static class CalravioFile {
		public String name;
		public long size;
		public int attributes;

		@Override
		public String toString() {
			return name;
		}
	}

	public List<CalravioFile> files = new ArrayList<CalravioFile>();
	public byte[] fileData = null;

	InetAddress address;
	String directory;
	CalravioFile file;
	Handler handler;
	Socket socket;

	public FileSystemService(InetAddress address, String directory, Handler handler) {
		this(address, directory, null, handler);
	}

	public FileSystemService(InetAddress address, String directory, CalravioFile file, Handler handler) {
		this.address = address;
		this.directory = directory;
		this.file = file;
		this.handler = handler;
	}

	/** Closing the socket unblocks a read in progress. */
	public void forceStop() {
		try {
			socket.close();
		} catch (Exception x) {
		}
	}

	@Override
	public void run() {
		int result;
		try {
			socket = new Socket();
			// Connecting waits at most 5 s. After that, any read that gets no data for 10 s throws
			// an IOException inside request, which ends as message 3.
			socket.connect(new InetSocketAddress(address, 56067), 5000);
			socket.setSoTimeout(10000);
			result = request();
		} catch (Exception ex) {
			ex.printStackTrace();
			result = 2;
		}
		// The socket is closed before the messages go out, so by the time the handler sees 0 the
		// connection is already released.
		forceStop();
		handler.sendEmptyMessage(result);
		handler.sendEmptyMessage(0);
	}

	/** Sends the command over the open socket and reads up to its answer; returns the message. */
	int request() {
		try {
			byte command = file == null ? PPVP_CMD_LIST_DIR : PPVP_CMD_GET_FILE;
			String path = file == null ? directory : directory + "/" + file.name;
			byte[] payload = path.getBytes("UTF-8");
			// The frame is an 8-byte header followed by the path. Byte 0 is the command, bytes 1
			// to 3 stay 0, and bytes 4 to 7 hold the payload length big-endian. The 5-byte path
			// "0:/ab" gives a 13-byte frame.
			byte[] frame = new byte[8 + payload.length];
			frame[0] = command;
			frame[4] = (byte)(payload.length >> 24);
			frame[5] = (byte)(payload.length >> 16);
			frame[6] = (byte)(payload.length >> 8);
			frame[7] = (byte)(payload.length);
			System.arraycopy(payload, 0, frame, 8, payload.length);
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[8];
			byte[] data;
			// Frames of other commands, such as the printer's HELLO, are skipped.
			do {
				in.readFully(header);
				int size = PrintController.toInt(header, 4);
				// A negative length would make the array allocation throw an exception that is not
				// an IOException, and run would report it as 2. Throwing here reports it as 3
				// instead.
				if (size < 0)
					throw new IOException("Invalid payload size: " + size);
				data = new byte[size];
				in.readFully(data);
			} while (header[0] != command);

			// Byte 1 of the answer's header is its status. Any nonzero value returns 2 and leaves
			// files and fileData as they were.
			if (header[1] != 0) {
				Log.d("test", "FileSystemService: error " + header[1] + " for " + path);
				return 2;
			}
			if (file != null) {
				fileData = data;
			} else {
				String listing = new String(data, "UTF-8");
				for (String line : listing.split("\r?\n")) {
					if (line.length() == 0)
						continue;
					// attributes,size,name; a name may itself hold commas
					String[] fields = line.split(",", 3);
					CalravioFile f = new CalravioFile();
					// A line with fewer than three fields or a non-numeric field throws here,
					// which run turns into message 2. Lines parsed before it stay in files.
					f.attributes = Integer.parseInt(fields[0]);
					f.size = Long.parseLong(fields[1]);
					f.name = fields[2];
					files.add(f);
				}
			}
			return 1;
		} catch (IOException ex) {
			ex.printStackTrace();
			return 3;
		}
	}
}
