/*
 * Shows one image at a time from the same folder or day set as the bucket grid, starting at the
 * image ID passed in, and either prints the image on screen or opens it in the preview editor.
 * Print dialog events reach the handler; MESSAGE_PRINT_START renders the current item on a worker
 * thread and queues it with the dialog's copy count. MESSAGE_PRINT then returns to the UI thread
 * to hide the overlay and open the print status screen, while the polaroid messages toggle the
 * fragment's preview. The dialog is always created in onCreate, which is why onPause and onResume
 * call it without a null check.
 */
package com.calravio.pickit.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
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
import java.util.List;

public class GalleryScrollActivity  extends PickitActivity implements GalleryFragmentInterface,View.OnClickListener{
	
	/**
	 * Key strings equal GalleryBucketActivity's, which uses these constants when it launches this
	 * screen.
	 */
	public static final String PARAMETER_NAME = "load_parameter";
	public static final String TYPE_NAME = "load_type";
	public static final String ID_NAME = "image_id";
	public static final String BUCKET_NAME = "bucket_name";
	public static final int LOAD_FOLDER = 1;
	public static final int LOAD_DAY = 2;
	
	
	RelativeLayout progressBar = null;
	
	ButtonWithText closeButton,applyButton,editButton;
	PrintDialog printDialog;
	public boolean returnResult = false;  
	ScrollViewFragment fragment = null;

