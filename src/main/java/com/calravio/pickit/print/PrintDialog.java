/*
 * Drives the print controls in an activity's title bar: the print button, the copies counter, the
 * polaroid toggle and the printer status labels. It updates them from the device and peer lists
 * that P2PService publishes. onResume registers two handlers with P2PService and runs
 * updateDeviceList at once, and onPause unregisters them; each device-list notice runs
 * updateDeviceList again. updateDeviceList moves printerFound between unknown, not found, found
 * and multiple found, with searchRetries limiting how often the not-found and multiple-found
 * states are redrawn. Taps in onClick become negative what-codes sent to the caller's
 * printHandler, and getCopies and isPolaroidMode report the chosen settings.
 */
package com.calravio.pickit.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.print.ppvp.P2PService;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as click listener for the minus, plus, polaroid, print and apply buttons and the tooltip,
 * and as touch listener on the tooltip overlay, so any touch there can close an open tooltip.
 */
public class PrintDialog implements View.OnClickListener,View.OnTouchListener {
    Activity activity;
	Handler printHandler;
	
	/**
	 * Empty-message what-codes sent to printHandler: print start comes from the print button or an
	 * NFC tap, the two polaroid codes from the toggle, and multiple-select from the apply button.
	 */
	public static final int MESSAGE_PRINT_START = -1;

	public static final int MESSAGE_POLAROID_MODE = -2;
	
	public static final int MESSAGE_NONPOLAROID_MODE = -3;
	
	public static final int MESSAGE_MULTIPLESELECT= -4;
	
	
	RelativeLayout printExtraLayout;
	ToolTipRelativeLayout toolTipRelativeLayout;
	View printConnected;
	ButtonWithText printButton;
	Button minus,copies,polaroid,plus;
	TextView polaroidText;
	TextView notConnected;
	TextView printerName;
	ToolTipView myToolTipView;
	ButtonWithText applyButton;
	
	/**
	 * Taken from P2PService.availableDevices on each update; a non-empty list counts as connected,
	 * and its first entry supplies the printer name shown.
	 */
	public List<P2PService.WiFiDevice> wifiDeviceList;
	
	/**
	 * Holds one of the PRINTER_FIND_STATUS_* values and starts at 0, UNKNOWN. updateDeviceList
	 * redraws the controls only when this changes or the retries run out, and onClick uses it to
	 * choose between the printer picker, the Wi-Fi settings and the normal controls.
	 */
	int printerFound;
	
	static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
	static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
	static final int PRINTER_FIND_STATUS_FOUND = 2;
	static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;
	
	/**
	 * Counts down once per update that finds no connected device; it is reset whenever the
	 * not-found or multiple-found UI is redrawn.
	 */
	int searchRetries = Constants.MAX_SEARCH_RETRIES;
	
	/**
	 * Kept within 1 to 10 by the minus and plus buttons, which wrap around at both ends.
	 */
	int numCopies = 1;
	
	boolean polaroidMode = false;
	
	/**
	 * Set again by onResume, so the next showToolTip call after each resume shows nothing.
	 */
	boolean firstTime = true;

	boolean nfcTapped = false;
	boolean nfcTapHintShown = true;
	
	/**
	 * Copy of P2PService.p2pList taken when several peers are found; the picker lists names in
	 * this order, so a tapped row's position indexes straight into it.
	 */
	List<Object> p2pList;
	
	/**
	 * While non-null, updateDeviceList returns at once and leaves every control as it is.
	 */
	AlertDialog alert;
	
