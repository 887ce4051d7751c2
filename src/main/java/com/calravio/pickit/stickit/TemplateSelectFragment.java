/*
 * Shows one template category as thumbnails dealt in turn into three columns, reports a tap to the
 * hosting activity and offers deletion on a long press. onCreateView reads the category index from
 * the arguments and fills the columns from TemplateService's shared array. While attached, a
 * Handler is registered with TemplateService, and each change message rebuilds every column from
 * that array. A thumbnail's tag is its position in the category's list, so the listeners can hand
 * it straight to the activity or to TemplateService.deleteTemplate.
 */
package com.calravio.pickit.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.loopj.android.image.SmartImageView;
import com.calravio.pickit.R;

public class TemplateSelectFragment extends Fragment
{
    /**
     * Last list passed to loadTemplates; it is what getTemplates returns.
     */
    Templates templates;

    /**
     * Looked up in onCreateView. Thumbnails go into these three columns in turn, so the first,
     * fourth and seventh land in list0.
     */
    LinearLayout list0;
    LinearLayout list1;
    LinearLayout list2;

    OnTemplateSelectedListener callback = null;
    /**
     * Column for the next thumbnail, cycling 0, 1, 2. numImagesAdded is the tag the next thumbnail
     * gets. loadTemplates resets both to 0 before each rebuild.
     */
    int currentColumn = 0;
    int numImagesAdded = 0;
    /**
     * Margin in pixels on every side of each thumbnail, converted from 8dp in onCreateView.
     */
    int imageMargin = 0;
    /**
     * The "templates_index" argument. It selects the slot in TemplateService.templates and is also
     * the category passed to deleteTemplate.
     */
    int currentTemplateIndex = 0;

