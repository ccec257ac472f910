/*
 * Process-wide cache of decoded bitmaps keyed by file path. getBitmap decodes a file once and
 * serves later calls from the map, and clear recycles and drops every entry. Entries leave the
 * cache only through clear.
 */
package com.evvirel.archivetablet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evvirel.utils.ContentManager;

import java.util.HashMap;
import java.util.Iterator;

public class BitmapManager {
    private static HashMap<String, Bitmap> hardCache = new HashMap<>();
    private static BitmapManager instance;

    public synchronized static BitmapManager getInstance(){
        if (instance == null){
            instance = new BitmapManager();
        }
        return instance;
    }

    public synchronized static Bitmap getBitmap(String path){
        // If the file is absent, nothing is cached and null is returned. If decoding yields null,
        // that null is stored but still reads as a miss, so the next call decodes again.
        if (getFromCache(path) == null){
            if (ContentManager.checkFile(path)){
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                putToCache(path, bitmap);
            }
        }
        return getFromCache(path);
    }

    private static Bitmap getFromCache(String key){
        if (hardCache.containsKey(key)){
            return hardCache.get(key);
        }
        Log.d("MyLog_BitmapManger", "not found in cache " + key);
        return null;
    }

    private synchronized static void putToCache(String key, Bitmap image){
        hardCache.put(key, image);
        Log.d("MyLog_BitmapManger", "putToCache, cache size=" + hardCache.size());
    }

    /**
     * Bitmaps already handed out are recycled too, so views must not draw them after this call.
     */
    public synchronized static void clear(){
        Iterator it = hardCache.keySet().iterator();
        while (it.hasNext()){
            String key = (String) it.next();
            if (hardCache.get(key) != null) {
                try {
                    hardCache.get(key).recycle();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        hardCache.clear();
    }
}