	/**
	 * Uses the no-argument Handler constructor, so it binds to the looper of the thread that
	 * builds PrintDialog, and updateDeviceList runs there for every message, whatever its content.
	 */
	Handler deviceListChangedHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			updateDeviceList();
		}
	};
	
	/**
	 * An NFC tap starts printing only if the last update saw at least one connected device.
	 */
	Handler nfcTapHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
            Log.d("test","NFC Tapped");
            if (wifiDeviceList.size() > 0) {
                printHandler.sendEmptyMessage(MESSAGE_PRINT_START);
            }
		}
	};
	
	
	/**
	 * Looks up every control in the parent's current layout, so the activity must have set its
	 * content view first. If the title-bar print button is absent, the preview layout's id is
	 * used. The button starts disabled with the not-connected label until updateDeviceList finds a
	 * printer. Disabled features are made INVISIBLE rather than GONE, so they keep their layout
	 * space.
	 */
	public PrintDialog(Activity parent,Handler printHandler, boolean enablePolaroid,boolean enablePrintCopies)
	{
		activity = parent;
		this.printHandler = printHandler;
		printExtraLayout = (RelativeLayout)parent.findViewById(R.id.layout_titlebar_printextra);

		toolTipRelativeLayout = (ToolTipRelativeLayout)parent.findViewById(R.id.activity_main_tooltipRelativeLayout);

		// bringToFront keeps the tooltip overlay above the other views, so its touches reach
		// onTouch.
		toolTipRelativeLayout.setOnTouchListener(this);
		toolTipRelativeLayout.bringToFront();
		printButton = (ButtonWithText)parent.findViewById(R.id.btn_titlebar_print);
		if (printButton == null)
		  printButton = (ButtonWithText)parent.findViewById(R.id.btn_preview_print);
		printConnected = parent.findViewById(R.id.layout_titlebar_connectedlayout);
		
		minus = (Button)parent.findViewById(R.id.btn_titlebar_minus);
		copies = (Button)parent.findViewById(R.id.btn_titlebar_copies);
		plus = (Button)parent.findViewById(R.id.btn_titlebar_plus);
		polaroid = (Button)parent.findViewById(R.id.btn_titlebar_polaroid);
		polaroidText = (TextView)parent.findViewById(R.id.textview_titlebar_polaroid);
		
		notConnected = (TextView)parent.findViewById(R.id.text_titlebar_notconnected);
		printerName = (TextView)parent.findViewById(R.id.textview_titlebar_printername);
		
		printButton.setVisibility(View.VISIBLE);
		printConnected.setVisibility(View.GONE);
		notConnected.setVisibility(View.VISIBLE);
		
		printButton.setText(parent.getString(R.string.print));
		printButton.setEnabled(false);
		
		copies.setText(numCopies+"");
		
		minus.setOnClickListener(this);
		plus.setOnClickListener(this);
		polaroid.setOnClickListener(this);
		printButton.setOnClickListener(this);
		
		if (!enablePolaroid)
		{
			polaroid.setVisibility(View.INVISIBLE);
			polaroidText.setVisibility(View.INVISIBLE);
		}
		
		if (!enablePrintCopies)
		{
			minus.setVisibility(View.INVISIBLE);
			plus.setVisibility(View.INVISIBLE);
			copies.setVisibility(View.INVISIBLE);

		}
		
	}
	
	/**
	 * Tries its branches in a fixed order: connected, connection failure, connection in progress,
	 * several peers, and nothing found. An earlier branch wins, so while a device is connected the
	 * failure flag is not looked at.
	 */
	void updateDeviceList()
	{
		if (alert != null) return;
		
		wifiDeviceList = P2PService.availableDevices;
		
		boolean connected = false;
		if (wifiDeviceList != null && wifiDeviceList.size() > 0)
		{
		  connected = true;
		}
		
		String print = activity.getString(R.string.print);
		
		if (connected)
		{
			// Redraws only on the change into FOUND, so repeated notices while connected leave the
			// controls and the tooltip alone.
			if (printerFound != PRINTER_FIND_STATUS_FOUND)
			{
				printerFound = PRINTER_FIND_STATUS_FOUND;
				printButton.setText(print);
				printButton.setEnabled(true);
				printButton.replacePushPull(R.drawable.print_btn_pull, R.drawable.print_btn_push);
				printerName.setText(wifiDeviceList.get(0).deviceName);
				printerName.setVisibility(View.VISIBLE);
				notConnected.setVisibility(View.GONE);
				// inMultiSelectMode is true while the print button is visible, so the connected
				// panel appears only then.
				if (inMultiSelectMode())
				  printConnected.setVisibility(View.VISIBLE);
				if (myToolTipView != null)
				{
				  myToolTipView.remove();
			      myToolTipView = null;
				}
				
				if (!nfcTapHintShown && this.inMultiSelectMode())
				{
					nfcTapHintShown = true;
					Toast.makeText(activity, activity.getString(R.string.nfc_tap_hint), Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (P2PService.cannotConnect)
		{
			// The flag is cleared before the alert is shown, so each failure report gives one
			// alert.
			P2PService.cannotConnect = false;
			Utils.showLollipopAlert(activity);
		}
		else if (P2PService.widiConnectionInProgress)
		{
			// Leaves FOUND, so the connection that follows enables the button again.
			printerFound = PRINTER_FIND_STATUS_UNKNOWN;
			printButton.setText(print);
			printButton.setEnabled(false);
			printButton.replacePushPull(R.drawable.print_btn_disabled, R.drawable.print_btn_disabled);
		    notConnected.setVisibility(View.VISIBLE);
		    printConnected.setVisibility(View.GONE);
			printerName.setVisibility(View.GONE);
		    notConnected.setText(activity.getString(R.string.connecting_to)+" "+P2PService.connectingP2PDeviceName);
			notConnected.setTextColor(Color.BLACK);
			if (myToolTipView != null)
			{
			  myToolTipView.remove();
		      myToolTipView = null;
			}
		}
		else if (P2PService.p2pList.size() > 0)
		{
			// A first sighting of several peers redraws at once. While the state stays
			// MULTIPLEFOUND, the hint is shown again only each time searchRetries reaches zero.
			searchRetries--;
			//Change to Choose Printer button
			p2pList = P2PService.p2pList;
			
			if (printerFound != PRINTER_FIND_STATUS_MULTIPLEFOUND || searchRetries <= 0)
			{
				printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
				searchRetries = Constants.MAX_SEARCH_RETRIES;
				String tip = activity.getString(R.string.multiple_connect_hint);
				// Puts the brand name from P2PService into the network-name placeholder of the
				// hint.
				tip = tip.replace("Direct-Pickit-xxxx","Direct-"+P2PService.brandName+"-xxxx");
				printButton.setText(activity.getString(R.string.select_printer));
				printButton.replacePushPull(R.drawable.print_btn_pull, R.drawable.print_btn_push);
				printButton.setEnabled(true);
				printerName.setVisibility(View.GONE);
			    notConnected.setVisibility(View.VISIBLE);
			    printConnected.setVisibility(View.GONE);
	
			    notConnected.setText(activity.getString(R.string.multiple_printers_available));
				notConnected.setTextColor(Color.BLACK);
				showToolTip(tip,printButton.getId());
			}
		}
		else
		{
			// Not-found is shown only after repeated empty updates. For example, if
			// MAX_SEARCH_RETRIES were 3, the count from UNKNOWN would go 2 and return, then 1 and
			// return, then 0, which shows not-found and resets it to 3. After that, every third
			// empty update shows the hint again.
			searchRetries--;
			if ( (printerFound == PRINTER_FIND_STATUS_NOTFOUND || printerFound == PRINTER_FIND_STATUS_UNKNOWN) && (searchRetries > 0) )
				return;
				
			printerFound = PRINTER_FIND_STATUS_NOTFOUND;
			searchRetries = Constants.MAX_SEARCH_RETRIES;
			
			String tip2 = activity.getString(R.string.connect_to_wifi_hint);
			tip2 = tip2 + " (PWD: 12345678)";
			
			tip2 = tip2.replace("Direct-Pickit-xxxx","Direct-"+P2PService.brandName+"-xxxx");
			printButton.setText(print);
			printButton.replacePushPull(R.drawable.print_btn_disabled, R.drawable.print_btn_disabled);
			printButton.setEnabled(false);
			printerName.setVisibility(View.GONE);
			notConnected.setVisibility(View.VISIBLE);
			printConnected.setVisibility(View.GONE);
			notConnected.setText(activity.getString(R.string.printer_not_found));
			notConnected.setTextColor(Color.RED);	
				
			// Anchored to the print button, whose tap then opens the Wi-Fi picker through onClick.
			showToolTip(tip2,printButton.getId());
	    
		}
	}
    /**
     * Consumes the touch only when it closed a tooltip; otherwise it returns false and the touch
     * passes on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
    	boolean handled = false;
    	if(myToolTipView != null) {
    		myToolTipView.remove();
    		myToolTipView = null;
            handled = true;
    	}
    	return handled;
    }

	
	/**
	 * Stops device-list and NFC notices, so no update touches the views while the activity is
	 * paused.
	 */
	public void onPause()
	{
		P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
		P2PService.unRegisterNFCTapHandler(nfcTapHandler);
	}
	
	/**
	 * Pairs with onPause. It resets firstTime and the retry count, then updates right away so the
	 * controls match the current list without waiting for a notice.
	 */
	public void onResume()
	{
		P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		P2PService.registerNFCTapHandler(nfcTapHandler);
		firstTime = true;
		searchRetries = Constants.MAX_SEARCH_RETRIES;
		updateDeviceList();
	}
	
	/**
	 * Replaces any open tooltip with a new one anchored to the view with viewID. It is skipped
	 * once after each onResume. The tooltip gets this class as click listener, so tapping it runs
	 * the same onClick path as the print button when no printer is found.
	 */
	private void showToolTip(String text,int viewID) {
		
		if (firstTime)
		{
			firstTime = false;
			return;
		}
		if(myToolTipView != null) myToolTipView.remove();
		myToolTipView = null;
		
		ToolTip toolTip = new ToolTip()
		.withText(text)
		.withColor(activity.getResources().getColor(R.color.tooltip_bg_color))
		.withTextColor(Color.BLACK)
		.withAnimationType(ToolTip.AnimationType.FROM_TOP);

        myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, activity.findViewById(viewID));
        myToolTipView.setOnClickListener(this);
    }
	
	/**
	 * Shows the names in a list dialog. The row position selects the same index in p2pList, so
	 * printerList must be built from p2pList in order, as onClick does.
	 */
	private void showDialog(Activity activity,List<String> printerList)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity, R.layout.item_dialog_printer, R.id.text1, printerList);

		final Dialog dialog = new Dialog(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_printer_list, null);
        ListView lv = (ListView) v.findViewById(R.id.printer_list);
        lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				P2PService.startConnection(p2pList.get(position));
				// Going back to UNKNOWN makes the next connected update count as a change and
				// enable printing.
				printerFound = PRINTER_FIND_STATUS_UNKNOWN;
				dialog.dismiss();
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		dialog.show();
	}

	
	@Override
	public void onClick(View v) {
		// The apply button is checked first, so it works in any printer state. Until a printer is
		// FOUND, the copies and polaroid buttons do nothing.
		if (v == applyButton)
		{
			printHandler.sendEmptyMessage(MESSAGE_MULTIPLESELECT);
			setMultiSelectMode(false);
		}
		else if (printerFound != PRINTER_FIND_STATUS_FOUND)
		{
			if (v == myToolTipView || v == printButton || v == notConnected)
			{
				if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && p2pList != null)
				{
					List<String> printerList = new ArrayList<String>();
					
					for (Object p2pObject : p2pList)
						printerList.add(((WifiP2pDevice)p2pObject).deviceName);
					showDialog(activity,printerList); 
					  
					  if (myToolTipView != null)
						  myToolTipView.remove();
					  myToolTipView = null;
				}
				else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND)
				{
					// Opens the system Wi-Fi network picker so the user can join the printer's
					// network.
					activity.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
				}
			}
		}
		else if (v == minus)
		{
			// For example, minus at 1 wraps to 10, and plus at 10 wraps to 1.
			if (numCopies > 1)
			  numCopies--;
			else
			  numCopies = 10;
			copies.setText(numCopies+"");
		}
		else if (v == plus)
		{
			if (numCopies < 10)
			  numCopies++;
			else
			  numCopies = 1;
			copies.setText(numCopies+"");
		}
		else if (v == polaroid)
		{
			// Each tap flips the mode, swaps the button image and tells printHandler the new mode.
			polaroidMode = !polaroidMode;
			if (polaroidMode)
			{
				polaroid.setBackgroundResource(R.drawable.polaroid_push);
				printHandler.sendEmptyMessage(MESSAGE_POLAROID_MODE);
			}
			else
			{
				polaroid.setBackgroundResource(R.drawable.polaroid);
				printHandler.sendEmptyMessage(MESSAGE_NONPOLAROID_MODE);
			}
		}
		else if (v == printButton)
		{
			// Reached only while printerFound is FOUND, so a print starts only with a connected
			// printer.
			printHandler.sendEmptyMessage(MESSAGE_PRINT_START);
		}
	}
	
	public int getCopies()
	{
		return numCopies;
	}
	
	public boolean isPolaroidMode()
	{
		return polaroidMode;
	}

	/**
	 * true swaps the print controls for the apply button, and false restores them. The false
	 * branch uses applyButton, which only the true branch assigns, so a true call must come first.
	 */
	public void setMultiSelectMode(boolean mode)
	{
		if (mode)
		{
			applyButton = (ButtonWithText)activity.findViewById(R.id.btn_titlebar_apply);
			applyButton.setOnClickListener(this);
			applyButton.replacePushPull(R.drawable.multi_selection_pull, R.drawable.multi_selection_push);
			applyButton.setText("");
			
			// The apply button stays hidden when the app_name string equals one fixed name,
			// ignoring case.
			if (activity.getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung"))
				applyButton.setVisibility(View.GONE);
			else
			  applyButton.setVisibility(View.VISIBLE);
			
			printButton.setVisibility(View.GONE);
			printerName.setVisibility(View.GONE);
			printConnected.setVisibility(View.GONE);
		}
		else
		{
			applyButton.setVisibility(View.GONE);
			printButton.setVisibility(View.VISIBLE);
			// The connected details come back only if a printer was found while the print button
			// was hidden.
			if (printerFound == PRINTER_FIND_STATUS_FOUND)
			{
			   printConnected.setVisibility(View.VISIBLE);
			   printerName.setVisibility(View.VISIBLE);
			}
			
			if (!nfcTapHintShown && this.inMultiSelectMode())
			{
				nfcTapHintShown = true;
				Toast.makeText(activity, activity.getString(R.string.nfc_tap_hint), Toast.LENGTH_LONG).show();
			}

		}
	}
	/**
	 * True while the print button shows: setMultiSelectMode(true) offers the multi-select button
	 * in its place, and once it is tapped the photos are being selected for printing.
	 */
	public boolean inMultiSelectMode()
	{
		// Reads only the print button's visibility, so after setMultiSelectMode(true) this returns
		// false, and after setMultiSelectMode(false) it returns true.
		return printButton.getVisibility() == View.VISIBLE;
	}
}
