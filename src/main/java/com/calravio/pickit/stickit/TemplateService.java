/*
 * Keeps the six template categories in static state shared with the UI and keeps them in step with
 * a remote server. On first creation it starts a background sync. The sync fetches every
 * category's index.json into the cache when the server's version number is higher than the stored
 * one, then re-reads all six lists from the cache. deleteTemplate and downloadTemplate change
 * single entries: a download marks the entry busy, then fetches layers.json, the thumbnail and
 * every layer's image and font on its own thread before marking the entry local. Each change sends
 * an empty message to every registered Handler, and the fragments reload their category from the
 * shared array in response.
 */
package com.calravio.pickit.stickit;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calravio.pickit.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArraySet;

public class TemplateService extends Service
{
    /**
     * Set by the first onCreate. While it is set, a later onCreate starts no sync.
     */
    public static TemplateService templateService = null;
    final static String webUrl = "http://www.templates.example/stickit/";

    /**
     * True from startSync until its thread finishes, including when the sync fails.
     */
    public static boolean syncInProgress = false;
    /**
     * Index order must match the paths read in startSync. Each category is empty until the first
     * sync replaces it, so a screen opened before then shows no templates.
     */
    static  Templates[] templates = {new Templates(), new Templates(), new Templates(),
            new Templates(), new Templates(), new Templates()}; //0 - Namecard, 1- Daily stickers, 2 - Baby, 3 - Pet, 4 - Event, 5 - Holiday
    /**
     * Lets clients bound in the same process reach this instance through getService.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * A copy-on-write set lets background threads iterate while the UI thread registers or removes
     * handlers. Adding the same handler twice keeps only one copy.
     */
    private static CopyOnWriteArraySet<Handler> templateChangedHandlers = new CopyOnWriteArraySet<>();

    @Override
    public @Nullable IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    public class LocalBinder extends Binder
    {
        TemplateService getService()
        {
            return TemplateService.this;// Return this instance so clients can call public methods
        }
    }

    @Override
    public void onCreate()
    {
        if(templateService == null)
        {
            templateService = this;
            Log.d("test", "STARTING TEMPLATE SERVICE");
            startSync();
        }
    }

    @Override
    public void onDestroy()
    {
        // Cleared so that a service created again in this process keeps itself and syncs again.
        templateService = null;
        super.onDestroy();
    }

    /**
     * For example, "pet" fetches pet/index.json from the server into
     * <cache>/stickit/pet/index.json, the path startSync reads.
     */
    void getTemplates(String templatesName) throws Exception
    {
        downloadFile(webUrl + templatesName + "/index.json", new File(getCacheDir() + "/stickit/" + templatesName + "/index.json"));
    }

    /**
     * Reads the whole response into memory, creates the parent directories and overwrites any
     * existing file. Failures propagate to the caller.
     */
    static void downloadFile(String url, File file) throws Exception
    {
        byte[] data = Utils.readFile(new URL(url).openStream());
        file.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(data);
        fos.close();
    }

