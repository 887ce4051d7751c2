/*
 * Tracks the foreground activity and, while one is visible, polls the current print job every 5
 * seconds on a shared handler. When the job's status reports a recoverable or unrecoverable error,
 * it shows one alert over that activity, unless the print status screen is already in front.
 * Activities must call activityResumed on resume and activityPaused on pause: resume arms the
 * poll, and pause cancels it, drops the dialog and records the time. stillActive reports whether
 * the last pause was within 500 ms.
 */
package com.calravio.pickit.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.calravio.pickit.R;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintService;

public class PickitApplication extends Application {

    /**
     * Set on resume and cleared on pause; the poll only runs while an activity is visible, so it
     * is set when the poll reads it.
     */
    public static Activity currentActivity = null;
    public static boolean applicationActive = false;

    /**
     * Keeps a single alert at a time; cleared by the dismiss listener and by activityPaused.
     */
    static boolean showingDialog = false;
    static long lastPauseTime;

    static AlertDialog dialog;

    /**
     * A no-argument Handler binds to the looper of the thread that first loads this class.
     */
    static Handler timerHandler = new Handler();
    static Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {

            // When nothing is visible, the runnable returns without reposting, which ends the
            // polling chain.
            if (activityVisible) {

                PrintService.PrintJob currentJob = PrintService.getCurrentJob();


                // With no job, or with PrintStatus in front, no alert is shown, but polling
                // continues.
                if (currentJob != null && currentActivity.getClass() != PrintStatus.class) {
                    // Printer has sent error message
                    if (currentJob.currentStatus == PrintController.PPVP_CMD_STATUS && (currentJob.statusParam1 == PrintController.PPVP_STATE_RECOVERABLE_ERROR || currentJob.statusParam1 == PrintController.PPVP_STATE_UNRECOVERABLE_ERROR)) {
                        if (!showingDialog) {
                            showingDialog = true;
                            String errorString = PrintService.getStatusTextForJob(currentActivity, currentJob);
                            dialog = new AlertDialog.Builder(currentActivity)
                                    .setTitle("")
                                    .setMessage(errorString)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK sends a resume only for status code 40 with a
                                            // nonzero third parameter, and then always opens
                                            // PrintStatus.
                                            if (currentJob.statusParam2 == 40 && currentJob.statusParam3 != 0) {
                                                PrintService.sendResume();
                                            }
                                            Intent statusIntent = new Intent(currentActivity, PrintStatus.class);
                                            currentActivity.startActivity(statusIntent);
                                            currentActivity.overridePendingTransition(R.anim.slide_up, R.anim.slide_down);

                                            // Requeue timer runnable
                                            PickitApplication.timerHandler.removeCallbacks(timerRunnable);
                                            // Removing first keeps a single pending post, since
                                            // the tick that showed this dialog already queued one;
                                            // the next poll comes 5 s after the tap.
                                            PickitApplication.timerHandler.postDelayed(timerRunnable, 5000);

                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        public void onDismiss(DialogInterface dlg) {
                                            showingDialog = false;
                                        }
                                    }).show();
                        }
                    } else if (currentJob.currentStatus == PrintController.PPVP_CMD_REQUEST_STATUS && showingDialog && dialog != null) {
                        // Once the job is back to requesting status, the open alert closes itself
                        // and the dismiss listener clears showingDialog.
                        dialog.dismiss();
                        dialog = null;
                    }
                }
                // Reposts on every visible tick, whether or not a job exists.
                PickitApplication.timerHandler.postDelayed(timerRunnable, 5000);
            }
        }
    };

    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed(Activity activity) {
        currentActivity = activity;
        // Arms the timer only when coming from invisible, so a second resume without a pause does
        // not start a second chain.
        if (!activityVisible) {
            // Setup timer
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 5000);
        }
        activityVisible = true;
        Log.d("test", "resumed");

    }

    public static void activityPaused() {
        // Disable timer
        timerHandler.removeCallbacks(timerRunnable);
        // The error dialog goes with the screen; the timer raises it again after the next resume.
        if (dialog != null)
            dialog.dismiss();
        // The flags are reset here directly because dismissing a dialog that was never shown would
        // not reset them.
        dialog = null;
        showingDialog = false;
        activityVisible = false;
        currentActivity = null;
        // Read by stillActive to tell a brief switch between screens from the app going to the
        // background.
        lastPauseTime = System.currentTimeMillis();
        Log.d("test", "paused");

    }

    public static boolean stillActive() {
        long currentTime = System.currentTimeMillis();
        // Paused at 10,000 ms and checked at 10,300 gives 300, so true; at 10,600 it gives false.
        // Before any pause, lastPauseTime is 0, so this is false.
        return currentTime - lastPauseTime <= 500;
    }
}