    /**
     * The hosting activity must implement this. onAttach casts the activity to it.
     */
    public interface OnTemplateSelectedListener
    {
        public void OnTemplateSelected(int index, boolean addToBackstack);
    }
    /**
     * Fragment subclasses need a public no-argument constructor so the framework can recreate
     * them.
     */
    public TemplateSelectFragment()
    {

    }
    /**
     * A tap passes the thumbnail tag as the index and asks for a back-stack entry.
     */
    View.OnClickListener templateSelected = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Stays null when the activity does not implement the listener, and then taps are
            // ignored.
            if(callback != null)
                callback.OnTemplateSelected((int)v.getTag(), true);
        }
    };
    /**
     * Asks for confirmation, then deletes the tapped template from the current category. Returning
     * true consumes the long press, so the tap listener does not also fire.
     */
    View.OnLongClickListener  templateSelectedForDeletion = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(final View v)
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Delete?")
                    .setMessage("Are you sure you want to delete this template from disk?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // deleteTemplate resets the entry and sends a change message, which
                            // rebuilds the grid with the download icon on this thumbnail.
                            TemplateService.deleteTemplate(currentTemplateIndex, (int)v.getTag());
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return  true;
        }
    };

    /**
     * Picks a column and advances the cursor. For example, the fifth call finds currentColumn at 1
     * after four adds (0, 1, 2, 0), so it goes to list1.
     */
    void addImageToList(String filename, boolean isLoading, boolean isAvailableLocally)
    {
        Log.d("test", "Adding: "+currentColumn+":"+filename);
        if(currentColumn == 0)
        {
            currentColumn = 1;
            addImageToList(list0, filename, isLoading, isAvailableLocally);
        }
        else
        if(currentColumn == 1)
        {
            currentColumn = 2;
            addImageToList(list1, filename, isLoading, isAvailableLocally);
        }
        else
        if(currentColumn == 2)
        {
            currentColumn = 0;
            addImageToList(list2, filename, isLoading, isAvailableLocally);
        }
    }

    /**
     * The image is added first and any overlay after it, so the overlay draws on top. The tag is
     * read before numImagesAdded is incremented, so the first thumbnail is tagged 0.
     */
    void addImageToList(LinearLayout list, String filename, boolean isLoading, boolean isAvailableLocally)
    {
        LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);

        FrameLayout layout = new FrameLayout(getActivity());
        layout.setLayoutParams(lp);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        SmartImageView iv = new SmartImageView(getActivity());
        iv.setImageUrl(filename);
        iv.setEnableDynamicResize(true);
        iv.setLayoutParams(imageParams);
        iv.setBackgroundColor(Color.GRAY);
        iv.setPadding(2,2,2,2);
        iv.setTag(numImagesAdded);
        iv.setOnClickListener(templateSelected);
        iv.setOnLongClickListener(templateSelectedForDeletion);
        layout.addView(iv);

        // A download in progress wins over availability: it shows a spinner over an overlay. A
        // template that is not on disk shows the cloud icon instead. A local, idle template gets
        // no overlay.
        if (isLoading)
        {
            FrameLayout.LayoutParams  overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            View view = new View(getActivity());
            view.setBackgroundColor(Color.parseColor("#77000000"));
            view.setLayoutParams(overlayParams);

            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ProgressBar pb = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
            iconParams.gravity = Gravity.CENTER;
            pb.setLayoutParams(iconParams);

            // Overlay first and icon last, so the spinner draws above the overlay.
            layout.addView(view);
            layout.addView(pb);
        }
        else if(!isAvailableLocally)
        {
            FrameLayout.LayoutParams  overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            View view = new View(getActivity());
            view.setBackgroundColor(Color.parseColor("#77000000"));
            view.setLayoutParams(overlayParams);

            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ImageView downloadIcon = new ImageView(getActivity());
            iconParams.gravity = Gravity.CENTER;
            downloadIcon.setLayoutParams(iconParams);
            downloadIcon.setImageResource(R.drawable.cloud_download);
            downloadIcon.setPadding(2,2,2,2);

            layout.addView(view);
            layout.addView(downloadIcon);
        }

        list.addView(layout);
        numImagesAdded++;
    }

    /**
     * Clears all columns and resets both counters before re-adding. This keeps tags equal to list
     * positions, which deletion and selection rely on.
     */
    void loadTemplates(Templates templates)
    {
        this.templates = templates;

        currentColumn = 0;
        numImagesAdded = 0;
        list0.removeAllViews();
        list1.removeAllViews();
        list2.removeAllViews();

        // An empty list, as before the first sync finishes, leaves all three columns empty.
        for(int i = 0; i < templates.templates.size(); i++)
        {
            Templates.Template t = templates.templates.get(i);
            // status is nonzero while TemplateService.downloadTemplate is running for this entry.
            addImageToList(t.thumb, t.status != 0, t.isAvailbleLocally);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_stickit_template_select, container, false);

        // For example, on a screen with density 2.0 this gives 16 pixels.
        imageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        list0 = (LinearLayout)rootView.findViewById(R.id.layout_stickit_library_list0);
        list1 = (LinearLayout)rootView.findViewById(R.id.layout_stickit_library_list1);
        list2 = (LinearLayout)rootView.findViewById(R.id.layout_stickit_library_list2);

        // The fragment must be created with arguments. A missing key reads as 0, the first
        // category.
        currentTemplateIndex = getArguments().getInt("templates_index");
        loadTemplates(TemplateService.templates[currentTemplateIndex]);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Registered here and removed in onDetach, so the fragment gets change messages only while
        // attached.
        TemplateService.registerTemplateChangedHandler(templateChangedHandler);
        try
        {
            // If the cast fails, the error is printed and callback stays null.
            callback = (OnTemplateSelectedListener)activity;
        }
        catch (Exception ex) { ex.printStackTrace();}
    }

    @Override
    public void onDetach()
    {
        TemplateService.unRegisterTemplateChangedHandler(templateChangedHandler);
        super.onDetach();
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment. So messages sent from TemplateService's background threads rebuild the views on
     * that thread.
     */
    Handler templateChangedHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The message content is ignored. Every notification reloads the whole category from
            // the array, which may hold a new object after a sync.
            loadTemplates(TemplateService.templates[currentTemplateIndex]);
            Log.d("test", "Reecived download finished notification!");
        }
    };

    public Templates getTemplates()
    {
        return templates;
    }
}
