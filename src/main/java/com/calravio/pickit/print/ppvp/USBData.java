/*
 * Bridges the stream behind the ParcelFileDescriptor in pfd with a TCP socket on localhost port
 * 56065. On the descriptor side, messages carry 24-byte headers of six little-endian ints. start
 * opens the descriptor streams and launches a bridge thread, which spawns one reader for each side
 * and itself writes queued messages to the descriptor. WRTE payloads from the descriptor go to the
 * socket, and frames read from the socket come back wrapped as WRTE messages. connectToServer only
 * connects while running, so it must follow start; it queues CNXN, and close queues CLSE and drops
 * the socket.
 */
package com.calravio.pickit.print.ppvp;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

class USBData
{
	/**
	 * Static, so every USBData instance shares it. Both readers, connectToServer and close add to
	 * it, and only the bridge thread drains it.
	 */
	static Queue<ADBMessage> writeQueue = new LinkedBlockingQueue<ADBMessage>();
	public InputStream is = null;
	public FileDescriptor fd = null;
	public ParcelFileDescriptor pfd = null;
	public OutputStream os = null;
	/**
	 * All three bridge threads poll it, and any of them clears it on end of stream or failure,
	 * which stops the others.
	 */
	public volatile boolean running = false;
	
	Socket client = null;
	InputStream socketIS = null;
	OutputStream socketOS = null;
	
	/**
	 * Lowest byte first: 0x01020304 is stored as 04 03 02 01.
	 */
	public void writeInt(byte[] b, int offset, int data)
	{
	    b[offset+3] = (byte)(data >> (8*3));
	    b[offset+2] = (byte)(data >> (8*2));
	    b[offset+1] = (byte)(data >> (8*1));
	    b[offset]   = (byte)(data          );
	}
	/**
	 * The inverse of writeInt. Masking with 0xff prevents sign extension, so a byte of 0xFF adds
	 * 255, not -1.
	 */
	public int toInt(byte[] b, int offset)
	{
		int answer = 0;
		for(int i = 0; i < 4; i++)
		{
			final int n = ( b[ i+offset ] & 0xff ) << ( 8*i );
			answer += n;
		}
		return answer;
	}
	/**
	 * Reads the socket frame length, so bytes 00 00 01 00 give 256.
	 */
	public int toIntBigEndian(byte[] b, int offset)
	{
		int answer = 0;
		for(int i = 0; i < 4; i++)
		{
			final int n = ( b[ i+offset ] & 0xff ) << ( 8*(3-i) );
			answer += n;
		}
		return answer;
	}
	final static int A_SYNC = 0x434E5953;
	final static int A_CNXN = 0x4E584E43;
	final static int A_OPEN = 0x4E45504F; //1313165391;
	final static int A_OKAY = 0x59414B4F; //1497451343;
	final static int A_CLSE = 0x45534C43; //1163086915;
	final static int A_WRTE = 0x45545257; //1163154007;
	
	final static int ADB_STATE_WAITINGFORDEVICE = 0;
	final static int ADB_STATE_WAITINGFORCNXN = 1;
	final static int ADB_STATE_WAITINGFOROPENOKAY = 2;
	final static int ADB_STATE_WAITINGFORDATA = 3;
	
	final static int ADBMessageSize = 24;
	
