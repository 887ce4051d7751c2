/*
 * Shows the print queue as swipeable thumbnails with bullet markers, plus the selected job's
 * status text and one button that cancels, resumes or confirms. PrintService sends status codes to
 * printStatusHandler, which is registered in onCreate and removed in onDestroy. Every code except
 * 2 goes to updatePrintingStatus, which reloads the queue and either rebuilds the pages, when the
 * queue length changed, or refreshes the selected job. Code 2, or a firmware confirmation still
 * pending on resume, shows a dialog that can continue the firmware update. The activity finishes
 * itself when the queue is empty or cannot be read.
 */
package com.calravio.pickit.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calravio.pickit.R;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.OnSwipeTouchListener;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintService;

import java.util.ArrayList;
import java.util.List;

public class PrintStatus extends PickitActivity implements View.OnClickListener{
	ViewFlipper flipper;
	Button buttonCancel;
	TextView textView;
	
	/**
	 * Bullet size and margin in pixels; onCreate replaces these defaults from dimension resources
	 * before any bullet is built.
	 */
	int buttonSize = 16;
	int buttonMargin = 0;
	
	/**
	 * Queue length the pages were last built for; -1 forces a build on the first update.
	 */
	int lastSize = -1;
	
	/**
	 * Every bullet shares this view id; onClick recognizes a bullet by it and reads the page index
	 * from its tag.
	 */
	static final int BUTTON_FLIPPER_BULLET = 1000;
	LinearLayout bulletLayout;
	
	List<Button> bullets = new ArrayList<Button>();

	/**
	 * Array copy of the queue from the last update; its indexes match the flipper pages and the
	 * bullets.
	 */
	Object[] jobs;
	PrintService.PrintJob selectedJob = null;
	int currentItemSelected = 0;
	AlertDialog updateDoneDialog = null;
	
