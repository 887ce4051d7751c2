/*
 * Holds the app-wide keys for intent extras and preferences, the request codes and the print
 * geometry. The PRINT_* fields are mutable and start out equal to the _NIKE set. setPrinterType
 * copies either the _NIKE set or the _BOLLE set into them, so any code that reads them must run
 * after that call; the camera preview calls it before its print thread starts.
 */
package com.calravio.pickit.common;

public class Constants {
	public static final int SELECT_PHOTO = 100;
	public static String PRINTER_TYPE_PREFS = "printertype";
	public static String PORTRAIT_IF_SQUARE = "PORTRAIT_IF_SQUARE";	
	public static String CAMERA_CAPTURE_FILE_URI = "CAMERA_CAPTURE_FILE_URI";
	public static String TEMP_IMAGE_FILE_URI = "TEMP_IMAGE_FILE_URI";
	public static String SELECTED_BUCKET_NAME = "SELECTED_BUCKET_NAME";    
    public static String SELECTED_DATE_NAME = "SELECTED_DATE_NAME";
	public static String RETURN_IMAGE_SELECTION_RESULT = "RETURN_RESULT";	
	public static String COLLAGE_JSON_FILE = "COLLAGE_JSON_FILE";	
	public static String COLLAGE_ID_PHOTO_MODE = "COLLAGE_ID_PHOTO_MODE";
	public static String JSON_FILE = "JSON_FILE";
	public static String PROFILE_PIC = "PROFILE_PIC";
	public static String DATETIME = "DATETIME";
	public static String LIKES = "LIKES";
	public static String MESSAGE = "MESSAGE";
	public static final int PRINTER_TYPE_BOLLE = 0;
	public static final int PRINTER_TYPE_NIKE = 1;
	
	public static int currentPrinterType = PRINTER_TYPE_BOLLE;
	/**
	 * These defaults hold only until setPrinterType runs for the first time.
	 */
	public static int PRINT_WIDTH = 640;
	public static int PRINT_HEIGHT = 1024;
	public static int PRINT_POLAROID_WIDTH = 520;
	public static int PRINT_POLAROID_HEIGHT = 710;
	public static int PRINT_POLAROID_LEFT = 60;
	/**
	 * On the default page, a frame at top 115 and 710 high ends at 825, leaving 199 px below on
	 * the 1024 px page; horizontally, 60 + 520 + 60 fills 640.
	 */
	public static int PRINT_POLAROID_TOP = 115;
	
	
	public static int PRINT_WIDTH_NIKE = 640;
	public static int PRINT_HEIGHT_NIKE = 1024;
	public static int PRINT_POLAROID_WIDTH_NIKE = 520;
	public static int PRINT_POLAROID_HEIGHT_NIKE = 710;
	public static int PRINT_POLAROID_LEFT_NIKE = 60;
	public static int PRINT_POLAROID_TOP_NIKE = 115;
	
	public static int PRINT_WIDTH_BOLLE = 1280;
	public static int PRINT_HEIGHT_BOLLE = 1920;
	public static int PRINT_POLAROID_WIDTH_BOLLE = 1040;
	public static int PRINT_POLAROID_HEIGHT_BOLLE = 1332;
	public static int PRINT_POLAROID_LEFT_BOLLE = 122;
	public static int PRINT_POLAROID_TOP_BOLLE = 216;
	/**
	 * Any type other than PRINTER_TYPE_NIKE, unknown values included, selects the _BOLLE set; for
	 * example, type 0 gives a 1280x1920 page with a 1040x1332 frame at (122, 216).
	 */
	public static void setPrinterType(int type){
		if (type == PRINTER_TYPE_NIKE) {
			PRINT_WIDTH = PRINT_WIDTH_NIKE;
			PRINT_HEIGHT = PRINT_HEIGHT_NIKE;
	
			PRINT_POLAROID_LEFT = PRINT_POLAROID_LEFT_NIKE;
			PRINT_POLAROID_TOP = PRINT_POLAROID_TOP_NIKE;

			PRINT_POLAROID_WIDTH = PRINT_POLAROID_WIDTH_NIKE;			
			PRINT_POLAROID_HEIGHT = PRINT_POLAROID_HEIGHT_NIKE;
		} else {
			PRINT_WIDTH = PRINT_WIDTH_BOLLE;
			PRINT_HEIGHT = PRINT_HEIGHT_BOLLE;
			
			PRINT_POLAROID_LEFT = PRINT_POLAROID_LEFT_BOLLE;
			PRINT_POLAROID_TOP = PRINT_POLAROID_TOP_BOLLE;
		
			PRINT_POLAROID_WIDTH = PRINT_POLAROID_WIDTH_BOLLE;			
			PRINT_POLAROID_HEIGHT = PRINT_POLAROID_HEIGHT_BOLLE;
		}
	}
	public static String PREVIEW_FILE_NAME = "pickitpreview.x";	
	public static String COLLAGE_FILE_NAME = "pickitcollage.x";
	
	/**
	 * These are consecutive request codes starting at 0x1000, one for each editing screen.
	 */
	public static int LAUNCHING_ADJUST_ACTIVITY = 0x1000;
	public static int LAUNCHING_ROTATE_ACTIVITY = 0x1001;
	public static int LAUNCHING_CROP_ACTIVITY = 0x1002;
	public static int LAUNCHING_FILTERS_ACTIVITY = 0x1003;
	public static int LAUNCHING_DECORATE_ACTIVITY = 0x1004;
	public static int LAUNCHING_COLLAGE_ACTIVITY = 0x1005;
	public static int ADJUST_OPERATION_SUCCESS = 1;
	public static  int ADJUST_OPERATION_FAIL = 0;
	public static boolean SHOW_PRINTER_TYPE = false;
    public static int MAX_SEARCH_RETRIES = 20;
}
