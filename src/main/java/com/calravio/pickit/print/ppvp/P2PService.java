/*
 * Runs a background Android service that keeps a shared list of reachable printers, found by
 * probing the local Wi-Fi network, through Wi-Fi Direct peers or, in accessory mode, over a USB
 * link. onCreate registers a P2PReceiver for Wi-Fi P2P broadcasts and starts WiFiDiscoveryThread,
 * which polls every half second while the app's activity is visible. On those passes it runs
 * checkWiDi to discover peers and checkForDevices to probe for printers through WiFiHandler.
 * Results reach the Handler: DISCOVERY_DONE filters peers and auto-connects to a lone match, while
 * connection messages reset the lists and request a new scan. Most state lives in static fields
 * shared by the receiver, handler and threads, and registered Handlers get an empty message
 * whenever the device list is refreshed.
 */
package com.calravio.pickit.print.ppvp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.other.SalesTrackService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class P2PService extends Service {
	/**
	 * Milliseconds a Wi-Fi Direct connect may run before the group-owner thread in checkForDevices
	 * cancels it.
	 */
	final static int CONNECTION_TIMEOUT = 30000;
	static final int RECONNECTION_DELAY = 0;
	/**
	 * Message codes compared in handler; checkWiDi posts DISCOVERY_DONE once peer discovery ends
	 * or times out.
	 */
	public static final int DISCOVERY_DONE = 0;
	public static final int WIDI_CONNECTED = 1;
	public static final int WIDI_NOTCONNECTED = 2;
	public static final int WIDI_CANCELLED = 3;
	/**
	 * Substring a peer name may contain, besides the two fixed names in handler, to be kept when
	 * no specific printer is set.
	 */
	public static String brandName="Cube";

	/**
	 * Held as Object and cast to P2PReceiver at each use; it is null until createP2PReceiver
	 * succeeds and again after destroyP2PReceiver.
	 */
	public static Object p2pReceiver = null;
	/**
	 * The registered instance; onCreate returns early while this is set, so a second service
	 * object registers no receiver and starts no thread.
	 */
	public static P2PService p2pService = null;

	/**
	 * Printers currently offered; changed under its own lock by the discovery thread,
	 * checkForDevices and handler, and aged by correctDeviceList.
	 */
	public static List<WiFiDevice> availableDevices = new ArrayList<WiFiDevice>();
	/**
	 * Wi-Fi Direct peers that passed the name filter on the last DISCOVERY_DONE.
	 */
	public static List<Object> p2pList = new ArrayList<Object>();
	
	private static HashSet<Handler> nfcTapHandlers = new HashSet<Handler>();
	private static HashSet<Handler> deviceListChangedHandlers = new HashSet<Handler>();
	/**
	 * True from startConnection until a connect outcome or cancel message; while set,
	 * checkForDevices only checks the timeout instead of probing the group owner.
	 */
	public static boolean widiConnectionInProgress = false;
	
	/**
	 * When non-null, handler keeps only peers whose name contains this value instead of the brand
	 * names.
	 */
	static String specificPrinter = null;
	static boolean isLollipop = false;
	
	private final IBinder mBinder = new LocalBinder();
	
	WiFiDiscoveryThread discoveryThread;
	private boolean serviceActive = false;
	private final IntentFilter intentFilter = new IntentFilter();
	static long connectStartTime;
	public static String connectingP2PDeviceName;
	public static boolean cannotConnect = false;
	public static boolean widiConnectionCheckInProgress = false;
	/**
	 * Counts visible discovery passes; checkWiDi runs only once it exceeds 5, so the first six
	 * passes (about three seconds at 500 ms) skip peer discovery.
	 */
	static int firstTime = 0;
	public static boolean sendYupixSalesTrack = false;
	static String lastYupixSalesMac = null;
	public static boolean useAccessoryMode = false;

	/**
	 * On Lollipop or later a peer whose primaryDeviceType ends with "5" is refused by setting
	 * cannotConnect and returning. Otherwise the name and start time are recorded and the
	 * in-progress flag lets checkForDevices enforce CONNECTION_TIMEOUT.
	 */
	public static void startConnection(Object p2pDevice) {
		cannotConnect = false;
		if (isLollipop) {
			if  (((WifiP2pDevice)p2pDevice).primaryDeviceType.endsWith("5")) {
				cannotConnect = true;
				return;
			}
		}
		connectingP2PDeviceName = ((WifiP2pDevice)p2pDevice).deviceName;
		((P2PReceiver) P2PService.p2pReceiver).startConnect((WifiP2pDevice) p2pDevice);
		connectStartTime = System.currentTimeMillis();
		P2PService.widiConnectionInProgress = true;
	}

	public class LocalBinder extends Binder {
		P2PService getService() {
			return P2PService.this;
		}
	}

	@SuppressLint("InlinedApi") @Override
	public void onCreate() {
		// A second onCreate while an instance is registered leaves this object inactive, with no
		// receiver and no thread.
		if (P2PService.p2pService!=null) {
			return;
		}
		
		P2PService.p2pService = this;
		this.serviceActive = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			isLollipop = true;
		}
		
		// The filter must hold these four P2P actions before createP2PReceiver registers the
		// receiver with it.
		this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		
		createP2PReceiver();
	    if (useAccessoryMode) AccessoryHandler.registerPermission(P2PService.p2pService);
		discoveryThread = new WiFiDiscoveryThread();
		discoveryThread.start();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the system will not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Runs only on API 17 and later; on failure the error is printed and p2pReceiver stays null,
	 * so the discovery thread retries on its next visible pass.
	 */
	@SuppressLint("InlinedApi") void createP2PReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				p2pReceiver = new P2PReceiver(this);
				this.registerReceiver((P2PReceiver) p2pReceiver, this.intentFilter);
				firstTime = 0;
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error er) {
				er.printStackTrace();
			}

		}
	}

	/**
	 * The reference is cleared even if unregistering or destroy throws, so a later pass can build
	 * a fresh receiver.
	 */
	void destroyP2PReceiver() {
		try {
			if (P2PService.p2pReceiver != null) {
				this.unregisterReceiver((P2PReceiver) P2PService.p2pReceiver);
				((P2PReceiver) p2pReceiver).destroy();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
		P2PService.p2pReceiver = null;
	}

	@Override
	public void onDestroy() {
		this.serviceActive = false;
		destroyP2PReceiver();
		if (useAccessoryMode) try { AccessoryHandler.close(); } catch (Exception ex) {};
		P2PService.p2pService = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Increments every entry's age and drops those past 5. A device refreshed this round goes from
	 * 0 to 1, so it is removed on the fifth consecutive round it is not reported.
	 */
	void correctDeviceList() {
		synchronized (P2PService.availableDevices) {
			Iterator<WiFiDevice> iterator = P2PService.availableDevices.iterator();
			while (iterator.hasNext()) {
				WiFiDevice device = iterator.next();
				device.life++;
				if (device.life > 5)
					iterator.remove();
			}
		}
	}

	/**
	 * Case-insensitive name match returning the first hit or null; callers in checkForDevices hold
	 * the list lock.
	 */
	WiFiDevice getDeviceInList(String deviceName) {
		for (WiFiDevice device : P2PService.availableDevices) {
			if (device.deviceName.equalsIgnoreCase(deviceName))
				return device;
		}
		return null;
	}

	/**
	 * Each printerNameList entry is a comma-separated name, type and battery string paired by
	 * index with printerAddressList. Example: "P1,2,60" gives name P1, type 2, battery 60; "P1"
	 * alone gives type 0 and battery 800 because the missing fields throw and are caught. A known
	 * device keeps its address and type and only updates battery.
	 */
	void addDevicesFromWiFiHandler(WiFiHandler wifiHandler) {
		for (int i = 0; i < wifiHandler.printerNameList.size(); i++) {
			WiFiDevice device = getDeviceInList(wifiHandler.printerNameList.get(i).split(",")[0]);
			if (device == null) {
				device = new WiFiDevice();
				device.address = wifiHandler.printerAddressList.get(i);
				String fields[] = wifiHandler.printerNameList.get(i).split(",");
				device.deviceName = fields[0];
				try {
				device.deviceType = Integer.parseInt(fields[1]);
				} catch(Exception ex) {
					device.deviceType = 0;
				}
				try {
				device.batteryLevel = Integer.parseInt(fields[2]);
				} catch(Exception ex) {
					device.batteryLevel = 800;
				}
				P2PService.availableDevices.add(device);
			} else {
				String fields[] = wifiHandler.printerNameList.get(i).split(",");
				try {
				device.batteryLevel = Integer.parseInt(fields[2]);
				} catch(Exception ex) {
					device.batteryLevel = 800;
				}

			}
			// Resetting the age marks the device as seen so correctDeviceList keeps it.
			device.life = 0;
		}
	}
	
	/**
	 * At most one check runs at a time, on its own thread. Only with no group owner address and no
	 * connect under way does it start discovery, poll every 100 ms for up to 15000 ms (150 polls)
	 * until discovery stops, then post DISCOVERY_DONE; the extra second keeps the in-progress flag
	 * up before it clears.
	 */
	public void checkWiDi() {
		if (widiConnectionCheckInProgress) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				widiConnectionCheckInProgress = true;
				try {
				if (((P2PReceiver) P2PService.p2pReceiver).getGroupOwnerAddress() == null && !((P2PReceiver) P2PService.p2pReceiver).isConnectionInProgress() ) {
					if (((P2PReceiver) P2PService.p2pReceiver).getGroupOwnerAddress() == null) {
				    ((P2PReceiver) P2PService.p2pReceiver).startDiscovery();
				    int time = 15000;
				    while(((P2PReceiver) P2PService.p2pReceiver).getDiscoveryStatus() && time > 0) {
				    	time-=100;
				    	Thread.sleep(100);
				    }
				    
				    P2PService.this.handler.sendEmptyMessage(DISCOVERY_DONE);
				    Thread.sleep(1000);
					}
				}
				} catch (Exception ex) { ex.printStackTrace(); } catch (Error er) { er.printStackTrace(); };
				widiConnectionCheckInProgress = false;
			}
		}).start();
	}

	/**
	 * Probes the gateway and, when a group owner address exists, the group owner in parallel,
	 * joining both before merging under the list lock. Group-owner results go in first; gateway
	 * results are added only while widiConnected is false.
	 */
	public void checkForDevices() {
		try {
			checkInProgress = true;
			final WiFiHandler gatewayHandler = new WiFiHandler(
					(WifiManager) P2PService.p2pService.getSystemService(Context.WIFI_SERVICE));
			final WiFiHandler groupOwnerHandler = new WiFiHandler(
					(WifiManager) P2PService.p2pService.getSystemService(Context.WIFI_SERVICE));
			
			Thread gatewayThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
					gatewayHandler.start(P2PService.p2pService, null);
					} catch (Exception ex) {} 
					catch (Error er) {}
					
				}
			});
			
			Thread groupOwnerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
					if (P2PService.p2pReceiver != null) {
						if (P2PService.widiConnectionInProgress) {
							// An over-long connect is cancelled here; the resulting message resets
							// the in-progress flag in handler.
							if  (System.currentTimeMillis() - connectStartTime > CONNECTION_TIMEOUT)
								((P2PReceiver)P2PService.p2pReceiver).cancelConnect();
						} else {
						if (((P2PReceiver) P2PService.p2pReceiver).getGroupOwnerAddress() != null) {
							groupOwnerHandler.start(P2PService.p2pService,
									((P2PReceiver) P2PService.p2pReceiver).getGroupOwnerAddress());
						} 
						}}
					} catch (Exception ex) { ex.printStackTrace(); } catch (Error er) { }
				}
			});
			
			gatewayThread.start();
			groupOwnerThread.start();
			gatewayThread.join();
			groupOwnerThread.join();

			synchronized (P2PService.availableDevices) {
				addDevicesFromWiFiHandler(groupOwnerHandler);
				if (P2PService.availableDevices.size() < 0 || !widiConnected)
					addDevicesFromWiFiHandler(gatewayHandler);
			}
			
			// The first listed device's type becomes the current printer type and is persisted in
			// preferences.
			if (P2PService.availableDevices.size() > 0) {
				WiFiDevice device = P2PService.availableDevices.get(0);
				Constants.currentPrinterType = device.deviceType;
				//Populate preferences
		        SharedPreferences.Editor edit = getSharedPreferences(Constants.PRINTER_TYPE_PREFS, 0).edit();
		        edit.putInt(Constants.PRINTER_TYPE_PREFS, device.deviceType);
		        edit.commit();
		        
		        //Sales track logic
		        if (sendYupixSalesTrack && lastYupixSalesMac != device.deviceName ) {
		        	SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName,
		        	            Context.MODE_PRIVATE);
		        	boolean salesTrackSent = mSharedPref.getBoolean(SalesTrackService.salesTrackBoolean, false);
		        	if(!salesTrackSent){
		        		lastYupixSalesMac = device.deviceName;
		        		// Last four characters of the name, e.g. "Printer-AB12" gives "AB12"; a
		        		// shorter name throws and is caught by the outer catch.
		        		String mac = device.deviceName.substring(device.deviceName.length() - 4);
		        		Intent msgIntent = new Intent(getApplicationContext(), SalesTrackService.class);
		        		msgIntent.putExtra("MacId" , mac );
		        		getApplicationContext().startService(msgIntent);
		        	}
		     }
		      
			  } else {
				 // With no devices, a recorded send turns reporting off; otherwise a cached report
				 // starts SalesTrackService again without a MacId.
				 if(sendYupixSalesTrack){
					 SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName,
		        	            Context.MODE_PRIVATE);
		        	boolean salesTrackSent = mSharedPref.getBoolean(SalesTrackService.salesTrackBoolean, false);
		        	if(salesTrackSent){
		        		sendYupixSalesTrack = false;
		        	}else{
		        		String cachedSalesTrackString = mSharedPref.getString(SalesTrackService.cachedSalesTrackString, null);
		        		    if(cachedSalesTrackString!=null ){
			        		   Intent msgIntent = new Intent(getApplicationContext(), SalesTrackService.class);
				        	   getApplicationContext().startService(msgIntent);
			        		}
		        	     }
					 }
			  }
			  // Aging runs after the merge, so only devices missed this round move toward removal.
			  correctDeviceList();
		
				notifyDeviceListChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even after a caught exception, so the discovery thread is not blocked from later
		// checks.
		checkInProgress = false;
	}

	boolean widiConnected = false;
	public boolean checkInProgress = false;
	/**
	 * Handler() binds to the looper of the thread that builds the service, so these branches run
	 * there, including the 2 s sleep on cancel.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what== DISCOVERY_DONE && P2PService.p2pReceiver != null) {
				if (System.currentTimeMillis() - reconnectTime > 0) {
				P2PService.p2pList = new ArrayList<Object>();
				P2PReceiver receiver = (P2PReceiver)p2pReceiver;
			    if (receiver.peers.size()>0) {
			    		for (WifiP2pDevice d : receiver.peers) {
			    			if (specificPrinter!=null) {
			    				if (d.deviceName.contains(specificPrinter))
			    					p2pList.add(d);
			    					} else {
			    						if (d.deviceName.contains(brandName) || d.deviceName.contains("Pickit") || d.deviceName.contains("Cube"))
			    							p2pList.add(d);
			    					}
				    	} // end for
			    		// Connects automatically only when exactly one peer matches; otherwise
			    		// p2pList is left without connecting.
			    		if (p2pList.size()==1) startConnection(p2pList.get(0));
			    } } // end if size > 0
			} else 
				if (message.what == WIDI_CONNECTED || message.what == WIDI_NOTCONNECTED) {
					P2PService.p2pList.clear();
					synchronized (P2PService.availableDevices) {
					P2PService.availableDevices.clear();
					}
					widiConnectionInProgress = false;
					doCheckForDevices = true;
					if (message.what == WIDI_NOTCONNECTED && reconnectTime >= 0)
						reconnectTime = System.currentTimeMillis();
					else reconnectTime = 0;
					if (message.what == WIDI_CONNECTED) widiConnected = true;
					else widiConnected = false;
				} else
					if (message.what == P2PService.WIDI_CANCELLED) {
						widiConnected = false;
						P2PService.p2pList.clear();
						synchronized (P2PService.availableDevices) {
						P2PService.availableDevices.clear();
						}
						WifiManager wifi = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
						wifi.setWifiEnabled(false);
						try {
						Thread.sleep(2000);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						wifi.setWifiEnabled(true);
						widiConnectionInProgress = false;
					}

		}
	};
	/**
	 * Request flag for a scan; the discovery thread clears it before calling checkForDevices, and
	 * it is set again every second pass or by a connect message.
	 */
	public boolean doCheckForDevices = true;
	static long reconnectTime = -1;

	public class WiFiDiscoveryThread extends Thread {
		@Override
		public void run() {
			int count = 0;
			
			while (serviceActive) {
				boolean skipSleep = false;
				if (PickitApplication.isActivityVisible()) {
					if (p2pReceiver == null) {
						createP2PReceiver();
					}
					if (firstTime>5) P2PService.this.checkWiDi(); else firstTime++;
					if (doCheckForDevices) {
						if (useAccessoryMode) {
							// Registering a null receiver returns the current sticky battery
							// intent; AC or USB power means an accessory may be attached.
							Intent batteryStatus = P2PService.p2pService.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
							int powerSource = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
							boolean isPlugged = powerSource == BatteryManager.BATTERY_PLUGGED_AC || powerSource == BatteryManager.BATTERY_PLUGGED_USB;
							synchronized (availableDevices) {
								availableDevices.clear();
							}
							if (isPlugged) {
								AccessoryHandler.checkAccessories(p2pService);
								if (AccessoryHandler.running())  {
									synchronized (availableDevices) {
										try {
										availableDevices.clear();
										// Stands in for the USB-linked printer with the local host
										// address and the same 800 battery value used when parsing
										// fails.
										final WiFiDevice device = new WiFiDevice(); 
										device.address = InetAddress.getLocalHost(); 
										device.deviceName = "USB";
										device.deviceType = 0;
										device.p2pDevice = null;
										device.batteryLevel = 800;
										device.life = 0;
										availableDevices.add(device);
										} catch (Exception ex) {}
									}}
							} else {
								synchronized (availableDevices) {
									availableDevices.clear();
								}
							}
							correctDeviceList();
							notifyDeviceListChanged();
							// Accessory mode adds 2 s to each pass on top of the 500 ms loop
							// sleep.
							try { Thread.sleep(2000); } catch (Exception ex) {}
						} else {
							// Cleared before the call so repeated passes don't start overlapping
							// checks; checkInProgress also guards against overlap.
							doCheckForDevices = false;
							try {
								if (!checkInProgress)
									P2PService.p2pService.checkForDevices();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					// Every second visible pass, about once a second, re-arms the scan request.
					if (++count > 1) {
						count = 0;
						doCheckForDevices = true;
					}
				} else {
					firstTime = 0;
					// Hidden activity resets the checkWiDi delay, and the receiver is torn down
					// once the app is no longer active; the next visible pass recreates it.
					if (p2pReceiver != null && !PickitApplication.stillActive()) {
						destroyP2PReceiver();
						try { Thread.sleep(1000); } catch (InterruptedException ie) { ie.printStackTrace(); }
					}
				}
				if (!skipSleep) try { Thread.sleep(500); } catch (InterruptedException ie) { ie.printStackTrace(); }
			}// end while
		}// end run
	}

	/**
	 * Registered handlers receive an empty message with what 0 on each notifyDeviceListChanged;
	 * the set is guarded by its own lock.
	 */
	public static void registerDeviceListChangeHandler(Handler handler) {
		synchronized(deviceListChangedHandlers) {
			deviceListChangedHandlers.add(handler);
		}
	}
	
	public static void unRegisterDeviceListChangeHandler(Handler handler) {
		synchronized(deviceListChangedHandlers) {
			deviceListChangedHandlers.remove(handler);
		}
	}
	static void notifyDeviceListChanged() {
		synchronized(deviceListChangedHandlers) {
			for (Handler h : deviceListChangedHandlers)
				h.sendEmptyMessage(0);
		}
	}
	/**
	 * Handlers here are notified by changeSpecificPrinter when a different printer is requested
	 * while another is listed first.
	 */
	public static void registerNFCTapHandler(Handler handler) {
		synchronized(nfcTapHandlers) {
			nfcTapHandlers.add(handler);
		}
	}
	
	public static void unRegisterNFCTapHandler(Handler handler) {
		synchronized(nfcTapHandlers) {
			nfcTapHandlers.remove(handler);
		}
	}

	/**
	 * If the first listed device has another name, NFC tap handlers are notified after 200 ms on a
	 * new thread and specificPrinter is left unchanged. Otherwise the new name is stored unless
	 * identical, and a Wi-Fi Direct link to a device whose name lacks it is disconnected.
	 * Exceptions are swallowed.
	 */
	public static void changeSpecificPrinter(final String newPrinter) {
		try {
		if (availableDevices.size() > 0 && availableDevices.get(0).deviceName.compareTo(newPrinter)!=0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
					Thread.sleep(200);
					synchronized(nfcTapHandlers) {
					for (Handler h : nfcTapHandlers) {
						h.sendEmptyMessage(0);
					}}
					} catch(Exception ex1) { };
				}}).start();
			return;
		}
		
		if (specificPrinter!=null && newPrinter!=null && newPrinter.compareTo(specificPrinter) == 0) return;
		specificPrinter = newPrinter;

		if (p2pService != null && p2pService.serviceActive && p2pService.widiConnected && !connectingP2PDeviceName.contains(specificPrinter)) {
					((P2PReceiver) p2pReceiver).disconnect();
				} 
		} catch (Exception ex) {};
	}
	
	/**
	 * One offered printer; address stays null unless set by a caller.
	 */
	public class WiFiDevice {
		public String deviceName;
		public InetAddress address;
		public WifiP2pDevice p2pDevice;
		public int batteryLevel = 0;
		public int deviceType = 0;
		/**
		 * Age counter kept by correctDeviceList and reset when a scan reports the device.
		 */
		int life = 0;
		
		public WiFiDevice() {
			this.address = null;
		}
		
		public String toString() {
			return this.deviceName;
		}
	}

}
