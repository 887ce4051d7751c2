package com.calravio.pickit.print.ppvp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * Finds the printer attached as a USB accessory, opens it once the user has allowed it and runs
 * the USBData bridge on its file descriptor.
 */
public class AccessoryHandler
{
	public static final String ACTION_USB_PERMISSION = "com.calravio.pickit.USB_PERMISSION";

	/**
	 * At most one bridge runs at a time; it is replaced only once it has stopped running.
	 */
	static USBData usbData = null;
	// the accessory whose permission was asked for; asked again only once it is attached anew
	static UsbAccessory permissionAsked = null;

	private static final BroadcastReceiver permissionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A detach resets this, so that attaching again asks for permission again.
			if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction()))
				permissionAsked = null;
			else if (ACTION_USB_PERMISSION.equals(intent.getAction())
					&& intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
			{
				UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				if (accessory != null)
					openAccessory(context, accessory);
			}
		}
	};

	/**
	 * Registered on the application context, so the receiver outlives the service that asks for it.
	 */
	public static void registerPermission(Context context)
	{
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		// From Android 13 a receiver must say whether other apps may send to it; not exported
		// leaves only this app and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.getApplicationContext().registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.getApplicationContext().registerReceiver(permissionReceiver, filter);
	}

	public static synchronized void checkAccessories(Context context)
	{
		// A bridge is already running, so there is nothing to do.
		if (running())
			return;
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// null when no accessory is attached
		UsbAccessory[] accessories = usbManager.getAccessoryList();
		if (accessories == null)
			return;
		// Only the first accessory is used.
		UsbAccessory accessory = accessories[0];
		if (usbManager.hasPermission(accessory))
			openAccessory(context, accessory);
		else if (!accessory.equals(permissionAsked))
		{
			permissionAsked = accessory;
			// The answer comes back as ACTION_USB_PERMISSION with the accessory and the grant
			// added by the system, so the intent must stay mutable; it names this package.
			Intent intent = new Intent(ACTION_USB_PERMISSION);
			intent.setPackage(context.getPackageName());
			PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
			usbManager.requestPermission(accessory, permissionIntent);
		}
	}

	static synchronized void openAccessory(Context context, UsbAccessory accessory)
	{
		// Checked again under the lock, because the permission receiver may call this after
		// checkAccessories has already opened the accessory.
		if (running())
			return;
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Null when the accessory cannot be opened; then nothing starts and a later check tries
		// again.
		ParcelFileDescriptor pfd = usbManager.openAccessory(accessory);
		Log.d("test", "openAccessory " + accessory + ": " + pfd);
		if (pfd != null)
		{
			usbData = new USBData();
			usbData.pfd = pfd;
			usbData.start();
		}
	}

	public static boolean running()
	{
		// Read once into a local, because another thread may replace usbData.
		USBData data = usbData;
		return data != null && data.running;
	}

	public static void connectToServer()
	{
		// Only after an accessory has been opened; before that, usbData is null.
		usbData.connectToServer();
	}

	public static void close()
	{
		usbData.close();
	}
}
