package com.calravio.pickit.print.ppvp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks one address for a printer over UDP: the datagram "PPVP?" to port 56066, answered with
 * "name,type,battery". Each answer adds that string and its sender to the two lists, index for
 * index.
 */
public class WiFiHandler {
	static final int DISCOVERY_PORT = 56066;
	static final int ANSWER_TIMEOUT = 1000;

	/**
	 * start never clears these lists, so repeated calls append to them.
	 */
	public List<String> printerNameList = new ArrayList<String>();
	public List<InetAddress> printerAddressList = new ArrayList<InetAddress>();

	WifiManager wifiManager;

	public WiFiHandler(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	/**
	 * Blocks until the answer is in or 1 s has passed. A null address means the Wi-Fi network's
	 * gateway, which on a printer's own network is the printer; with no gateway nothing is asked.
	 */
	public void start(Context context, InetAddress address) {
		DatagramSocket socket = null;
		try {
			if (address == null) {
				DhcpInfo dhcp = wifiManager.getDhcpInfo();
				// A gateway of 0 means the DHCP lease names no gateway, so there is no address to
				// ask.
				if (dhcp == null || dhcp.gateway == 0)
					return;
				// DhcpInfo keeps the address as a little-endian int, first octet lowest.
				int gateway = dhcp.gateway;
				// For example, 0x0100A8C0 gives 192.168.0.1.
				address = InetAddress.getByAddress(new byte[] {
						(byte)gateway, (byte)(gateway >> 8), (byte)(gateway >> 16), (byte)(gateway >> 24) });
			}

			socket = new DatagramSocket();
			socket.setSoTimeout(ANSWER_TIMEOUT);
			byte[] question = "PPVP?".getBytes("US-ASCII");
			socket.send(new DatagramPacket(question, question.length, address, DISCOVERY_PORT));

			// An answer longer than 256 bytes is cut to 256.
			byte[] buf = new byte[256];
			DatagramPacket answer = new DatagramPacket(buf, buf.length);
			// Only the first answer is read. Any later reply to the same question is not added.
			socket.receive(answer);
			printerNameList.add(new String(answer.getData(), 0, answer.getLength(), "US-ASCII"));
			printerAddressList.add(answer.getAddress());
		} catch (SocketTimeoutException e) {
			// no printer answered
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
	}
}
