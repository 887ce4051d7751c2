package com.calravio.pickit.print.ppvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi Direct side of printer discovery for P2PService: peer discovery, connecting to a peer and
 * the group owner's address once a group is formed. Connection changes are reported to
 * P2PService's handler.
 */
public class P2PReceiver extends BroadcastReceiver {
	P2PService service;
	WifiP2pManager manager;
	WifiP2pManager.Channel channel;

	public volatile List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	volatile boolean discovering = false;
	volatile boolean connectionInProgress = false;
	volatile InetAddress groupOwnerAddress = null;

	public P2PReceiver(P2PService service) {
		this.service = service;
		manager = (WifiP2pManager) service.getSystemService(Context.WIFI_P2P_SERVICE);
		// Callbacks of this channel are delivered on the service's main looper.
		channel = manager.initialize(service, service.getMainLooper(), null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
				@Override
				public void onPeersAvailable(WifiP2pDeviceList list) {
					// A new list is assigned instead of filling the old one, so a reader of the
					// volatile field never sees it half built.
					peers = new ArrayList<WifiP2pDevice>(list.getDeviceList());
					discovering = false;
				}
			});
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
				@Override
				public void onConnectionInfoAvailable(WifiP2pInfo info) {
					// Taken before groupOwnerAddress changes: it tells whether a group was already
					// formed before this broadcast.
					boolean wasFormed = groupOwnerAddress != null;
					if (info.groupFormed) {
						groupOwnerAddress = info.groupOwnerAddress;
						connectionInProgress = false;
						// Reported once per group, not on every later change broadcast.
						if (!wasFormed)
							service.handler.sendEmptyMessage(P2PService.WIDI_CONNECTED);
					} else {
						groupOwnerAddress = null;
						// A connection this receiver started failed, or the group went away.
						if (connectionInProgress || wasFormed) {
							connectionInProgress = false;
							service.handler.sendEmptyMessage(P2PService.WIDI_NOTCONNECTED);
						}
					}
				}
			});
		}
	}

	public void startDiscovery() {
		discovering = true;
		manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				// the peers arrive with WIFI_P2P_PEERS_CHANGED
			}

			@Override
			public void onFailure(int reason) {
				discovering = false;
			}
		});
	}

	/** True from startDiscovery until the peer list arrives or discovery fails. */
	public boolean getDiscoveryStatus() {
		return discovering;
	}

	public void startConnect(WifiP2pDevice device) {
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = device.deviceAddress;
		config.wps.setup = WpsInfo.PBC;
		// Set before connect is called, so a CONNECTION_CHANGED that arrives before the listener
		// still counts as this receiver's attempt.
		connectionInProgress = true;
		manager.connect(channel, config, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				// the group forms later, reported with WIFI_P2P_CONNECTION_CHANGED
			}

			@Override
			public void onFailure(int reason) {
				// The request was refused at once and no group will form. The failure is reported
				// here because no broadcast is expected to report it.
				connectionInProgress = false;
				service.handler.sendEmptyMessage(P2PService.WIDI_NOTCONNECTED);
			}
		});
	}

	public boolean isConnectionInProgress() {
		return connectionInProgress;
	}

	public void cancelConnect() {
		manager.cancelConnect(channel, null);
		// Cleared at once, so a later not-formed broadcast for the cancelled attempt sends no
		// WIDI_NOTCONNECTED after WIDI_CANCELLED.
		connectionInProgress = false;
		service.handler.sendEmptyMessage(P2PService.WIDI_CANCELLED);
	}

	/** Leaves the group; the change arrives as WIFI_P2P_CONNECTION_CHANGED. */
	public void disconnect() {
		manager.removeGroup(channel, null);
	}

	/** The group owner's address while a group is formed, else null. */
	public InetAddress getGroupOwnerAddress() {
		return groupOwnerAddress;
	}

	public void destroy() {
		// stopPeerDiscovery is called only while discovering is still set.
		if (discovering)
			manager.stopPeerDiscovery(channel, null);
		discovering = false;
	}
}
