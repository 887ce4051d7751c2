/*
 * Shows a chosen sticker template inside a collage layout. A static set of layouts, parsed from a
 * bundled JSON asset, gives each layout's size and its rectangular layers, and the fragment scales
 * the chosen layout to fit its main frame. All of this waits for the first global layout pass,
 * because it needs both the frame size and the thumbnail strip's height. That pass reads the
 * arguments, loads the layouts once, fills the thumbnail strip for the template category and
 * builds the layout. Tapping a thumbnail changes the selected template position and rebuilds the
 * layout, where each layer hosts a TemplateFragment for that template or, while its status is 0,
 * starts its download.
 */
package com.calravio.pickit.stickit;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiTemplateLayoutFragment extends Fragment
{
    /**
     * Container that createLayout clears and refills; its measured size, stored in the next two
     * fields, bounds the scaled layout.
     */
    FrameLayout mainFrame;
    int mainFrameWidth;
    int mainFrameHeight;

    Templates templates;

    HorizontalScrollView templatesListView;
    LinearLayout scrollContent;

    /**
     * Index into layouts.templates choosing the collage layout; templateIndex picks the category
     * in TemplateService.templates and selectedTemplatePosition the template within it, so all
     * three must be in range before createLayout runs.
     */
    int selectedLayoutIndex;
    int templateIndex;
    int selectedTemplatePosition;
    MultiTemplateLayouts.Template selectedTemplate;
    FrameLayout templateLayout;

    /**
     * Shared by every instance and parsed only on a layout pass that finds it null; later
     * fragments reuse it.
     */
    public static MultiTemplateLayouts layouts = null;
    TemplateFragment editFragment;

    public MultiTemplateLayoutFragment()
    {

    }

    int imageMargin = 0;
    /**
     * Packs the three indices into the arguments bundle, which onGlobalLayout reads back under the
     * same keys, so they survive the system recreating the fragment.
     */
    public static MultiTemplateLayoutFragment newInstance(int layoutIndex,int templateIndex,int selectedPos)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("selectedLayoutIndex",layoutIndex);
        bundle.putInt("templateIndex",templateIndex);
        bundle.putInt("selectedTemplatePosition",selectedPos);

        MultiTemplateLayoutFragment fragment = new MultiTemplateLayoutFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView ;

        if(getActivity() != null) {

            rootView = inflater.inflate(R.layout.fragment_stickit_template_multiple, container, false);
            mainFrame = (FrameLayout) rootView.findViewById(R.id.layout_stickit_template_edit_main);
            templatesListView = (HorizontalScrollView) rootView.findViewById(R.id.templates_list);
            scrollContent = (LinearLayout) rootView.findViewById(R.id.scrollview_content);
            // Converts 20 dp to pixels for the current screen density; used as the margin on all
            // sides of each thumbnail frame.
            imageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

            final View view = rootView;
            // Deferred to the first layout pass because before it mainFrame and scrollContent
            // report a width and height of 0, which would give a zero scale and wrong thumbnail
            // heights.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    mainFrameWidth = mainFrame.getWidth();
                    mainFrameHeight = mainFrame.getHeight();

                    // Without arguments only the layout index is reset; templateIndex and
                    // selectedTemplatePosition keep their field defaults of 0.
                    if(getArguments() != null) {
                        selectedLayoutIndex = getArguments().getInt("selectedLayoutIndex");
                        templateIndex = getArguments().getInt("templateIndex");
                        selectedTemplatePosition = getArguments().getInt("selectedTemplatePosition");
                    }else
                    {
                        selectedLayoutIndex = 0;
                    }

                    mainFrame.setBackgroundColor(Color.GRAY);

                    if(layouts == null) {
                        String layoutJson = Utils.getStringFromAssetFile(getActivity(), "stickit_template_layouts.json");
                        if (layoutJson != null) {
                            layouts = new MultiTemplateLayouts();
                            layouts.loadFromJson(layoutJson);
                        }
                    }

                     // Thumbnails are added first, then createLayout runs, which needs layouts and
                     // the frame size set above.
                     loadTemplates(TemplateService.templates[templateIndex]);
                     setupTemplatesScrollview();
                     createLayout();

                    Log.d("test","View width & height: "+mainFrameWidth+", "+mainFrameHeight);
                    // Removing the listener makes this body run once; otherwise every later layout
                    // pass would add another set of thumbnails and rebuild the layout. The method
                    // name changed at API 16, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                }
            });



        } else {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }

        return rootView;
    }

    /**
     * Parsed form of the layout asset: a JSON array whose objects carry w, h and a layers array of
     * x, y, w, h rectangles in the layout's own units.
     */
    static class MultiTemplateLayouts
    {
        ArrayList<Template> templates = new ArrayList<>();

        public void loadFromJson(String json)
        {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    Template t = new Template();
                    JSONObject obj = array.getJSONObject(i);

                    t.width = obj.getInt("w");
                    t.height = obj.getInt("h");

                    JSONArray layersArray = obj.getJSONArray("layers");
                    for (int j = 0; j < layersArray.length(); j++) {
                        Template.Layer l = t.new Layer();
                        JSONObject layerObj = layersArray.getJSONObject(j);
                        l.x = layerObj.getInt("x");
                        l.y = layerObj.getInt("y");
                        l.w = layerObj.getInt("w");
                        l.h = layerObj.getInt("h");

                        t.layers.add(l);
                    }

                    templates.add(t);
                }
            }catch (Exception ex)
            {
                // Any parse error keeps the layouts already added and appends one default 1024 by
                // 640 layout with a single layer covering it, so a failed parse still leaves at
                // least one layout.
                ex.printStackTrace();

                Template t = new Template();
                Template.Layer l = t.new Layer();

                t.layers.add(l);

                templates.add(t);
            }
        }

        /**
         * Defaults match the fallback in loadFromJson: 1024 by 640, with no layers until some are
         * added.
         */
        class Template
        {

            public  int width = 1024;
            public int height = 640;
            ArrayList<Layer> layers = new ArrayList<>();

            class Layer
            {
                public int x = 0;
                public int y = 0;
                public int w = 1024;
                public int h = 640;
            }

        }
    }

    void setupTemplatesScrollview()
    {

    }



    void addImageToList(String filename,boolean isLoading,boolean isAvailableLocally,int tag)
    {

        // Each thumbnail is a quarter of the screen width wide and 20 px shorter than the strip,
        // which is why this has to run after the strip has been measured.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 4,scrollContent.getHeight() -20);

        frameParams.setMargins(imageMargin,imageMargin,imageMargin,imageMargin);

        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(frameParams);
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageParams.setMargins(10, 0, 10, 0);
        imageParams.gravity = Gravity.CENTER;

        SmartImageView image = new SmartImageView(getActivity());
        image.setImageUrl(filename);
        image.setEnableDynamicResize(true);
        image.setLayoutParams(imageParams);
        image.setBackgroundColor(Color.GRAY);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The tag holds the template's index in its category; the click handler reads it back as
        // the new selectedTemplatePosition.
        image.setTag(tag);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTemplatePosition = (Integer)v.getTag();
                createLayout();
            }
        });

        frameLayout.addView(image);
        scrollContent.addView(frameLayout);
    }

    void loadTemplates(Templates templates)
    {
        this.templates = templates;

        for(int i=0;i<templates.templates.size();i++)
        {
            Templates.Template t = templates.templates.get(i);
            // Index i becomes the tag, so thumbnail order and template order within the category
            // stay aligned.
            addImageToList(t.thumb, t.status != 0, t.isAvailbleLocally,i);
        }

    }

    void createLayout()
    {
        // Clearing first lets createLayout run again after a thumbnail tap without stacking one
        // layout on another.
        mainFrame.removeAllViews();

        selectedTemplate = layouts.templates.get(selectedLayoutIndex);

        // The smaller of the two ratios keeps the whole layout inside the frame. Example: a 1080
        // by 900 frame and a 1024 by 640 layout give min(1.0547, 1.4063) = 1.0547, so the layout
        // becomes 1080 by 675.
        float scale = Math.min(mainFrameWidth / (float) selectedTemplate.width, mainFrameHeight / (float) selectedTemplate.height);

        Log.d("test","Scale: "+scale+", final size: "+selectedTemplate.width*scale+", "+selectedTemplate.height*scale);

        int w = (int) (selectedTemplate.width*scale);
        int h = (int)(selectedTemplate.height*scale);
        int left = (mainFrameWidth-w)/2;
        int top = (mainFrameWidth-h)/2;



        templateLayout = new FrameLayout(getActivity());
        // Gravity.CENTER centres the scaled layout in mainFrame, so the gray frame background
        // shows on the sides the layout does not fill.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);

        templateLayout.setLayoutParams(layoutParams);
        templateLayout.setBackgroundColor(Color.WHITE);


        for(int i=0;i<selectedTemplate.layers.size();i++)
        {
            MultiTemplateLayouts.Template.Layer l = selectedTemplate.layers.get(i);

            // Layers use the same scale as the layout, truncated to int; with scale 1.0547, a
            // layer at x 512 with width 512 lands at 540 with width 540.
            int lx = (int) (l.x*scale);
            int ly = (int)(l.y*scale);
            int lw = (int)(l.w*scale);
            int lh = (int)(l.h*scale);

            Log.d("test","New layer: "+lx+", "+ly+", "+lw+", "+lh);

            FrameLayout layerLayout = new FrameLayout(getActivity());
            // Each layer needs its own view ID because the fragment transaction below targets its
            // container by ID; IDs follow the layer index.
            layerLayout.setId(i + 1234);

            FrameLayout.LayoutParams layerParams = new FrameLayout.LayoutParams(lw,lh);
            layerParams.setMargins(lx,ly,0,0);
            layerLayout.setLayoutParams(layerParams);

            layerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(),"clicked",Toast.LENGTH_LONG).show();

                    // A tap on any layer opens TemplateEditFragment as a dialog for the currently
                    // selected template, whichever layer was tapped.
                    TemplateEditFragment editFragment = new TemplateEditFragment();
                    editFragment.setTemplate(TemplateService.templates[templateIndex].templates.get(selectedTemplatePosition));
                    editFragment.show(getFragmentManager(),"dialog");
                }
            });

           // When the template is available locally, a TemplateFragment replaces each layer's old one.
           // Otherwise a download starts, but only while the template's status is 0.
           if(TemplateService.templates[templateIndex].templates.get(selectedTemplatePosition).isAvailbleLocally)
           {
                // A new TemplateFragment is made for each layer, all for the same template; the
                // editFragment field keeps only the last one.
                editFragment = new TemplateFragment();
                editFragment.setTemplate(TemplateService.templates[templateIndex].templates.get(selectedTemplatePosition));

               FragmentTransaction ft = getFragmentManager().beginTransaction();
               editFragment.setTemplate(TemplateService.templates[templateIndex].templates.get(selectedTemplatePosition));
               // The transaction runs after layerLayout is added to the hierarchy further down, so
               // the container with this ID exists by the time the fragment attaches.
               ft.replace(layerLayout.getId(),editFragment,"");
               ft.commit();

            }else if(TemplateService.templates[templateIndex].templates.get(selectedTemplatePosition).status == 0)
            {
                TemplateService.downloadTemplate(templateIndex,selectedTemplatePosition);
            }

            templateLayout.addView(layerLayout);

        }

        mainFrame.addView(templateLayout);

    }

}