	static final int MESSAGE_START_PRINT = 4;
	static final int MESSAGE_PRINT = 5;
	
	
	List<GalleryItem> images;
	
	
	/**
	 * Same flow as the bucket screen's handler, but it prints fragment.getCurrentItem() with the
	 * dialog's copy count. The polaroid messages switch the polaroid preview on the fragment.
	 */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
        	if (msg.what == PrintDialog.MESSAGE_PRINT_START) {
    				 
    				try{						 
    		            // Only the first listed device is used. If the list is empty this throws,
    		            // the outer catch logs it, and no overlay or thread is started.
    		            P2PService.WiFiDevice device = printDialog.wifiDeviceList.get(0);
    			        
    		            progressBar.setVisibility(View.VISIBLE);
    		            
    		        	Constants.setPrinterType(device.deviceType);
    			            
    				
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								try{
										 // The current item is read on the worker thread, so it is
										 // whichever image is showing when the thread runs.
										 GalleryItem item = fragment.getCurrentItem();
												File outputDir = getCacheDir(); // context being the Activity pointer
											    File outputFile = File.createTempFile("print",".jpg", outputDir);
											    
											    		
											    String filePath = Utils.getUriFromImageID(GalleryScrollActivity.this,item.id);						    
																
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
									    				
														FileOutputStream fos = new FileOutputStream(outputFile);
									    				
														page.compress(Bitmap.CompressFormat.JPEG, 90, fos);							    								
														
														 
														fos.close();
														page.recycle();
														
												}else{
													// A non-square image is prepared at full print size
													// and re-encoded in place at quality 80.
													if(!item.isSquareImage){
														Utils.preparePrint(filePath,outputFile.getAbsolutePath(),  Constants.PRINT_WIDTH,Constants.PRINT_HEIGHT,Utils.getOrientation(filePath));
							
														Bitmap prepared = android.graphics.BitmapFactory.decodeFile(outputFile.getAbsolutePath());
														FileOutputStream fos = new FileOutputStream(outputFile);
														prepared.compress(Bitmap.CompressFormat.JPEG, 80, fos);
														fos.close();
														prepared.recycle();	
													}else{
														// square image: fit to print width, center vertically on a white page
														Utils.preparePrint(filePath,outputFile.getAbsolutePath(),  Constants.PRINT_WIDTH,Constants.PRINT_WIDTH,Utils.getOrientation(filePath));
														 													
														   Bitmap page = Bitmap.createBitmap(Constants.PRINT_WIDTH,Constants.PRINT_HEIGHT, Bitmap.Config.ARGB_8888);
									    						    						   						   
														   Bitmap prepared = android.graphics.BitmapFactory.decodeFile(outputFile.getAbsolutePath());
														   
														   
														   // Centers the image vertically. If PRINT_HEIGHT were
														   // 1801 and the prepared image 1200 tall, top would
														   // be 601/2 = 300, leaving 300 white pixels above and
														   // 301 below. An image taller than the page gives a
														   // negative top and is cropped evenly.
														   int top = (Constants.PRINT_HEIGHT - prepared.getHeight())/2;
														   
										    				
														    Canvas canvas = new Canvas(page);
														    canvas.drawColor(Color.WHITE);
														    // Drawn before prepared is recycled. Recycling it first
														    // would make this draw fail.
														    canvas.drawBitmap(prepared, 0,top, null);							    										    		
														    prepared.recycle();
														   
															// Overwrites the prepared file with the padded page.
															FileOutputStream fos = new FileOutputStream(outputFile);
															
															page.compress(Bitmap.CompressFormat.JPEG, 80, fos);														
															fos.close();
															page.recycle(); 
													}												
												}							
																
												// Unlike the bucket screen, this uses the copy count
												// chosen in the dialog.
												PrintService.addPrintJob(outputFile.getAbsolutePath(),printDialog.getCopies(),device.address);
                                    
								}catch(Exception e){
									e.printStackTrace();
								}
								
								// Sent even after an exception, so the overlay is always cleared.
								handler.sendEmptyMessage(MESSAGE_PRINT);
								
							}
						}).start();
    						    		        
    		        }catch(Exception e){
    		        	e.printStackTrace();
    		        }
        		
        		
        	}else if(msg.what  == PrintDialog.MESSAGE_POLAROID_MODE){
        		
        		// Switches the fragment's polaroid preview to match the mode chosen in the dialog.
        		fragment.setPolaroidMode(true);
        		
        	}else if(msg.what  == PrintDialog.MESSAGE_NONPOLAROID_MODE){
        		
        		fragment.setPolaroidMode(false);
        		
        	}else if(msg.what == MESSAGE_PRINT){
        		
        		progressBar.setVisibility(View.GONE);
        		
	        	 //goto printing status screen
						Intent intent = new Intent();
						intent.setClass(GalleryScrollActivity.this, PrintStatus.class);
						startActivity(intent);	 
	        	
        	}
        	
      }
 };
  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallery_scroll);		
		
		closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		
				
		applyButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);		
		applyButton.setVisibility(View.GONE);
		
		editButton = (ButtonWithText)findViewById(R.id.btn_titlebar_edit);		
		editButton.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(this);
		// The title text is hidden, and the title bar is brought to the front so the fragment's
		// content does not cover it.
		findViewById(R.id.textview_titlebar_text).setVisibility(View.GONE);
		
		findViewById(R.id.layout_gallery_titlebar).bringToFront();
		
		progressBar = (RelativeLayout)findViewById(R.id.progress_preview);
		
		fragment = (ScrollViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
		
		int type = getIntent().getIntExtra(TYPE_NAME, LOAD_FOLDER);
		String parameter = getIntent().getStringExtra(PARAMETER_NAME);
		// Defaults to 0 when missing; the fragment receives it as the image to open first.
		long imageID = getIntent().getLongExtra(ID_NAME, 0);
		
		if(parameter == null)parameter = "";
		
		
		if(type == LOAD_FOLDER)
			fragment.startFor(GalleryImagesLoader.LOAD_IMAGES_IN_FOLDER_BY_RECENT_FIRST, parameter, imageID);
		else
			fragment.startFor(GalleryImagesLoader.LOAD_IMAGES_IN_DAY_BY_RECENT_FIRST, parameter, imageID);
	
		// Unlike the bucket screen, the dialog is created unconditionally, which the unguarded
		// onPause and onResume calls rely on.
		printDialog = new PrintDialog(this, handler,true,true);				
	}


	@Override
	public void onDayClick(GalleryItem item) {
	}

	@Override
	public void onItemClick(GalleryItem item) {		
	}	

	@Override
	public void onFolderClick(GalleryItem item) {
		
	
	}


	@Override
	public void onItemsLoaded() {
		
	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> images) {
		
	}
	
	

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.btn_titlebar_close){
			finish();
			
			// Called right after finish so that closing uses the slide-right transition instead of
			// the default.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}else if(v.getId() == R.id.btn_titlebar_edit){
			 // Edit opens the preview editor for the image currently shown, then slides it in from
			 // the right.
			 GalleryItem item = fragment.getCurrentItem();
				
				String filePath = Utils.getUriFromImageID(this,item.id);						    
				
				 Log.d("test","Item selected:" + item.id + ", URI:" + filePath);	
			 Intent intent = new Intent();
	         intent.setClass(this, PreviewActivity.class);
	         intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, filePath);
	         startActivity(intent);   
	         
	         overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	         
		}
		
		
		
	}
	

	
	@Override
	public void onBackPressed() {
		
		 super.onBackPressed();
		 
		 // Back uses the same slide-right transition as the close button.
		 overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		 
		
	}
	
	@Override
	protected void onPause() {
		
		printDialog.onPause();
		
		super.onPause();
		
		
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		printDialog.onResume();
	}

	@Override
	public void onVideostart(GalleryItem item) {		
		
	}


	
}
