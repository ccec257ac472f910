/*
 * The constructor prepares the target directory through ContentManager.checkDir, and unzip runs
 * the work on com.evvirel.pdfreader.AsyncTask. doInBackground streams each entry from the archive
 * into location. A failed flag set there decides in onPostExecute whether the archive is removed.
 */
package com.evvirel.archive.download.services;

import android.util.Log;

import com.evvirel.pdfreader.AsyncTask;
import com.evvirel.utils.ContentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into a directory on a background task, then deletes the archive unless
 * the extraction failed.
 */
public class Decompress {
    private String zipFile;
    private String location;
    String TAG = "MyLogDecompress";

    public Decompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
        ContentManager.checkDir(this.location);
    }

    public void unzip() {
        new AsyncTask<Void, Void, Void>() {
            // Written on the worker thread and read only in onPostExecute, after doInBackground
            // has returned.
            boolean failed;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    FileInputStream fin = new FileInputStream(zipFile);
                    ZipInputStream zin = new ZipInputStream(fin);
                    ZipEntry ze = null;
                    while ((ze = zin.getNextEntry()) != null) {
                        Log.v("MyLog", "Unzipping " + ze.getName());

                        // Targets are built by plain concatenation, so location should end with a
                        // separator. With location "/a/b/", an entry "../x" resolves to "/a/x" and
                        // is skipped.
                        if (!isWithinLocation(location, location + ze.getName())) {
                            Log.w(TAG, "Skipping entry outside target directory: " + ze.getName());
                            zin.closeEntry();
                            continue;
                        }

                        if (ze.isDirectory()) {
                            ContentManager.checkDir(location + ze.getName());
                        } else {
                            FileOutputStream fout = new FileOutputStream(location + ze.getName());
                            // Copies the entry one byte at a time until read returns -1 at the end
                            // of that entry.
                            for (int c = zin.read(); c != -1; c = zin.read()) {
                                fout.write(c);
                            }

                            zin.closeEntry();
                            fout.close();
                        }

                    }
                    zin.close();
                } catch (Exception e) {
                    // Any failure stops extraction, and onPostExecute keeps the zip.
                    Log.e(TAG, "unzip", e);
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d(TAG, "unzip complete!");
                if (!failed)
                    ContentManager.deleteFile(zipFile);
                super.onPostExecute(aVoid);
            }
        }.execute();

    }

    /**
     * Compares canonical paths, which resolve ".." and links. The separator added to the prefix
     * keeps "/a/bc" from passing as inside "/a/b".
     */
    private static boolean isWithinLocation(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
}