	/**
	 * The dialog has only a yes button, which tells PrintService to continue the update; closing
	 * it any other way sends nothing.
	 */
	void showConfirmUpdateAlert()
	{
		String title = getString(R.string.new_firmware_availabe);
		String message = getString(R.string.new_firmware_availabe_extra);
		
		new AlertDialog.Builder(this)
	    .setTitle(title)
	    .setMessage(message)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	        	PrintService.doFirmwareUpdateContinue();
	        }
	    }).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen on while this activity shows print progress.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_print_status);

		final Activity activity = this; 
		
		ButtonWithText backButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		backButton.setOnClickListener(this);
		
		ButtonWithText doneButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
		doneButton.setVisibility(View.GONE);
		
		TextView titleText = (TextView)findViewById(R.id.textview_titlebar_text);
		titleText.setText(R.string.print_status);
		
		buttonSize = (int) getResources().getDimension(R.dimen.flipper_bullet_size);
		buttonMargin = (int) getResources().getDimension(R.dimen.flipper_bullet_space);
		
		bulletLayout = (LinearLayout) findViewById(R.id.layout_bullets_print_status);
		flipper = (ViewFlipper) findViewById(R.id.viewflipper_print_status);
		
		// Swipes change pages only when there are two or more jobs. The animation pair is set
		// before each move so the slide follows the swipe, and changeItemSelected then updates the
		// bullet and the selected job.
		flipper.setOnTouchListener(new OnSwipeTouchListener(activity){
			@Override
			public void onSwipeRight() 
			{
				{
					if (flipper.getChildCount() > 1)
					{
				      flipper.setInAnimation(activity,R.anim.slide_in_left);
					  flipper.setOutAnimation(activity,R.anim.slide_out_right);
				      flipper.showPrevious();
				      changeItemSelected();
					}
				}
			}
			@Override
			public void onSwipeLeft() 
			{
				{
					if (flipper.getChildCount() > 1)
					{
				      flipper.setInAnimation(activity,R.anim.slide_in_right);
					  flipper.setOutAnimation(activity,R.anim.slide_out_left);
				      flipper.showNext();
				      changeItemSelected();
					}
				}
			}
		});
		
		buttonCancel = (Button) this.findViewById(R.id.button_print_status_cancel);
		buttonCancel.setOnClickListener(this);
		
		textView = (TextView) findViewById(R.id.textview_print_status);
		
		// Registered before the first update so later status codes reach this activity.
		PrintService.registerPrintStatusHandler(printStatusHandler);
		
		// Builds the pages at once; if the queue is already empty, the activity finishes here.
		updatePrintingStatus(0);
	}
	
	/**
	 * Code 0 refreshes the selected job now. Any other code starts a thread that sleeps 20 seconds
	 * and then posts 0, so a status code of 5 updates the text only after that delay. Each such
	 * code starts its own thread.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				if (selectedJob != null)
					updateForJob(selectedJob);
			}
			else
			{
				//messages from print service
				new Thread(new Runnable(){
					@Override
					public void run() 
					{
						try {
							Thread.sleep(20000);
							handler.sendEmptyMessage(0);
						}
						catch (Exception e){}
					}
				}).start();
				
			}
		
		}
	};
	
	/**
	 * Code 2 only asks for firmware confirmation; it does not reload the queue.
	 */
	Handler printStatusHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 2)
			{
				showConfirmUpdateAlert();
			}
			else
			{
			  updatePrintingStatus(msg.what);
			}
		}
	};
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Shows the confirmation again if it is still pending, for example after the user left the
		// activity while it waited.
		if (PrintService.isWaitingForFirmwareUpdateConfirmation())
		{
			showConfirmUpdateAlert();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		PrintService.unRegisterPrintStatusHandler(printStatusHandler);
	}
	
	public void updateForJob(PrintService.PrintJob job)
	{
		// The button label is reset to cancel on each call, before the status checks below may
		// change it.
		String text = PrintService.getStatusTextForJob(this, job);
		textView.setText(text);
		buttonCancel.setText(getString(R.string.cancel));
		// Printing hides the button. A recoverable error turns it into resume, except when
		// param2 is 41. When param2 is 40 and param3 is 1, it shows OK instead.
		if (job.currentStatus == PrintController.PPVP_CMD_STATUS)
		{
			if (job.statusParam1 == PrintController.PPVP_STATE_PRINTING)
			{
				buttonCancel.setVisibility(View.GONE);
			}
			else
			{
				buttonCancel.setVisibility(View.VISIBLE);
				if (job.statusParam1 == PrintController.PPVP_STATE_RECOVERABLE_ERROR && job.statusParam2 != 41)
				{
					if (job.statusParam2 == 40 && job.statusParam3 == 1)
						buttonCancel.setText(getString(R.string.ok));
					else
						buttonCancel.setText(getString(R.string.resume_print));
				}
			}
		}
		else
		{
			// Any status other than the printer status shows the button, labelled cancel.
			buttonCancel.setVisibility(View.VISIBLE);
		}
		
		// Checked after the button logic, so a completed firmware update overrides the label with
		// success.
		if (job.currentStatus == PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS)
		{
			if (job.statusParam1 == 1) //complete
			{
				// Shown once; later refreshes of this status keep the same dialog.
				if (updateDoneDialog == null)
					updateDoneDialog = new AlertDialog.Builder(this)
			    .setTitle(getString(R.string.update_successful))
			    .setMessage(getString(R.string.turn_on_printer))
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setCancelable(false)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int whichButton) 
			        {
			        	PrintService.updateFinished();
			        	finish();
			        }
			    }).show();
				buttonCancel.setText(getString(R.string.success));
				buttonCancel.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	/**
	 * Adds one page and one bullet per call, in call order, so page index equals i. The thumbnail
	 * is decoded from the job's file name as a URI, scaled to fit 256 by 256.
	 */
	void addItem(PrintService.PrintJob job, Integer i)
	{
		ImageView imageView = new ImageView(this); 
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(LargeImageOpener.getScaledAndRotatedBitmap(this, Uri.parse(job.fileName), 256, 256, true));
		
		flipper.addView(imageView);
		
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(buttonSize, buttonSize);
		buttonLayout.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
		
		Button bullet = new Button(this);
		bullet.setLayoutParams(buttonLayout);
		bullet.setBackgroundResource(R.drawable.bullet_unselected);
		bullet.setId(BUTTON_FLIPPER_BULLET);
		bullet.setTag(i);
		bullet.setOnClickListener(this);
		bullets.add(bullet);
		bulletLayout.addView(bullet);
	}
	
	/**
	 * Moves the highlight to the flipper's displayed page, selects the matching job and posts 0 so
	 * its status refreshes at once. bullets and jobs must have an entry at that index.
	 */
	void changeItemSelected()
	{
		// currentItemSelected still holds the old index here, so the previous bullet is cleared
		// first.
		bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_unselected);
		currentItemSelected = flipper.getDisplayedChild();
		bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_selected);
		
		selectedJob = (PrintService.PrintJob)jobs[currentItemSelected];
		handler.sendEmptyMessage(0);
	}
	
	
	public void updatePrintingStatus(int what)
	{
		try
		{
		  // Any exception while reading the queue is treated as an empty queue.
		  jobs = PrintService.getPrintQueue().toArray();
		}
		catch (Exception e)
		{
			jobs = null;
		}
		if (jobs == null || jobs.length <= 0)
		{
			//looks like job has finished
			if (PrintService.printService != null)
				PrintService.printService.hideNotification();
			
			finish();
			return;
		}
		
		// Pages are rebuilt only when the length changes. For example, 3 jobs followed by 2
		// rebuilds and goes back to page 0, while 3 followed by 3 only refreshes the status of
		// jobs[currentItemSelected] and keeps the existing thumbnails.
		if (lastSize != jobs.length)
		{
			//recreate pages
			bulletLayout.removeAllViews();
			bullets.clear();
			flipper.removeAllViews();
			
			int i = 0;
			for (Object ob : jobs)
			{
			  addItem((PrintService.PrintJob)ob, i++);
			}
			// Reset to 0 before changeItemSelected so it clears bullet 0, which exists after the
			// rebuild, rather than an old index the smaller list may lack.
			currentItemSelected = 0;
			changeItemSelected();
		
			lastSize = jobs.length;
		}
		else
		{
			selectedJob = (PrintService.PrintJob)jobs[currentItemSelected];
			handler.sendEmptyMessage(what);
		}
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		
		if(id == BUTTON_FLIPPER_BULLET)
		{
			Integer i = (Integer)v.getTag();
			// Animations are cleared so a bullet tap jumps straight to its page.
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			flipper.setDisplayedChild(i);
			changeItemSelected();
		}
		else if (id == R.id.btn_titlebar_close)
		{
			finish();
		}
		else if (id == R.id.button_print_status_cancel)
		{
			// The button's current label decides the action: resume or OK sends a resume and hides
			// the button, and any other label removes a job.
			if (buttonCancel.getText().equals(getString(R.string.resume_print))
					|| buttonCancel.getText().equals(getString(R.string.ok)))
			{
				PrintService.sendResume();
				buttonCancel.setText(getString(R.string.cancel));
				buttonCancel.setVisibility(View.GONE);
			}
			else
			{
				Log.d("test","Removing: "+currentItemSelected);
				try
				{
					// On the first page, the job PrintService reports as current is removed when
					// there is one; any other page removes its own queued job. Exceptions from
					// removal are ignored.
					if (currentItemSelected == 0 && PrintService.getCurrentJob() != null)
					{
					  PrintService.removePrintJob(PrintService.getCurrentJob());
					}
					else
						PrintService.removePrintJob((PrintService.PrintJob)jobs[currentItemSelected]);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
