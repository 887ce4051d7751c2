/*
 * Runs one print session as a thread over a TCP socket, trading frames made of an 8-byte header
 * (command, three argument bytes, big-endian payload length) and then the payload. run() either
 * opens a local server on port 56065 for the accessory link to connect to, or dials the job's
 * address on port 56067. It then starts an output thread and loops reading frames, copying status
 * into the shared job and answering through sendPPVPCommand. The reader and the output thread
 * share one pending frame, handed over by the volatile ppvpCommandReady flag, and stopThread ends
 * both loops. Progress reaches the UI as empty handler messages 0, 1 and 2.
 */
package com.calravio.pickit.print.ppvp;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class PrintController extends Thread {
	/**
	 * Printer states, read from byte 1 of a STATUS frame; run reacts only to WAITING_FOR_JOB,
	 * PRINTING and PRINT_SUCCESS.
	 */
	public static final  byte PPVP_STATE_WAITING_FOR_DEVICE         = 0;
	public static final  byte PPVP_STATE_WAITING_FOR_JOB	        = 1;
	public static final  byte PPVP_STATE_WAITING_FOR_DATA	        = 2;
	public static final  byte PPVP_STATE_PRINTING	                = 3;
	public static final  byte PPVP_STATE_RECOVERABLE_ERROR	        = 4;
	public static final  byte PPVP_STATE_UNRECOVERABLE_ERROR        = 5;
	public static final  byte PPVP_STATE_PRINT_SUCCESS              = 6;
	public static final  byte PPVP_STATE_UNKNOWN                    = 7;
	public static final  byte PPVP_STATE_CANCELLING                 = 8;
	public static final  byte PPVP_STATE_CARTRIDGE_OLD              = 9;
	public static final  byte PPVP_STATE_STOP_PANORAMA              = 10;
	public static final  byte PPVP_STATE_INSERT_CARTRIDGE           = 11;
	public static final  byte PPVP_STATE_SETTING_WIFI               = 12;

	/**
	 * Command codes, carried in byte 0 of every frame header.
	 */
	public static final  byte PPVP_CMD_ACK	                    = 1;
	public static final  byte PPVP_CMD_HELLO	                = 2;
	public static final  byte PPVP_CMD_REQUEST_STATUS	        = 3;
	public static final  byte PPVP_CMD_STATUS	                = 4;
	public static final  byte PPVP_CMD_NEW_PRINT	            = 5;
	public static final  byte PPVP_CMD_GET_LOGS	                = 32;
	public static final  byte PPVP_CMD_SEND_LOGS	            = 33;
	public static final  byte PPVP_CMD_RESET_PRINTER	        = 48;
	public static final  byte PPVP_CMD_CHARGING_STATUS	        = 49;
	public static final  byte PPVP_CMD_PREHEATING	            = 50;
	public static final  byte PPVP_CMD_SETTINGS_ACK_FAILED	    = 64;
	public static final  byte PPVP_CMD_SETTINGS_ACK	            = 65;
	
	public static final  byte PPVP_ERROR_UNSUPPORTED_CARTRIDGE	= 11;

	public static final  byte PPVP_CMD_READY_TO_SEND            = 7;
	public static final  byte PPVP_CMD_REQUEST_PARTIAL_DATA     = 8;
	public static final  byte PPVP_CMD_SEND_PARTIAL_DATA	    = 9;
	public static final  byte PPVP_CMD_CANCEL_PRINT	            = 10;
	public static final  byte PPVP_CMD_RESUME_PRINT	            = 11;
	public static final  byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE	= 16;
	public static final  byte PPVP_CMD_GET_FIRMWARE_CHUNK	    = 17;
	public static final  byte PPVP_CMD_SEND_FIRMWARE_CHUNK	    = 18;
	public static final  byte PPVP_CMD_FIRMWARE_UPDATE_STATUS	= 19;

	/**
	 * Compared with the version in a HELLO frame; the checksum goes out as its high and low bytes,
	 * 0x2F and 0xC7, in the two argument bytes of REQUEST_FIRMWARE_UPDATE.
	 */
	public static int FIRMWARE_MAJOR_VERSION_MRVL = 1;
	public static int FIRMWARE_MINOR_VERSION_MRVL = 3;
	public static int FIRMWARE_MRVL_CHECKSUM      = 0x2FC7;

	/**
	 * Set from outside the session; the output thread turns it into a RESUME_PRINT frame and
	 * clears it.
	 */
	public volatile boolean sendResume = false;
	private volatile Socket clientSocket = null;

	/**
	 * Reads the four bytes at b[i..i+3], most significant first, so 00 00 01 2C gives 300; fewer
	 * than i+4 bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static int toInt(final byte[] b, final int i)  {  //big-endian to int
		int value= 0;
		final int n= 4;
		for (int j= 0; j< n; j++)
		{
			final int shift= (n- 1- j)* 8;
			value+= (b[j+ i]& 0xFF)<< shift;
		}
		return value;
	}

	Context context;
	Handler  handler;
	/**
	 * Bytes served for a print or wifi-settings job; ppvpData holds the single frame waiting for
	 * the output thread.
	 */
	byte[]   fileData;
	byte[]   ppvpData;
	volatile boolean ppvpCommandReady = false;
	volatile boolean stopThread = false;
	/**
	 * When true, WAITING_FOR_JOB and chunk requests use firmwareData in place of fileData.
	 */
	boolean  updateFirmware;
	boolean  isFirmware_1_0   = false;
	boolean  isFirmware_1_0_finalChunk   = false;
	byte     printerType;
	PrintService.PrintJob currentJob;
	InputStream  istream;
	OutputStream ostream;
	Thread outputThread;

	byte      firmwareData[];
	byte      firmwareMajorVersion = 1;
	byte      firmwareMinorVersion = 0;
	/**
	 * Nonzero makes NEW_PRINT carry the three panorama sizes and is sent as its second argument.
	 */
	int       panoramaMode = 0;
	int       panoramaSize1;
	int       panoramaSize2;
	int       panoramaSize3;
	boolean   idphotoMode = false;
	boolean	  resumePrintAfterInsertCartridge = false;
	/**
	 * Counts read timeouts in a row; any fully read frame resets it to zero.
	 */
	int       timeoutCount  = 0;
	boolean   wifiOnly      = false;
	/**
	 * While true the reader thread sleeps without reading, so no timeouts are counted until
	 * resumeFirmwareUpdate clears it.
	 */
	boolean   waitingForConfirmation = false;

	ServerSocket server = null;

	public PrintController(Context context, PrintService.PrintJob currentJob, Handler handler, byte[] fileData) {
		this.context = context;
		this.handler = handler;
		this.fileData = fileData;
		this.currentJob = currentJob;
		wifiOnly = false;

	}

	/**
	 * Closing the streams and socket unblocks a read in progress; each close is wrapped because
	 * the streams may still be null if the session has not connected yet.
	 */
	public void forceStop() {
		stopThread = true;
		try {
			ostream.close();
		} catch (Exception x) {
		}
		try {
			istream.close();
		} catch (Exception x) {
		}
		try {
			clientSocket.close();
		} catch (Exception x) {
		}
	}

	public void setWiFiOnly() {
		wifiOnly = true;
	}
	/**
	 * Only printer type 20 loads the firmware asset; updateFirmware is set only if reading it
	 * raised no IOException, and the buffer is sized from available().
	 */
	public void prepareUpdateFirmware(byte printerType) {
		final AssetManager assetManager = context.getAssets();
		InputStream is;
		if (printerType == 20) {
			try {
				is = assetManager.open("firmware_mrvl.png");

				final int size = is.available();
				firmwareData = new byte[size];
				is.read(firmwareData);
				is.close();

				updateFirmware = true;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Each int keeps only its low byte, so 300 is sent as 44.
	 */
	void sendPPVPCommand(byte command, int arg0, int arg1, int arg2, int size, byte[] data) {
		sendPPVPCommand(command, (byte)arg0, (byte)arg1, (byte)arg2, size, data);
	}

	void sendPPVPCommand(byte command, byte arg0, byte arg1, byte arg2, int size, byte[] data) {
		// Busy-waits until the output thread has written the previous frame, or the session stops,
		// so only one frame is ever pending; calling this from the output thread while a frame is
		// pending would never return.
		while (ppvpCommandReady && !stopThread) {
		}
		// Header layout: a 4-byte payload gives length bytes 00 00 00 04 and a 12-byte frame.
		ppvpData = new byte[size + 8];
		ppvpData[0] = command;
		ppvpData[1] = arg0;
		ppvpData[2] = arg1;
		ppvpData[3] = arg2;
		ppvpData[4] = (byte)(size >> 24);
		ppvpData[5] = (byte)(size >> 16);
		ppvpData[6] = (byte)(size >> 8);
		ppvpData[7] = (byte)(size);
		// With null data the payload is left as size zero bytes; otherwise data must hold at least
		// size bytes.
		if (data != null)
			for (int i = 0; i < size; i++)
				ppvpData[8+i] = data[i];
		// The flag is set only after the array is filled, so the output thread never writes a
		// half-built frame.
		ppvpCommandReady = true;
	}

	public void resumeFirmwareUpdate() {
		prepareUpdateFirmware(printerType);
		waitingForConfirmation = false;
	}

	/**
	 * Makes up to 30 accept attempts, each bounded by the one-second timeout run sets on the
	 * server, and stops at the first client.
	 */
	public void startServerThread() {
		Thread serverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					clientSocket = null;

					int ctr = 30;

					while (true) {
						if (ctr <= 0)
							return;
						ctr--;
						try {
							clientSocket = server.accept();

							clientSocket.setSoLinger(true, 0);
							clientSocket.setKeepAlive(true);
							clientSocket.setTcpNoDelay(true);
							clientSocket.setSoTimeout(10000);

							if (clientSocket != null) {
								return;
							}
						} catch (final Exception x) {
						}
					}
				} catch (final Error t) {
					clientSocket = null;
				}
			}
		});
		serverThread.start();
	}

	@Override
	public void run() {
		try {
			// Accessory mode: the other side connects in to this device, so a server must be
			// listening before connectToServer is called.
			if (AccessoryHandler.running()) {
				server = new ServerSocket(56065);
				server.setSoTimeout(1000);

				startServerThread();

				// Gives the accept thread time to start before the other side connects.
				Thread.sleep(100);

				// The caller waits at most about 3 seconds (300 × 10 ms), though the accept thread
				// may go on trying for about 30.
				AccessoryHandler.connectToServer();
				// The accept thread fills in clientSocket once the other side has connected.
				for (int i = 0; i < 300 && clientSocket == null; i++)
					Thread.sleep(10);
			} else {
				// Network mode: connecting may take up to 5 seconds, and the 10-second read
				// timeout drives the SocketTimeoutException handling below.
				clientSocket = new Socket();
				final SocketAddress sockaddr = new InetSocketAddress(currentJob.address, 56067);
				clientSocket.connect(sockaddr, 5000);

				clientSocket.setSoLinger(true, 0);
				clientSocket.setKeepAlive(true);
				clientSocket.setTcpNoDelay(true);
				clientSocket.setSoTimeout(10000);
			}

			// A null clientSocket here (nobody connected in accessory mode) ends the session.
			istream = clientSocket.getInputStream();
			ostream = clientSocket.getOutputStream();

			// Holds one frame header; the reader fills all 8 bytes before reading the payload.
			final byte[] buf = new byte[8];

			// All socket writes go through this thread, which sends one pending frame at a time;
			// sendResume is turned into a RESUME_PRINT frame only when nothing else is pending, and
			// that frame is written here directly, as ppvpData is filled by the reader thread alone.
			outputThread = new Thread() {
				@Override
				public void run() {
					try {
						while (!stopThread) {
							if (sendResume) {
								if (!ppvpCommandReady) {
									sendResume = false;
									// A bare header with zero length needs no payload.
									ostream.write(new byte[] { PrintController.PPVP_CMD_RESUME_PRINT, 0, 0, 0, 0, 0, 0, 0 });
									Log.d("test", "resume sent");
								}
							}
							if (ppvpCommandReady) {
								ostream.write(ppvpData);
								ppvpCommandReady = false;
							}
							sleep(1);
						}
						// Reached once stopThread is set, so frames still buffered are pushed out
						// before the streams are closed.
						ostream.flush();
					} catch (final Exception x) {
						// A failed write ends the session, so a send waiting for this thread returns.
						stopThread = true;
					}
				}
			};
			outputThread.start();

			while (!stopThread) {
				// Paused while the UI decides on a firmware update; the socket is not read during
				// the pause.
				if (waitingForConfirmation) {
					Thread.sleep(500);
					continue;
				}
				int n = 0;
				try {
					while (n < buf.length) {
						// A read returning -1 at end of stream ends the session.
						final int r = istream.read(buf, n, buf.length - n);
						if (r < 0) {
							throw new EOFException();
						}
						n += r;
					}
					// The length is unsigned big-endian, so only one of 2 GB or more comes out
					// negative, and the check below rejects it.
					final int size = toInt(buf, 4);

					if (size < 0) {
						throw new IOException("Invalid payload size: " + size);
					}

					final byte[] data;

					if (size > 0) {
						// The payload is read in chunks of at most 8192 bytes, and the buffer's
						// starting capacity is capped too, so a large declared size is not
						// allocated up front.
						final ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(size, 8192));
						final byte[] chunk = new byte[8192];
						int remaining = size;
						while (remaining > 0) {
							final int r = istream.read(chunk, 0, Math.min(chunk.length, remaining));
							if (r < 0) {
								throw new EOFException();
							}
							received.write(chunk, 0, r);
							remaining -= r;
						}
						data = received.toByteArray();
					} else {
						data = new byte[0];
					}

					timeoutCount = 0;

					// Every header is copied into the job before dispatch, so each handler message
					// sees the latest command and arguments.
					currentJob.currentStatus = buf[0];
					currentJob.statusParam1 = buf[1];
					currentJob.statusParam2 = buf[2];
					currentJob.statusParam3 = buf[3];

					switch (buf[0]) {
					case PrintController.PPVP_CMD_ACK:
						// An ACK of NEW_PRINT is answered with READY_TO_SEND, echoing argument
						// byte 3.
						if (buf[1] == PrintController.PPVP_CMD_NEW_PRINT)
							sendPPVPCommand(PrintController.PPVP_CMD_READY_TO_SEND, buf[3], 0, 0, 0, null);
						handler.sendEmptyMessage(0);
						break;

					case PrintController.PPVP_CMD_STATUS: {
						// The first four payload bytes give the total source size, e.g. 150000
						// bytes become 00 02 49 F0; the rest stay zero.
						if (buf[1] == PPVP_STATE_WAITING_FOR_JOB) {
							byte sourceData[] = fileData;
							if (updateFirmware) {
								sourceData = firmwareData;
							}

							currentJob.dataTotalSize = sourceData.length;
							byte defaultData[] = new byte[12];
							defaultData[0] = (byte)(sourceData.length >> 24);
							defaultData[1] = (byte)(sourceData.length >> 16);
							defaultData[2] = (byte)(sourceData.length >> 8);
							defaultData[3] = (byte)(sourceData.length);

							if (!updateFirmware) { 
								if (!wifiOnly) {
									// In panorama mode all 12 bytes are replaced by the three
									// sizes, and the third NEW_PRINT argument is 1 for ID-photo
									// mode and 0 otherwise.
									if (panoramaMode != 0) {
										defaultData = new byte[12];
										defaultData[0] = (byte)(panoramaSize1 >> 24);
										defaultData[1] = (byte)(panoramaSize1 >> 16);
										defaultData[2] = (byte)(panoramaSize1 >> 8);
										defaultData[3] = (byte)panoramaSize1;

										defaultData[4] = (byte)(panoramaSize2 >> 24);
										defaultData[5] = (byte)(panoramaSize2 >> 16);
										defaultData[6] = (byte)(panoramaSize2 >> 8);
										defaultData[7] = (byte)panoramaSize2;

										defaultData[8] = (byte)(panoramaSize3 >> 24);
										defaultData[9] = (byte)(panoramaSize3 >> 16);
										defaultData[10] = (byte)(panoramaSize3 >> 8);
										defaultData[11] = (byte)panoramaSize3;
									}

									if (idphotoMode) {
										sendPPVPCommand(PrintController.PPVP_CMD_NEW_PRINT, currentJob.numCopies, panoramaMode, 1, defaultData.length, defaultData);
									} else {
										sendPPVPCommand(PrintController.PPVP_CMD_NEW_PRINT, currentJob.numCopies, panoramaMode, 0, defaultData.length, defaultData);
									}
								} else {
									// If it is for wifi setup, we send settings ack along with the network setting
									//   details.
									Log.d("test", "" + fileData.length + "......" + fileData[0] + ", " + fileData[1] + "," + fileData[2]);
									sendPPVPCommand(PPVP_CMD_SETTINGS_ACK, 0, 0, 0, fileData.length, fileData);									
								}
							} else {
								// Only the first four bytes, the firmware length, are sent, with
								// the checksum in the two argument bytes.
								byte checksum1 = (byte)((FIRMWARE_MRVL_CHECKSUM) >> 8);
								byte checksum2 = (byte)(FIRMWARE_MRVL_CHECKSUM);
								sendPPVPCommand(PrintController.PPVP_CMD_REQUEST_FIRMWARE_UPDATE, checksum1, checksum2, 0, 4, defaultData);
							}
						} else if (buf[1] == PPVP_STATE_PRINTING) {
							// Payload layout: bytes 0–3 paperValue, 4 calculated count, 5 counted
							// count, 6 cartridge type; a missing byte 6 is ignored, while a
							// payload under 6 bytes throws out of the loop and ends the session.
							if (size > 0) {
								currentJob.numCopiesPrinted = buf[2];
								currentJob.paperCountCounted = data[5];
								currentJob.paperCountCalculated = data[4];
								currentJob.paperValue = toInt(data, 0);
								try {
									currentJob.cartridgeType = data[6];
								} catch (final Exception x) {
								}
							}
						} else if (buf[1] == PPVP_STATE_PRINT_SUCCESS) {
							// The one-second sleep gives the output thread time to write the ACK
							// before stopThread ends it.
							sendPPVPCommand(PrintController.PPVP_CMD_ACK, 0, 0, 0, 0, null);
							Thread.sleep(1000);
							Log.d("test", "PPVP_STATE_PRINT_SUCCESS received!");
							stopThread = true;
						}
						handler.sendEmptyMessage(0);
						break;
					}
					case PrintController.PPVP_CMD_HELLO: {
						// For type 20, firmware is outdated if its major is below 1, or its major
						// is 1 and its minor is below 3; e.g. 1.2 asks the UI with message 2 and
						// pauses, while 1.3 or 2.0 do not.
						if (buf[3] == 20) {
							if (buf[1] < FIRMWARE_MAJOR_VERSION_MRVL) {
								firmwareMajorVersion = buf[1];
								firmwareMinorVersion = buf[2];
								currentJob.extraInfo = "(" + buf[1] + "." + buf[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL + "." + FIRMWARE_MINOR_VERSION_MRVL + ")";
								handler.sendEmptyMessage(2);
								waitingForConfirmation = true;
								printerType = buf[3];
							} else if (buf[1] <= FIRMWARE_MAJOR_VERSION_MRVL) {
								if (buf[2] < FIRMWARE_MINOR_VERSION_MRVL) {
									firmwareMajorVersion = buf[1];
									firmwareMinorVersion = buf[2];
									currentJob.extraInfo = "(" + buf[1] + "." + buf[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL + "." + FIRMWARE_MINOR_VERSION_MRVL + ")";
									handler.sendEmptyMessage(2);
									waitingForConfirmation = true;
									printerType = buf[3];
								}
							}
						}
						// The HELLO reply is queued in every case, even when a firmware
						// confirmation is pending.
						sendPPVPCommand(PrintController.PPVP_CMD_HELLO, 1, 0x25, 0, 0, null);
						handler.sendEmptyMessage(0);
						break;
					}

					case PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA:
					case PrintController.PPVP_CMD_GET_FIRMWARE_CHUNK: {
						// The request payload holds a big-endian offset and length and must have
						// at least 8 bytes.
						final int offset = toInt(data, 0);
						final int len = toInt(data, 4);

						byte sourceData[] = fileData;
						if (updateFirmware) {
							sourceData = firmwareData;	
						}

						// Written as offset > length − len so offset + len cannot overflow; with
						// 1000 bytes, offset 900 and length 200 give 900 > 800 and are rejected,
						// ending the session.
						if (offset < 0 || len < 0 || offset > sourceData.length - len) {
							throw new IOException("Requested range out of bounds: " + offset + ", " + len);
						}

						final byte[] d = new byte[len];

						for (int i = 0; i < len; i++)
							d[i] = sourceData[i + offset];
						// The reply echoes argument bytes 1 and 2 of the request.
						if (updateFirmware)
							sendPPVPCommand(PrintController.PPVP_CMD_SEND_FIRMWARE_CHUNK, buf[1], buf[2], 0, len, d);
						else
							sendPPVPCommand(PrintController.PPVP_CMD_SEND_PARTIAL_DATA, buf[1], buf[2], 0, len, d);

						// Records the end of the last range served, not a running total.
						currentJob.dataTransferred = (offset + len);
						handler.sendEmptyMessage(0);
						break;
					}
					case PrintController.PPVP_CMD_CANCEL_PRINT:
						handler.sendEmptyMessage(0);
						break;

					case PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS:
						// Status 1 finishes the update: message 1 is sent, the firmware buffer is
						// released and later job requests serve fileData again.
						if (buf[1] == 1) {
							updateFirmware = false;
							handler.sendEmptyMessage(1);
							firmwareData = null;
							System.gc();
						} else {
							handler.sendEmptyMessage(0);
						}
						break;
						
					case PrintController.PPVP_CMD_PREHEATING:
						// The UI is told only when argument byte 1 exceeds byte 2.
						if (buf[1] > buf[2]) {
							handler.sendEmptyMessage(0);
						}
						break;
						
					// A failed and a successful settings ACK both end the session once the UI has
					// been told.
					case PrintController.PPVP_CMD_SETTINGS_ACK_FAILED:
						handler.sendEmptyMessage(0);
						stopThread = true;
						break;
						
					case PrintController.PPVP_CMD_SETTINGS_ACK:
						handler.sendEmptyMessage(0);
						stopThread = true;
						break;
					}

					sleep(1);
				} catch (final SocketTimeoutException e) {
					// In print mode the first two timeouts each send REQUEST_STATUS and the third
					// ends the session, about 30 seconds of silence at the 10-second timeout;
					// during a firmware update the thirteenth timeout ends it.
					timeoutCount++;
					if (!updateFirmware) {
						Log.d("test", "TIMEOUT " + timeoutCount);
						if (timeoutCount > 2) {
							stopThread = true;
						} else {
							sendPPVPCommand(PrintController.PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0, null);
						}
					} else {
						if (timeoutCount > 12)
							stopThread = true;
					}
				}
			} // while
		} catch (final Exception ex) {
			stopThread = true;
			ex.printStackTrace();
		}
		Log.d("test", "Joining output thread");
		// Set again because an exception may have left the loop; the output thread must see it to
		// finish.
		stopThread = true;
		try {
			// Joined before the streams are closed so its last write and flush are not cut off; a
			// null thread from an early failure only raises an exception that is caught here.
			outputThread.join();
		} catch (final Exception x) {
		}

		try {
			ostream.close();
		} catch (final Exception x) {
		}
		try {
			istream.close();
		} catch (final Exception x) {
		}
		try {
			clientSocket.close();
		} catch (final Exception x) {
		}
		try {
			server.close();
		} catch (final Exception x) {
		}
		// Closes the accessory link too when one was in use.
		if (AccessoryHandler.running())
			AccessoryHandler.close();

		// A final message 0 lets the UI read the job's last state after the session has ended.
		handler.sendEmptyMessage(0);
	}
}
