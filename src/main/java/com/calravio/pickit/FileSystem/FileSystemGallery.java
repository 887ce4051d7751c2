/*
 * Lists one directory on the first discovered printer and lets the user browse into subfolders or
 * download a file for preview. onCreate starts a FileSystemService for the current path, and the
 * service reports back through the shared handler by message code. Code 1 delivers either a
 * listing in files or downloaded bytes in fileData, 0 hides the progress bar and stops the
 * service, and 2 and 3 show error toasts. Tapping a folder opens a fresh instance of this screen
 * with a longer path. Tapping a file stores it in printFile and posts code 4, which replaces fs
 * with a download service.
 */
package com.calravio.pickit.FileSystem;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.FileSystemService;
import com.calravio.pickit.print.ppvp.P2PService;

import java.io.File;
import java.io.FileOutputStream;

public class FileSystemGallery extends PickitActivity {

    ListView listView;
    RelativeLayout progressBar = null;
    /**
     * Set by the first code 1 message; only read to log when code 0 arrives with nothing received.
     */
    boolean gotResults = false;
    String currentDirectory;
    /**
     * The entry picked by the last tap; code 4 reads it to build the download request.
     */
    FileSystemService.CalravioFile printFile;
    /**
     * Always the most recently started service, so the handler reads results from whichever
     * request ran last.
     */
    FileSystemService fs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("test", "FileSystemGallery: ONCREATE");
        setContentView(R.layout.activity_filesystem_gallery);
        listView = (ListView) findViewById(R.id.list);
        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
        // The DIR extra carries the path built by a parent instance; the first screen has no
        // extras and starts at "0:".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentDirectory = extras.getString("DIR");
        } else {
            currentDirectory = "0:";
        }
        // An empty device list makes get(0) throw, and this or any other failure starting the
        // service closes the screen.
        try {
            fs = new FileSystemService(P2PService.availableDevices.get(0).address, currentDirectory, handler);
            fs.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                FileSystemService.CalravioFile itemValue = (FileSystemService.CalravioFile) listView.getItemAtPosition(position);

                if ((itemValue.attributes & 0x10) == 0x10)  // Is a directory
                {
                    Intent fsGalleryIntent = new Intent(FileSystemGallery.this, FileSystemGallery.class);
                    // The path is joined with the entry's string form, the same text the list
                    // shows, e.g. "0:" plus "DCIM" gives "0:/DCIM".
                    fsGalleryIntent.putExtra("DIR", currentDirectory + "/" + itemValue);
                    startActivity(fsGalleryIntent);
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_down);

                } else  // Is a file
                {
                    printFile = itemValue;
                    // The download is started from inside the handler, on the same thread as every
                    // other reply.
                    handler.sendEmptyMessage(4);
                }
            }
        });
    }

    /**
     * A no-argument Handler binds to the thread that creates it, here the UI thread, so the
     * service's replies can touch views.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                gotResults = true;
                Log.d("test", "Got results!");
                // A null fileData means the service was listing a folder; non-null means it
                // downloaded a file.
                if (fs.fileData == null) {
                    if (fs.files.size() == 0) {
                        listView.setVisibility(View.GONE);
                    } else {
                        final ArrayAdapter<FileSystemService.CalravioFile> adapter = new ArrayAdapter<>(
                                FileSystemGallery.this, android.R.layout.simple_list_item_1, android.R.id.text1, fs.files);
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                    }
                } else {
                    try {
                        // Every download overwrites the same fixed file, so only the latest one is
                        // kept.
                        File tempFile = new File(Environment.getExternalStorageDirectory(), "fromprinter.jpg");
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        try {
                            fos.write(fs.fileData);
                        } finally {
                            fos.close();
                        }


                        progressBar.setVisibility(View.GONE);

                        Intent printIntent = new Intent(FileSystemGallery.this, PreviewActivity.class);
                        // The path goes under the camera-capture key, so the preview opens it like
                        // a captured photo.
                        printIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, tempFile.getAbsolutePath());
                        startActivity(printIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Unable to save file", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (msg.what == 0) {
                progressBar.setVisibility(View.GONE);
                if (!gotResults)
                    Log.d("test", "No results...");
                // The stop is best-effort: a failure is ignored and fs is cleared either way.
                try {
                    fs.forceStop();
                    fs = null;
                } catch (Exception ex) {
                }
            } else if (msg.what == 2) {
                Toast.makeText(getApplicationContext(), "Unable to get data", Toast.LENGTH_LONG).show();
            } else if (msg.what == 3) {
                Toast.makeText(getApplicationContext(), "Printer crash. Please restart printer.", Toast.LENGTH_LONG).show();
            } else if (msg.what == 4) {
                progressBar.setVisibility(View.VISIBLE);
                // The four-argument form asks for printFile's contents instead of a listing.
                fs = new FileSystemService(P2PService.availableDevices.get(0).address, currentDirectory, printFile, handler);
                fs.start();
            }
        }
    };
}