    void checkNewTemplateAvailable()
    {
        try
        {
            SharedPreferences preferences = getSharedPreferences("templateVersion", MODE_PRIVATE);
            // The stored version is 0 before any successful sync, so any positive server version
            // triggers a download.
            int currentVersion = preferences.getInt("version", 0);
            StringBuilder sb = new StringBuilder();
            byte[] buffer = new byte[1024];
            InputStream is = new URL(webUrl + "version").openStream();
            int len;

            while((len = is.read(buffer)) != -1)
            {
                String s = new String(buffer, 0, len);
                sb.append(s);
            }
            is.close();
            // The server body must be a plain integer. Otherwise parsing throws, nothing is
            // downloaded and the stored version is unchanged.
            int newVersion = Integer.parseInt(sb.toString());

            Log.d("test", "CURRENT TEMPLATE VERSION: "+currentVersion+", NEW VERSION: "+newVersion);
            // For example, stored 3 and server 4 downloads all six indexes, while stored 4 just
            // reads the existing cache. The new number is saved only after all six downloads
            // succeed, so a failure retries on the next sync.
            if(currentVersion < newVersion)
            {
                Log.d("test", "NEW TEMPLATES DETECTED");
                getTemplates("baby");
                getTemplates("daily");
                getTemplates("event");
                getTemplates("holiday");
                getTemplates("pet");
                getTemplates("namecard");

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("version", newVersion);
                editor.commit();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void startSync()
    {
        syncInProgress = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    checkNewTemplateAvailable();

                    // Each slot gets a new object rather than being cleared. A fragment still
                    // holding the old object keeps its list until a change message makes it
                    // re-read the array.
                    for(int i = 0; i < templates.length; i++) templates[i] = new Templates();
                    // This slot order fixes the category numbering that fragments pass as
                    // "templates_index". A missing index file leaves its category empty.
                    templates[0].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/namecard/index.json");
                    templates[1].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/daily/index.json");
                    templates[2].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/baby/index.json");
                    templates[3].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/pet/index.json");
                    templates[4].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/event/index.json");
                    templates[5].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/holiday/index.json");
                    // Reached only when no category threw. syncInProgress below is cleared either
                    // way.
                    notifyTemplateChanged();
                }
                catch (Exception ex) { }
                catch (Error er) { }
                syncInProgress = false;
            }
        }).start();
    }

    /**
     * Removes <basePath>/<id> from disk and points the thumbnail back at the server. With status
     * reset as well, the grid shows the download icon for this entry.
     */
    public static void  deleteTemplate(int index, int position)
    {
        String id = templates[index].templates.get(position).id;
        File directory = new File(templates[index].basePath+File.separator+id);
        Utils.deleteDirectoryRecursive(directory);
        templates[index].templates.get(position).isAvailbleLocally = false;
        templates[index].templates.get(position).status = 0;
        templates[index].templates.get(position).thumb = TemplateService.webUrl+templates[index].name+"/"+id+"/thumb.png";
        notifyTemplateChanged();
    }

    public static void downloadTemplate(int index, int position)
    {
        // A status of 1 makes the fragment draw a spinner over this thumbnail on its next rebuild.
        templates[index].templates.get(position).status = 1;
        notifyTemplateChanged();
        for(Handler h : templateChangedHandlers)
        {
            h.sendEmptyMessage(0);
        }
        // The entry and paths are captured before the thread starts, so the download keeps working
        // on this object even if a sync swaps the array slot meanwhile.
        final Templates.Template template = templates[index].templates.get(position);
        final File directory = new File(templates[index].basePath + File.separator + template.id);
        final String url = webUrl + templates[index].name + "/" + template.id + "/";
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    downloadFile(url + "layers.json", new File(directory, "layers.json"));
                    downloadFile(url + template.thumbFileName, new File(directory, template.thumbFileName));
                    // loadLayers appends, so the list is emptied first to avoid duplicate layers.
                    template.layers.clear();
                    template.loadLayers();
                    for(Templates.Template.Layer layer : template.layers)
                    {
                        // Layer paths are absolute under the directory; stripping it plus one
                        // separator leaves the relative name for the URL. For example, directory
                        // ".../baby/t1" and src ".../baby/t1/img/a.png" give url + "img/a.png".
                        if(layer.src != null) downloadFile(url + layer.src.substring(directory.getPath().length() + 1), new File(layer.src));
                        if(layer.font != null) downloadFile(url + layer.font.substring(directory.getPath().length() + 1), new File(layer.font));
                    }
                    template.thumb = "file://" + directory + "/" + template.thumbFileName;
                    template.isAvailbleLocally = true;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Partly downloaded files are removed. isAvailbleLocally stays as it was.
                    Utils.deleteDirectoryRecursive(directory);
                }
                // Reset after success and failure alike, so the spinner is removed either way.
                template.status = 0;
                notifyTemplateChanged();
            }
        }).start();
    }


    static void notifyTemplateChanged()
    {
        for(Handler h : templateChangedHandlers)
        {
            h.sendEmptyMessage(0);
        }
    }

    public static void registerTemplateChangedHandler(Handler handler)
    {
        templateChangedHandlers.add(handler);
    }

    public static void unRegisterTemplateChangedHandler(Handler handler)
    {
        templateChangedHandlers.remove(handler);
    }
}
