/*
 * Shows the images of one folder or one day in a grid fragment, and either hands a tapped image
 * back to the caller or opens it, and prints the photos the user has ticked. The fragment reports
 * taps and selection changes through the interface callbacks, and onItemSelectionChanged keeps the
 * latest list and selected count for the print handler to read later. The print dialog posts
 * MESSAGE_PRINT_START to the handler, which shows the progress overlay and starts a worker thread.
 * That thread renders each selected image to a temp JPEG, queues it for the first listed device,
 * then posts MESSAGE_PRINT so the UI thread hides the overlay and opens the print status screen.
 * When started to return a selection, no print dialog is created and the print title-bar extras
 * are hidden.
 */
package com.calravio.pickit.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.PrintDialog;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GalleryBucketActivity   extends PickitActivity implements GalleryFragmentInterface,View.OnClickListener,  View.OnTouchListener {

	/**
	 * Intent extra keys; TYPE_NAME, PARAMETER_NAME and BUCKET_NAME are read in onCreate, and their
	 * strings equal GalleryScrollActivity's keys of the same names.
	 */
	public static final String PARAMETER_NAME = "load_parameter";
	public static final String TYPE_NAME = "load_type";
	public static final String ID_NAME = "image_id";
	public static final String BUCKET_NAME = "bucket_name";
	/**
	 * Values of the type extra. Only LOAD_FOLDER is tested, so any other value, LOAD_DAY included,
	 * loads by day.
	 */
	public static final int LOAD_FOLDER = 1;
	public static final int LOAD_DAY = 2;
	RelativeLayout progressBar = null;
	/**
	 * Holds one of the PRINTER_FIND_STATUS_* values. onClick opens a printer chooser for
	 * MULTIPLEFOUND and the Wi-Fi picker for NOTFOUND, and choosing a printer resets it to
	 * UNKNOWN.
	 */
	int printerFound = PRINTER_FIND_STATUS_UNKNOWN;	
	
	int searchRetries = 0;
	/**
	 * Recounted on every selection change and zeroed when multi-select is cancelled; the print
	 * handler does nothing while it is zero.
	 */
	int selectedCount;
	
	ButtonWithText closeButton;
	Button buttonPrint,buttonCancel;
	
	View viewPrintWindow;		
	TextView textCopiesNum,textSelectedPrinter;		
	PrintDialog printDialog;
	ToolTipView myToolTipView;
	AlertDialog alert;
	ToolTipRelativeLayout toolTipRelativeLayout;
	/**
	 * Entries are cast to WifiP2pDevice in onClick, and the chooser's clicked index is used
	 * directly on this list, so its order must match the names shown.
	 */
	List<Object> p2pList;
	Animation slideUp,slideDown; 
	public boolean returnResult = false;  
	ButtonWithText applyButton;
	ButtonWithText printButton;
	BucketViewFragment fragment = null;
	boolean multiSelect = false;
	/**
	 * The list most recently passed to onItemSelectionChanged; the print thread walks it and
	 * prints the items whose selected flag is set.
	 */
	List<GalleryItem> images;
	int type;
	String parameter;
	static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
	static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
	static final int PRINTER_FIND_STATUS_FOUND = 2;
	static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;		
	
	/**
	 * Posted by the print worker thread once it ends, so the overlay and the screen change happen
	 * on the handler's thread rather than the worker's.
	 */
	static final int MESSAGE_PRINT = 5;
	
	
	 /**
	  * Created with the no-argument constructor during activity construction, so it runs on the
	  * thread that builds the activity; dialog events and the worker's completion message both
	  * arrive here.
	  */
	 Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg)
	        {
	        	// If nothing is selected, starting a print does nothing. An empty device list
	        	// throws at get(0); the outer catch only logs it, so the progress overlay is
	        	// never shown.
	        	if (msg.what == PrintDialog.MESSAGE_PRINT_START) {
	        		if(selectedCount > 0){
	    				 
	    				try{						 
	    		            P2PService.WiFiDevice device = printDialog.wifiDeviceList.get(0);
	    			        
	    		            progressBar.setVisibility(View.VISIBLE);
	    		            
	    		        	Constants.setPrinterType(device.deviceType);
	    			            
	    				
							// File and bitmap work runs off the UI thread. The device captured
							// here is the list's first entry at the moment of the press, and every
							// job goes to it.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									
									try{
										 
										// An exception on one item leaves the loop, so later
										// selected items are not printed, but the completion
										// message below is still sent.
										for(GalleryItem item : images){
											if(item.selected){
												
													File outputDir = getCacheDir(); // context being the Activity pointer
												    // Each image gets its own uniquely named file in the
												    // cache directory, and that path is what the print
												    // queue receives.
												    File outputFile = File.createTempFile("print",".jpg", outputDir);
												    
												    		
												    String filePath = Utils.getUriFromImageID(GalleryBucketActivity.this,item.id);						    
																	
													// Polaroid mode prepares the image at polaroid size,
													// then pastes it onto a white page of full print
													// size at the polaroid offsets.
													if(printDialog.isPolaroidMode()){
														
														Utils.preparePrint(filePath,outputFile.getAbsolutePath(),Constants.PRINT_POLAROID_WIDTH,Constants.PRINT_POLAROID_HEIGHT,Utils.getOrientation(filePath));
														
														Bitmap image = android.graphics.BitmapFactory.decodeFile(outputFile.getAbsolutePath());
														
														   int  width = Constants.PRINT_WIDTH;
														   int  height = Constants.PRINT_HEIGHT;
														   int x = Constants.PRINT_POLAROID_LEFT;
														   int y = Constants.PRINT_POLAROID_TOP;
														   // landscape image: swap page size and offsets
														   if(image.getWidth() > image.getHeight()){
															   width = Constants.PRINT_HEIGHT;
															   height = Constants.PRINT_WIDTH;
															   
															   y = Constants.PRINT_POLAROID_LEFT;
															   x = Constants.PRINT_POLAROID_TOP;
														   }
														   
							    						    Bitmap page = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
							    						    Canvas c = new Canvas(page);
							    						    c.drawColor(Color.WHITE);	
							    						    c.drawBitmap(image, x, y, new Paint());
										    				
							    						    // Overwrites the prepared polaroid file with the
							    						    // composed page at quality 90.
							    						    FileOutputStream fos = new FileOutputStream(outputFile);							    						    							    						    							    						    
							    						    page.compress(Bitmap.CompressFormat.JPEG, 90, fos);							    	 
							    						    fos.close();	
										    				page.recycle();							    				
														
													}else{
																															
														Utils.preparePrint(filePath,outputFile.getAbsolutePath(),  Constants.PRINT_WIDTH,Constants.PRINT_HEIGHT,Utils.getOrientation(filePath));
							
														Bitmap prepared = android.graphics.BitmapFactory.decodeFile(outputFile.getAbsolutePath());
														// Re-encodes the prepared file in place at quality
														// 80.
														FileOutputStream fos = new FileOutputStream(outputFile);
														prepared.compress(Bitmap.CompressFormat.JPEG, 80, fos);
														fos.close();
														prepared.recycle();	
													}					
																		
													// Queues one copy per image at the chosen device's
													// address; the dialog's copy count is not used on
													// this screen.
													PrintService.addPrintJob(outputFile.getAbsolutePath(),1,device.address);
											}
										}
									}catch(Exception e){
										e.printStackTrace();
									}
									
									// Reached whether or not the loop threw, so the overlay is
									// cleared once the thread finishes.
									handler.sendEmptyMessage(MESSAGE_PRINT);
									
								}
							}).start();
	    						    		        
	    		        }catch(Exception e){
	    		        	e.printStackTrace();
	    		        }
	        		}
	        		
	        	}else if(msg.what == PrintDialog.MESSAGE_MULTIPLESELECT){
	        		// Puts the title into the "N photos selected" form with the current count and
	        		// switches the fragment into multi-select.
	        		String selectedText = getString(R.string.photos_selected);  								  							
					 if(selectedText == null)
						 selectedText = "";  
					((TextView)findViewById(R.id.textview_titlebar_text)).setText(selectedCount + " " + selectedText);
					
					fragment.setMultiSelect(true);
								
	        	}else if(msg.what == MESSAGE_PRINT){
	        		
	        		// Hides the overlay shown when the print started, then opens the status
	        		// screen.
	        		progressBar.setVisibility(View.GONE);
	        		
		        	 //goto printing status screen
							Intent intent = new Intent();
							intent.setClass(GalleryBucketActivity.this, PrintStatus.class);
							startActivity(intent);	 
		        	
	        	}
	        	
	      }
	 };
	 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallery_bucket);		
		
		closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		
		buttonCancel = (Button)findViewById(R.id.button_print_preview_cancel);
		buttonCancel.setOnClickListener(this);
	
		progressBar = (RelativeLayout)findViewById(R.id.progress_preview);
		
		fragment = (BucketViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
				
		// Defaults to false, which means browse-and-print mode; true means a tapped image is
		// returned to the caller.
		returnResult = getIntent().getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false);
		
		
		
		if(returnResult){
			applyButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);		
			applyButton.setVisibility(View.GONE);
			findViewById(R.id.layout_titlebar_printextra).setVisibility(View.GONE);
		}
		
		// If the extra is missing, a folder is loaded. A folder loads the fragment with its
		// images and any other type with a day's; the same mapping is used in
		// GalleryScrollActivity.
		type = getIntent().getIntExtra(TYPE_NAME, LOAD_FOLDER);
		parameter = getIntent().getStringExtra(PARAMETER_NAME);
		
		if(parameter == null)parameter = "";
		
		
		if(type == LOAD_FOLDER)
			fragment.startFor(GalleryImagesLoader.LOAD_IMAGES_IN_FOLDER_BY_RECENT_FIRST, parameter);
		else
			fragment.startFor(GalleryImagesLoader.LOAD_IMAGES_IN_DAY_BY_RECENT_FIRST, parameter);
	
		// Kept in a field because closing multi-select restores it and onItemClick passes it on to
		// GalleryScrollActivity.
		titleText = getIntent().getStringExtra(BUCKET_NAME);	
		
		if(titleText == null ) titleText= "";
		((TextView)findViewById(R.id.textview_titlebar_text)).setText(titleText);
		
		
		if(!returnResult){		
		// The dialog receives this activity's handler, and its events come back as the messages
		// handled above.
		printDialog = new PrintDialog(this, handler,true, false);	
		printDialog.setMultiSelectMode(true);	    
		
		}
        
	}
	
	String titleText;

	@Override
	public void onDayClick(GalleryItem item) {
		
	}

	@Override
	public void onItemClick(GalleryItem item) {
		
		
		// In return mode the path goes back as the result and the screen finishes. Otherwise an
		// app_name equal to "Samsung", ignoring case, opens the preview editor, and any other name
		// opens the scroll screen with the same type, parameter and title so it loads the same
		// image set starting at the tapped image.
		String filePath = Utils.getUriFromImageID(GalleryBucketActivity.this,item.id);						    
		
		 Log.d("test","Item selected:" + item.id + ", URI:" + filePath);
		
		if(returnResult){
			
			 Intent output = new Intent();
	            output.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, filePath);
	            setResult(RESULT_OK, output);
	            finish();
        
		}else{
		
		if(getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")){
		
		 Intent intent = new Intent();
         intent.setClass(this, PreviewActivity.class);
         intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, filePath);
         startActivity(intent);
         
		}else{
			
			Intent intent = new Intent();
            intent.setClass(this, GalleryScrollActivity.class);
            intent.putExtra(GalleryScrollActivity.ID_NAME, item.id);
            intent.putExtra(GalleryScrollActivity.TYPE_NAME, type);
            intent.putExtra(GalleryScrollActivity.PARAMETER_NAME, parameter);
            intent.putExtra(GalleryScrollActivity.BUCKET_NAME, titleText);
            startActivity(intent);
		}
		}
	
		
	}	

	@Override
	public void onFolderClick(GalleryItem item) {
		
	
	}
	@Override
	public void onVideostart(GalleryItem item) {
		
	}

	@Override
	public void onItemsLoaded() {
		
	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> images) {
		// Only the reference is stored; the print thread later reads the selected flags from this
		// same list.
		this.images = images;
		
				
		selectedCount = 0;
		
		for(GalleryItem item : images){
			if(item.selected){
				selectedCount++;
			}
		}
	
		
		String selectedText = getString(R.string.photos_selected);  								  							
		 if(selectedText == null)
			 selectedText = "";  
		((TextView)findViewById(R.id.textview_titlebar_text)).setText(selectedCount + " " + selectedText);
	
		
	}
	
	/**
	 * Switches between the apply and print buttons and sets the title to either a zero-count
	 * "photos selected" text or the bucket name. It reads the bucket name afresh into a local that
	 * shadows the field.
	 */
	void setMultiSelect(){
		fragment.setMultiSelect(multiSelect);
		String titleText = getIntent().getStringExtra(BUCKET_NAME);	
		
		if(titleText == null )
			titleText= "";
		
		if(multiSelect){
			applyButton.setVisibility(View.GONE);
			printButton.setVisibility(View.VISIBLE);
			String selectedText = getString(R.string.photos_selected);  								  							
			 if(selectedText == null)
				 selectedText = "";  
			((TextView)findViewById(R.id.textview_titlebar_text)).setText("0" + " " + selectedText);
		}else{
			applyButton.setVisibility(View.VISIBLE);
			printButton.setVisibility(View.GONE);			
			
			((TextView)findViewById(R.id.textview_titlebar_text)).setText(titleText);
						
		}		
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		
		
		// Taps on the tooltip or the printer label act on the last search result held in
		// printerFound.
		if(v == myToolTipView || v==textSelectedPrinter ){
			if(printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND){
			if(p2pList != null){
	            
	            List<String> printerNames = new ArrayList<String>();
	            
	            for(Object peer : p2pList){
	            	
	            	WifiP2pDevice device = (WifiP2pDevice)peer;
	            	
	            	printerNames.add(device.deviceName);
	            }
	            
	                            
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            // The names array keeps the order of p2pList, so the index the chooser reports
	            // selects the matching peer for startConnection.
	            CharSequence[] names = printerNames.toArray(new CharSequence[printerNames.size()]);
	           
	            builder.setTitle(R.string.select_printer);
	            builder.setItems(names, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int item) {
	                	
	                	P2PService.startConnection(p2pList.get(item));
	                    
	                    printerFound = PRINTER_FIND_STATUS_UNKNOWN;                
	                }
	            });
	            alert = builder.create();
	            // Clears the field on dismiss, so alert is non-null only while the chooser is
	            // open.
	            alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

	                @Override
	                public void onDismiss(DialogInterface dialog) {
	                    alert = null;
	                }

	            });
	                
	            
	            alert.show();
	            Toast.makeText(GalleryBucketActivity.this, R.string.printer_mac_address_hint, Toast.LENGTH_LONG).show();   
	                                                                             
	            // The tooltip is removed once the chooser is shown.
	            if(myToolTipView != null)
	        	{
	        		myToolTipView.remove();	        		
	        	}
	            
	            myToolTipView = null;
	            
				}
				
			}
			else if(printerFound == PRINTER_FIND_STATUS_NOTFOUND){				
				
				// With no printer found, the system Wi-Fi picker is opened so the user can join
				// one.
				Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
				startActivity(intent);
				
			}
				
		}
		
		// This check runs on every click, after and independent of the printer checks above. In
		// multi-select it leaves selection mode, restores the title and zeroes the count;
		// otherwise it closes the screen.
		if(v.getId() == R.id.btn_titlebar_close){
			if(printDialog != null && printDialog.inMultiSelectMode()){
				
				//cancel multiselect
				
				((TextView)findViewById(R.id.textview_titlebar_text)).setText(titleText);				
				printDialog.setMultiSelectMode(true);
				fragment.setMultiSelect(false);
				selectedCount = 0;
				
			}else{
			finish();
			}
		}
	
		
	}
	

	
	@Override
	public void onBackPressed() {
		
		 super.onBackPressed();
		 
		 
		
	}
	
	/**
	 * The first touch outside the print window only removes a showing tooltip. Later touches
	 * outside it hide the window when y lies outside the window's span: with top 400 and height
	 * 300, a y of 350 or 750 hides it and consumes the event, while 500 returns false and passes
	 * through. Touches on the window itself are always consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
				
		if(v != viewPrintWindow){//If user clicks outside print preview window ,remove that window
			
			if(myToolTipView != null)
			{
				myToolTipView.remove();	
				myToolTipView = null;
			}else{
				
				if(viewPrintWindow.getVisibility() != View.INVISIBLE){					
					int y = (int)event.getY();
					int mintop = viewPrintWindow.getTop();
	                int maxbottom = mintop + viewPrintWindow.getHeight();
	                if(y < mintop || y > maxbottom){
	                	
						
						viewPrintWindow.startAnimation(slideUp);
						viewPrintWindow.setVisibility(View.INVISIBLE);
	                
	                	return true;
	                }
				}
				
				return false;
			}
			
		}
		
		
		return true;
	}
	
	@Override
	protected void onPause() {
		
		// The dialog is null in return-selection mode, so both lifecycle forwards are guarded.
		if(printDialog != null)
		printDialog.onPause();
		
		super.onPause();	
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		if(printDialog != null)
			printDialog.onResume();
	}

	
}
