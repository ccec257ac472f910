package com.evvirel.utils;

import android.util.Log;

import com.evvirel.publishlikeapi.IssueInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers and the folders of an issue's unzipped media. The templates are set by
 * Dependence.setBaseDir; callers replace [pubId] and [id] and append the file name.
 */
public class ContentManager {

    private static final String TAG = "MyLog ContentManager";

    public static String HTML_DIR;
    public static String AUDIO_DIR;
    public static String GALLERY_DIR;

    /**
     * Whole file as UTF-8 text; "" when it can not be read.
     */
    public static String readFile(String path) {
        try {
            return readStream(new FileInputStream(path));
        } catch (IOException e) {
            Log.d(TAG, "readFile " + path + ": " + e.toString());
            return "";
        }
    }

    /**
     * The rest of the stream as UTF-8 text; the stream is closed.
     */
    public static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        is.close();
        return out.toString("UTF-8");
    }

    /**
     * Replaces the file's content. The folder must exist (see checkDir).
     */
    public static boolean writeFile(String content, String path) {
        try {
            OutputStream os = new FileOutputStream(path);
            os.write(content.getBytes("UTF-8"));
            os.close();
            return true;
        } catch (IOException e) {
            Log.d(TAG, "writeFile " + path + ": " + e.toString());
            return false;
        }
    }

    /**
     * True if a file or a folder exists at the path.
     */
    public static boolean checkFile(String path) {
        return new File(path).exists();
    }

    /**
     * Creates the folder and its parents if they are missing.
     */
    public static boolean checkDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Removes the issue's folder BASE_DIR/publication/hash/ with the pdf, the media and the page
     * cache. The cover and the catalogue entry stay.
     */
    public static void deleteIssue(IssueInfo issue) {
        deleteRecursive(new File(Dependence.BASE_DIR + issue.publication + "/" + issue.hash + "/"));
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