	private Thread adbBridgeThread = null;
    Runnable adbBridge = new Runnable()
    {
		@Override
		public void run()
		{
			Thread inputThread = null;
			Thread socketISThread = null;
			client = null;
			socketIS = null;
			socketOS = null;
			try
			{
				Log.d("test","Running!");
				inputThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Holds one header plus up to 4096 payload bytes; a larger declared
							// length empties the buffer.
							byte[] data = new byte[ADBMessageSize + 4096];
							int currentPacketRead = 0;
							
							while(running)
							{
								int tempRead = is.read(data, currentPacketRead, data.length - currentPacketRead);
								if (tempRead > 0)
								{
									currentPacketRead += tempRead;
									while (currentPacketRead >= ADBMessageSize)
									{
										// The payload length at offset 12 plus the header, so 100
										// gives a 124-byte message. A negative length or one too
										// large for the buffer discards every buffered byte
										// instead of waiting for it.
										int currentPacketLength = toInt(data, 12) + ADBMessageSize;
										if (currentPacketLength < ADBMessageSize || currentPacketLength > data.length)
											currentPacketRead = 0;
										else if (currentPacketRead >= currentPacketLength)
										{
											if (checkADBMessage(data) && socketOS != null)
											{
												try
												{
													// Only the payload of WRTE messages is forwarded to
													// the socket. Bytes beyond the message in the same
													// read are kept as the start of the next one.
													socketOS.write(data, ADBMessageSize, currentPacketLength-ADBMessageSize);
												}
												catch(Exception ex){}
											}
											currentPacketRead -= currentPacketLength;
											System.arraycopy(data, currentPacketLength, data, 0, currentPacketRead);
										}
										else
											break;
									}
								}
								else if (tempRead < 0)
									running = false;
								Thread.sleep(1);
							}
						}
						catch(Exception ex)
						{
							running = false;
							ex.printStackTrace();
						}
					}
				});
				socketISThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						byte[] data = new byte[4096];
						int currentPacketRead = 0;
						while(running)
						{
							// Idles until connectToServer sets the socket stream; close sets it
							// back to null.
							if (socketIS != null)
							{
								try
								{
									int tempRead = socketIS.read(data, currentPacketRead, 4096 - currentPacketRead);
									if (tempRead > 0)
									{
										currentPacketRead += tempRead;
										// Each frame is at least 8 bytes, with a big-endian
										// payload length at offset 4 and a total length of that
										// value plus 8, so 32 gives a 40-byte frame.
										while (currentPacketRead >= ADBMessageSize-16)
										{
											int currentPacketLength = toIntBigEndian(data, 4) + ADBMessageSize-16;
											if (currentPacketLength < ADBMessageSize-16 || currentPacketLength > data.length)
												currentPacketRead = 0;
											else if (currentPacketRead >= currentPacketLength)
											{
												// The whole frame, header included, is wrapped as
												// the WRTE payload; the data buffer is handed over
												// as is, and a following frame's bytes are moved to
												// its start.
												ADBMessage message = new ADBMessage(A_WRTE, 0, 0, currentPacketLength, data);
												writeQueue.add(message);
												currentPacketRead -= currentPacketLength;
												System.arraycopy(data, currentPacketLength, data, 0, currentPacketRead);
											}
											else
												break;
										}
									}
								}
								catch(Exception ex){}
							}
							try{Thread.sleep(1);}catch(InterruptedException e){}
						}
					}
				});
				inputThread.start();
				socketISThread.start();
				
				//the main thread is used for writing
				byte[] output = new byte[ADBMessageSize];
				try
				{
					while(running)
					{
						ADBMessage message = writeQueue.poll();
						if (message != null)
						{
							writeInt(output, 0, message.command);
							writeInt(output, 4, message.arg0);
							writeInt(output, 8, message.arg1);
							writeInt(output, 12, message.data_length);
							writeInt(output, 16, message.data_check);
							writeInt(output, 20, message.magic);
							Log.d("test", "Writing: " + message.command + ", " + message.arg0 + ", " + message.arg1 + ", " + message.data_length);
							// The header and the payload are written separately. The payload is
							// written only when data_length is above 0, so control messages with
							// null data never touch it.
							os.write(output);
							if (message.data_length > 0)
								os.write(message.data, 0, message.data_length);
						}
						Thread.sleep(1);
					}
				}
				catch(Exception ex){}
				// Leaving the write loop for any reason stops both readers, and each gets up to
				// 200 ms to end.
				running = false;
				try{inputThread.join(200);}catch(Exception ex){ex.printStackTrace();}
				try{socketISThread.join(200);}catch(Exception ex){ex.printStackTrace();}
			}
			catch(Exception ex){ex.printStackTrace();}
			catch(Error ex){ex.printStackTrace();}
			running = false;
			if (inputThread != null)
				try{inputThread.join(200);}catch(Exception ex){}
			if (socketISThread != null)
				try{socketISThread.join(200);}catch(Exception ex){}
			// The streams and the descriptor are closed and cleared, so a later start does nothing
			// until pfd is assigned again.
			try{if (is != null){is.close();is = null;}}catch(Exception ex){}
			try{if (os != null){os.close();os = null;}}catch(Exception ex){}
			try{if (pfd != null){pfd.close();}}catch(Exception ex){ex.printStackTrace();}
			is = null;
			os = null;
			fd = null;
			pfd = null;
			
			System.gc();
		}
    };
    /**
     * Returns true only for WRTE, meaning the payload should be forwarded. OPEN is answered by
     * queueing OKAY after a one-second sleep on the descriptor reader's thread. Other commands are
     * logged and ignored.
     */
    boolean checkADBMessage(byte[] data)
    {
    	boolean result = false;
    	int command = toInt(data, 0);
		int arg0 = toInt(data, 4);
		int arg1 = toInt(data, 8);
		int data_length = toInt(data, 12);
		Log.d("test", "ADB Messsage: " + command + ", " + arg0 + ", " + arg1 + ", " + data_length);
		if (command == A_OPEN)
		{
			try{Thread.sleep(1000);}
			catch(InterruptedException e){e.printStackTrace();}
			writeQueue.add(new ADBMessage(A_OKAY, 0, 0, 0, null));
		}
		else if (command == A_WRTE)
		{
			result = true;
		}
		return result;
    }
	/**
	 * Connects only while running and only when no client exists. A failed connect leaves client
	 * null, so a later call can try again. Clearing the queue first puts CNXN ahead of anything
	 * queued before.
	 */
	public synchronized void connectToServer()
	{
		try
		{
			if (client == null && running)
			{
				Log.d("test", "connectToServer");
				client = new Socket("localhost", 56065);
				// A linger time of 0 makes close reset the connection at once.
				client.setSoLinger(true, 0);
				client.setKeepAlive(true);
				client.setTcpNoDelay(true);
				socketIS = client.getInputStream();
				socketOS = client.getOutputStream();
				writeQueue.clear();
				writeQueue.add(new ADBMessage(A_CNXN, 0, 0, 0, null));
			}
		}
		catch(Exception ex){}
	}
	/**
	 * Queues CLSE for the bridge thread and closes both socket streams; clearing client lets
	 * connectToServer open a new connection.
	 */
	public void close()
	{
		Log.d("test", "AccessoryHandler close()");
		writeQueue.add(new ADBMessage(A_CLSE, 0, 0, 0, null));
		try{if (socketIS != null)socketIS.close();}catch(Exception e){}
		try{if (socketOS != null)socketOS.close();}catch(Exception e){}
		socketIS = null;
		socketOS = null;
		client = null;
	}
	public synchronized void start()
	{
		// The caller must set pfd first; without it nothing starts.
		if(pfd != null)
		{
			fd = pfd.getFileDescriptor();
			is = new FileInputStream(fd);
			os = new FileOutputStream(fd);
    		adbBridgeThread = new Thread(null, adbBridge, "AccessoryThread");
    		running = true;
    		adbBridgeThread.start();
		}
	}
	/**
	 * Clearing running makes all three threads leave their loops. The bridge thread gets up to 200
	 * ms, and it waits on the readers and closes the streams itself.
	 */
	public synchronized void stop()
	{
		close();
		running = false;
		try{adbBridgeThread.join(200);}catch(Exception ex){ex.printStackTrace();}
	}
}
