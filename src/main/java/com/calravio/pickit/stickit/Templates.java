package com.calravio.pickit.stickit;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import com.calravio.pickit.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Templates
{
    /**
     * Codes stored in Layer.type.
     */
    static int LAYER_TYPE_STATIC_IMAGE = 0;
    static int LAYER_TYPE_USER_IMAGE = 1;
    static int LAYER_TYPE_TEXT = 2;
    /**
     * Same order as the index's "templates" array. Positions in this list are the indexes used by
     * the fragment tags and TemplateService.
     */
    public List<Template> templates = new ArrayList<>();
    /**
     * Directory holding the index file; template directories sit beneath it.
     */
    String basePath;
    /**
     * The index's "name", or "unknownname" if absent. It is used to build server URLs.
     */
    String name;

    public void readFromJSON(Context context, String templatefile)
    {
        File file = new File(templatefile);
        basePath = file.getParent();
        // Cleared first. If parsing fails partway, the entries read before the error remain.
        templates.clear();
        try
        {
            InputStream is = new FileInputStream(templatefile);
            byte[] fileData = Utils.readFile(is);
            String data = new String(fileData);

            JSONObject base = new JSONObject(data);
            try
            {
                name = base.getString("name");
            }
            catch (Exception e)
            {
                name = "unknownname";
            }

            // A missing "templates" array throws, leaving the list empty.
            JSONArray jsonArray = base.getJSONArray("templates");
            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject object = jsonArray.getJSONObject(i);
                Template template = new Template();
                template.fromJsonObject(object, basePath, name);
                templates.add(template);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    public class Template
    {
        String baseName;
        /**
         * Any nonzero value is drawn as a download in progress.
         */
        int status = 0; // 0 - download, 1 - downloading
        String thumb;
        String thumbFileName;
        String title;
        public boolean isAvailbleLocally = false;
        String id;
        int w;
        int h;

        class Layer
        {
            /**
             * A missing or unrecognised "type" keeps the static image type.
             */
            int type = Templates.LAYER_TYPE_STATIC_IMAGE;
            int x;
            int y;
            int w;
            int h;

            String src;
            String defaultText = "";
            String font;
            int color;
            int lines = 1;
            int gravity;
            int textSize=100;

            void fromJsonObject(JSONObject object, String basePath)
            {
                try
                {
                    String typeString = object.getString("type");
                    if(typeString.contentEquals("static_image"))
                        type = Templates.LAYER_TYPE_STATIC_IMAGE;
                    else if(typeString.contentEquals("user_image"))
                        type = Templates.LAYER_TYPE_USER_IMAGE;
                    else if(typeString.contentEquals("text"))
                        type = Templates.LAYER_TYPE_TEXT;
                }
                catch (Exception ex){ }

                // The four values are read together, so one missing key resets all of them to 0.
                try {
                    x = object.getInt("x");
                    y = object.getInt("y");
                    w = object.getInt("w");
                    h = object.getInt("h");
                }
                catch (Exception ex){x = 0; y = 0; w= 0; h = 0;}

                // Stored as an absolute path in the template's directory. It is null when absent,
                // and TemplateService then skips the download.
                try {src = basePath+"/"+object.getString("src");}
                catch (Exception ex){src = null;}

                try {defaultText = object.getString("default");}
                catch (Exception ex){defaultText = "";}

                try{font = basePath+"/"+object.getString("font");}
                catch (Exception ex){font = null;}

                try {
                    String colorStr = object.getString("color");
                    // A missing or unparseable colour falls back to black.
                    color = Color.parseColor(colorStr);
                }
                catch (Exception ex){color = Color.BLACK;}

                try
                {
                    // "center" alone gives CENTER; any other value is built from the words it
                    // contains, such as "left" or "vcenter".
                    String align = object.getString("align");
                    // An "align" value containing none of these words leaves gravity at 0. A
                    // missing key gives CENTER.
                    gravity = 0;
                    if(align.contentEquals("center"))
                        gravity = Gravity.CENTER;
                    if(align.contains("left"))
                        gravity |= Gravity.LEFT;
                    if(align.contains("right"))
                        gravity |= Gravity.RIGHT;
                    if(align.contains("top"))
                        gravity |= Gravity.TOP;
                    if(align.contains("bottom"))
                        gravity |= Gravity.BOTTOM;
                    if(align.contains("vcenter"))
                        gravity |= Gravity.CENTER_VERTICAL;
                    if(align.contains("hcenter"))
                        gravity |= Gravity.CENTER_HORIZONTAL;
                }
                catch (Exception ex)
                {
                    gravity = Gravity.CENTER;
                }

                try {lines = object.getInt("lines");}
                catch (Exception ex){lines = 1;}

                try {textSize = object.getInt("textsize");}
                catch (Exception ex){textSize = 100;}
            }
        }

        /**
         * Filled by loadLayers, which appends to it.
         */
        List<Layer> layers = new ArrayList<Layer>();

        /**
         * Reads basePath/id/layers.json. For a template not yet downloaded the file is absent, so
         * the error is printed and the layers stay empty.
         */
        void loadLayers()
        {
            try
            {
                InputStream is = new FileInputStream(basePath+ File.separator+id+File.separator+"layers.json");
                byte[] fileData = Utils.readFile(is);
                String data = new String(fileData);

                JSONObject object = new JSONObject(data);
                JSONArray jsonArray = object.getJSONArray("layers");
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject layerJSON = jsonArray.getJSONObject(i);
                    Layer l = new Layer();
                    l.fromJsonObject(layerJSON, basePath+ File.separator+id);
                    layers.add(l);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        void fromJsonObject(JSONObject object, String basePath, String baseName)
        {
            this.baseName = baseName;
            try { id = object.getString("id"); }
            catch (Exception ex) { id = ""; }
            String s = basePath+"/"+id;
            File templateDir= new File(s);
            // The directory's existence alone marks the template as local, whatever it contains.
            if(templateDir.exists())
            {
                isAvailbleLocally = true;
            }

            try { title = object.getString("title"); }
            catch (Exception ex) { title = ""; }

            thumbFileName = "thumb.png";
            try
            {
                // Keeps "thumb.png" when the entry has no "thumb".
                thumbFileName = object.getString("thumb");
            }
            catch (Exception ex) { }

            if(isAvailbleLocally)
            {
                thumb = "file://"+s+"/"+thumbFileName;
            }
            else
            {
                thumb = TemplateService.webUrl+"/"+baseName+"/"+id+"/"+thumbFileName;
            }

            // If either key is missing, both fall back to 640 by 1024.
            try { w = object.getInt("w"); h = object.getInt("h"); }
            catch (Exception ex) { w = 640; h = 1024; }

            // Runs for every entry, so local templates have their layers as soon as the index is
            // read.
            loadLayers();
        }
    }
}
