package com.calravio.pickit.print.ppvp;

/**
 * One ADB-style message as USBData sends it over the accessory: command, two arguments, the
 * payload length, the payload checksum and the magic (the command with every bit flipped).
 */
class ADBMessage
{
	int command;
	int arg0;
	int arg1;
	int data_length;
	int data_check;
	int magic;
	byte[] data;

	ADBMessage(int command, int arg0, int arg1, int dataLength, byte[] data)
	{
		this.command = command;
		this.arg0 = arg0;
		this.arg1 = arg1;
		this.data_length = dataLength;
		// Example: command 0x00000001 gives magic 0xFFFFFFFE.
		this.magic = command ^ 0xffffffff;
		// Without data, no payload is kept and the checksum stays 0, whatever the length says.
		if (data != null)
		{
			// The payload is copied: USBData hands over its read buffer and reads the next frame
			// into it while this message still waits in the write queue.
			this.data = new byte[dataLength];
			System.arraycopy(data, 0, this.data, 0, dataLength);
			for (int i = 0; i < dataLength; i++)
				data_check += this.data[i] & 0xff;
		}
	}
}
