/*
 * Runs print jobs one at a time in the background. addPrintJob appends a PrintJob to a static
 * queue. A PrintThread started in onCreate polls that queue every 500 ms through checkPrintQueue,
 * which builds a PrintController for the head job, starts it and blocks until it ends. The
 * controller reports to printControllerHandler, which passes each message code to every registered
 * status handler and refreshes one notification. State is static, but the static entry points
 * dereference printService, so they need onCreate to have run; firmware confirmation is a
 * handshake in which message 2 sets a waiting flag that the continue or stop call clears.
 */
package com.calravio.pickit.print.ppvp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.print.PrintStatus;

import java.io.File;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PrintService extends Service 
{
	/**
	 * A fixed ID, so each showNotification call replaces the same notification and
	 * hideNotification can cancel it.
	 */
	private static final int notificationID = 56065;
	/**
	 * Set in onCreate and cleared in onDestroy; addPrintJob, removePrintJob and checkPrintQueue
	 * all reach the handler through it.
	 */
	public static PrintService printService = null;
	/**
	 * Thread-safe queue, written by addPrintJob and removePrintJob and read by the print thread;
	 * the head stays in the queue while it prints and is removed only after its controller
	 * finishes.
	 */
	private static Queue<PrintService.PrintJob> printQueue = new ConcurrentLinkedQueue<PrintJob>();
	/**
	 * Set to the queue head by checkPrintQueue and reset to null when that job ends or
	 * removePrintJob cancels it; the status text and the notification read it.
	 */
	private static PrintJob currentJob = null;
	/**
	 * PrintThread loops while this is true; onDestroy clears it, so the thread exits after its
	 * current pass.
	 */
	private static boolean serviceActive = false;
	/**
	 * Each registered handler receives the same message code the controller sends. Being a set, a
	 * handler registered twice is notified once.
	 */
	private static HashSet<Handler> printStatusHandlers = new HashSet<Handler>();
	/**
	 * Non-null from the creation of a controller in checkPrintQueue until the firmware wait after
	 * it ends, and that is what isBusy reports.
	 */
	private static PrintController pc = null;
	private static boolean waitingForFirmwareUpdateConfirmation = false;
	/**
	 * Set once the user accepts an update, so checkPrintQueue keeps waiting after the controller
	 * thread ends; updateFinished or a 20 minute timeout clears it.
	 */
	private static boolean updatingFirmware = false;
	
	public static boolean isWaitingForFirmwareUpdateConfirmation()
	{
		return waitingForFirmwareUpdateConfirmation;
	}
	public static boolean isBusy()
	{
		return pc != null;
	}
	/**
	 * Sets updatingFirmware before resuming, so that when the controller's join returns,
	 * checkPrintQueue waits for updateFinished instead of dropping the job at once.
	 */
	public static void doFirmwareUpdateContinue()
	{
		waitingForFirmwareUpdateConfirmation = false;
		if (pc != null)
		{
			updatingFirmware = true;
			pc.resumeFirmwareUpdate();
		}
	}
	/**
	 * updatingFirmware stays false here, so once the controller calls forceStop and its thread
	 * ends, checkPrintQueue removes the job without waiting.
	 */
	public static void stopFirmwareUpdateContinue()
	{
		waitingForFirmwareUpdateConfirmation = false;
		if (pc != null)
		{
			pc.forceStop();
		}
	}
    public static void registerPrintStatusHandler(Handler handler)
    {
    	printStatusHandlers.add(handler);
    }
    public static void unRegisterPrintStatusHandler(Handler handler)
    {
    	printStatusHandlers.remove(handler);
    }
    private final IBinder mBinder = new LocalBinder();
    /**
     * Lets a client bound within the same process reach the service instance; getService is
     * package-private.
     */
    public class LocalBinder extends Binder
    {
    	PrintService getService()
    	{
            return PrintService.this;
        }
    }
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	@Override
	public void onCreate() 
	{
		// Published before the print thread starts, because checkPrintQueue passes this instance
		// and its handler to each PrintController.
		printService = this;
		serviceActive = true;
		PrintThread printThread = new PrintThread();
		printThread.start();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.d("PrintService", "Received start id " + startId + ": " + intent);
        // The queue lives only in static memory, so the service is not recreated with pending work
        // after the system kills it.
        return START_NOT_STICKY;
	}
	@Override
	public void onDestroy() 
	{
		Log.d("PrintService", "Destroy called");
		try
		{
			// Marks the running controller to stop and blocks until its thread ends. PrintThread
			// is not joined; it leaves its loop once serviceActive is false.
			if (pc != null)
			{
				pc.stopThread = true;
				pc.join();
				pc = null;
			}
		}
		catch(Exception e){e.printStackTrace();}
		hideNotification();
		printService = null;
		serviceActive = false;
	}
	/**
	 * For the current job this only clears currentJob and flags its controller to stop. The job
	 * stays at the queue head until checkPrintQueue's join returns and removes it, and since
	 * currentJob is null by then, its file is kept. Other jobs are taken straight out of the
	 * queue.
	 */
	public static void removePrintJob(PrintJob job)
	{
		try
		{
			if (job == currentJob)
			{
				currentJob = null;
				if (pc != null)
					pc.stopThread = true;
			}
			else
				printQueue.remove(job);
			printService.printControllerHandler.sendEmptyMessage(0);
		}
		catch(Exception ex){ex.printStackTrace();}
	}
	/**
	 * Built through the service instance because PrintJob is an inner class; PrintThread picks it
	 * up within one 500 ms poll, and message 0 updates listeners and the notification count right
	 * away.
	 */
	public static void addPrintJob(String fileName, int numCopies, InetAddress address)
	{
		PrintJob newJob = printService.new PrintJob();
		newJob.fileName = fileName;
		newJob.numCopies = numCopies;
		newJob.address = address;
		printQueue.add(newJob);
		printService.printControllerHandler.sendEmptyMessage(0);
		Log.d("test", "adding job to queue " + fileName + ", " + numCopies + ", " + address);
	}
	/**
	 * If no controller exists, the null dereference is caught and the call does nothing.
	 */
	public static void sendResume()
	{
		try
		{
			pc.sendResume = true;
		}
		catch(Exception ex){}
	}
	public static Queue<PrintJob> getPrintQueue()
	{
		return printQueue;
	}
	public static PrintJob getCurrentJob()
	{
		return currentJob;
	}
	/**
	 * The first three fields come from addPrintJob, and the controller fills the rest while
	 * printing. A currentStatus of -1 matches no case in getStatusTextForJob, so the waiting text
	 * is shown.
	 */
	public class PrintJob
	{
		public String fileName;
		public int numCopies;
		public InetAddress address;
		public int numCopiesPrinted;
		public int currentStatus = -1;
		public int statusParam1;
		public int statusParam2;
		public int statusParam3;
		public int dataTransferred;
		public int dataTotalSize;
		public String extraInfo;
		public byte paperCountCounted;
		public byte paperCountCalculated;
		public int paperValue;
		public int cartridgeType;
	}
	/**
	 * checkPrintQueue blocks for a whole job, so jobs print strictly in queue order. An exception
	 * from sleep ends the loop for good.
	 */
	public class PrintThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				while(serviceActive)
				{
					checkPrintQueue();
					Thread.sleep(500);
				}
			}
			catch(Exception ex){ex.printStackTrace();}
		}
	}
	/**
	 * Bound to the looper of the thread that constructs the service, so controller messages are
	 * handled there instead of on the controller's own thread.
	 */
	public Handler printControllerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// message 2: the printer asks the user to confirm a firmware update
			if (msg.what == 2)
				waitingForFirmwareUpdateConfirmation = true;
			// Only the code is forwarded; listeners read details through getCurrentJob.
			for(Handler h : printStatusHandlers)
				h.sendEmptyMessage(msg.what);
			showNotification();
		}
	};
	public void showNotification()
	{
		try
		{
			if (currentJob == null && printQueue.size() == 0)
				hideNotification();
			else
			{
				String status = getStatusTextForJob(this, currentJob);
				// The printing job is still queued and counted; a current job that has already
				// left the queue is still shown as one print.
				int numJobsInQueue = printQueue.size();
				if (numJobsInQueue == 0)
					numJobsInQueue = 1;
				NotificationCompat.Builder builder =  new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name) + ": " + numJobsInQueue + " " + getString(R.string.prints_in_queue))
				.setContentText(status)
				.setOngoing(true)
				.setAutoCancel(false);
				// With nothing but a job that printed successfully left in the queue the
				// notification may be dismissed.
				if (printQueue.size() <= 1 && currentJob != null && currentJob.currentStatus == PrintController.PPVP_CMD_STATUS && currentJob.statusParam1 == PrintController.PPVP_STATE_PRINT_SUCCESS)
				{
					builder.setContentTitle(getString(R.string.app_name) + ": " + getString(R.string.all_prints_done));
					builder.setOngoing(false).setAutoCancel(true);
				}
				Intent notifyIntent = new Intent(this, PrintStatus.class);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent that opens
				// PrintStatus.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);
				NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(notificationID, builder.build());
			}
		}
		catch(Exception ex){ex.printStackTrace();}
	}
	public void hideNotification()
	{
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.cancel(notificationID);
	}
	/**
	 * currentStatus selects the message type, and for status messages statusParam1 holds the
	 * printer state. A null job or an unmatched value gives "waiting". For example, PRINTING with
	 * statusParam2 2 and numCopies 3 gives the printing text followed by "2/3".
	 */
	public static String getStatusTextForJob(Context c, PrintJob job)
	{
		String statusText = c.getString(R.string.waiting);
		if (job != null)
		{
			switch (job.currentStatus)
			{
			case PrintController.PPVP_CMD_STATUS:
				switch(job.statusParam1)
				{
				case PrintController.PPVP_STATE_WAITING_FOR_JOB:
					statusText = c.getString(R.string.starting_print);
					break;
				case PrintController.PPVP_STATE_WAITING_FOR_DATA:
					statusText = c.getString(R.string.transferring);
					break;
				case PrintController.PPVP_STATE_PRINTING:
					statusText = c.getString(R.string.printing) + " " + job.statusParam2 + "/" + job.numCopies;
					break;
				case PrintController.PPVP_STATE_RECOVERABLE_ERROR:
				{
					// statusParam2 holds the printer's error code
					String errorText = c.getString(R.string.error) + ": ";
					String error;
					// Cartridge codes show their text without the error prefix; paper jam,
					// temperature and unknown codes keep it.
					if (job.statusParam2 == 3 || job.statusParam2 == 1)
					{
						errorText = "";
						error = c.getString(R.string.replace_cartridge);
					}
					else if (job.statusParam2 == 4 || job.statusParam2 == 27)
						error = c.getString(R.string.paper_jammed) + ". " + c.getString(R.string.restart_printer);
					else if (job.statusParam2 == 20 || job.statusParam2 == 22)
					{
						errorText = "";
						error = c.getString(R.string.replace_cartridge);
					}
					else if (job.statusParam2 == 28)
					{
						errorText = "";
						error = c.getString(R.string.replace_cartridge);
					}
					else if (job.statusParam2 == 40)
					{
						errorText = "";
						if (job.statusParam3 == 0)
							error = c.getString(R.string.paper_tray_not_empty);
						else
							error = c.getString(R.string.paper_tray_not_empty_confirm);
					}
					else if (job.statusParam2 == 41)
					{
						errorText = "";
						error = c.getString(R.string.battery_low);
					}
					else if (job.statusParam2 == 42)
						error = c.getString(R.string.temperature_error);
					else
						error = c.getString(R.string.restart_printer);
					statusText = errorText + error;
				}
					break;
				case PrintController.PPVP_STATE_UNRECOVERABLE_ERROR:
					statusText = c.getString(R.string.error) + ": " + c.getString(R.string.restart_printer);
					break;
				case PrintController.PPVP_STATE_PRINT_SUCCESS:
					statusText = c.getString(R.string.success);
					break;
				case PrintController.PPVP_STATE_CARTRIDGE_OLD:
				case PrintController.PPVP_STATE_INSERT_CARTRIDGE:
					statusText = c.getString(R.string.insert_pano_cartridge);
					break;
				case PrintController.PPVP_STATE_STOP_PANORAMA:
					statusText = c.getString(R.string.replace_cartridge);
					break;
				}
				break;
			case PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA:
			{
				// The float division keeps the fraction: 512 of 2048 bytes gives 25. A
				// dataTotalSize of 0 yields NaN or infinity, which the cast turns into 0 or
				// Integer.MAX_VALUE.
				int percentage = (int) (((float)job.dataTransferred / (float) job.dataTotalSize) * 100);
				statusText = c.getString(R.string.transferring) + " (" + percentage + "%)";
			}
				break;
			case PrintController.PPVP_CMD_GET_FIRMWARE_CHUNK:
			{
				int percentage = (int) (((float)job.dataTransferred / (float) job.dataTotalSize) * 100);
				statusText = c.getString(R.string.updating_firmware) + job.extraInfo + ". " + c.getString(R.string.transferring) + " (" + percentage + "%)";
			}
				break;
			case PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS:
				if (job.statusParam1 == 1)
					statusText = c.getString(R.string.success) + ", " + c.getString(R.string.restart_printer);
				else
					statusText = c.getString(R.string.updating_firmware);
				break;
			case PrintController.PPVP_CMD_PREHEATING:
				// The text changes only when statusParam1 exceeds statusParam2; otherwise
				// preheating shows the waiting text.
				if (job.statusParam1 > job.statusParam2)
					statusText = c.getString(R.string.temperature_high);
				break;
			}
		}
		return statusText;
	}
	/**
	 * Ends checkPrintQueue's wait on updatingFirmware before its timeout.
	 */
	public static void updateFinished()
	{
		updatingFirmware = false;
	}
	public static boolean checkPrintQueue()
	{
		boolean success = true;
		try
		{
			// peek, not poll: the job stays queued, and counted, while it prints.
			currentJob = printQueue.peek();
			if (currentJob != null)
			{
				Log.d("test", "printing " + currentJob.fileName + ", " + currentJob.numCopies + ", " + currentJob.address);
				byte[] fileData = Utils.readFile(currentJob.fileName);
				pc = new PrintController(printService, 
						currentJob, 
						printService.printControllerHandler, fileData);
				pc.start();
				pc.join();
				//check if there is an update to happen
				int timeout = 20 * 60;
				while (updatingFirmware && timeout > 0)
				{
					Thread.sleep(1000);
					timeout = timeout - 1;
				}
				updatingFirmware = false;
				pc = null;
				printQueue.remove();
				if (currentJob != null)
				{
					// The job's file is deleted once it has been handled, whether it printed or
					// not.
					File f = new File(currentJob.fileName);
					f.delete();
					currentJob = null;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// currentJob stays set here; the next pass overwrites it with the new head.
			pc = null;
			// The failed job leaves the queue, so the jobs behind it still print.
			printQueue.remove(currentJob);
			success = false;
		}
		return success;
	}
}
