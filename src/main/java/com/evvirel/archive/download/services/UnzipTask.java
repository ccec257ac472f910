/*
 * Extracts one zip archive of an issue, either the PDF archive or the media archive, into that
 * issue's folder under Dependence.BASE_DIR. The constructor derives the archive path, output path,
 * task type and task name from pub_id, hash and isMedia. doInBackground streams each entry to disk
 * and reports through publishProgress. onProgressUpdate turns the "0" plus "first update" pair
 * into a type-17 broadcast and every other value into a type-10 progress broadcast carrying the
 * hash. onPostExecute acts only while the failed flag is still false, and then starts the service
 * with a type-11 intent.
 */
package com.evvirel.archive.download.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded issue archive into the issue folder on a background thread, reporting
 * progress by broadcast, then, once every entry is out, hands off to the service and deletes the
 * archive.
 */
public class UnzipTask extends LocalAsyncTask {

    private Context context;

    private String archivePath;
    private String outputPath;

    private String hash;
    private String pub_id;

    private boolean isMedia;
    private boolean failed;
    private String TAG = "MyLog_Unzip";

    public UnzipTask(Context context, String hash, String pub_id, boolean isMedia) {
        this.hash = hash;
        this.context = context;
        this.pub_id = pub_id;
        // Example with pub_id "p" and hash "h": media gives archivePath BASE_DIR+"p/h/h_media.zip"
        // and outputPath BASE_DIR+"p/h/media/", while the PDF case gives BASE_DIR+"p/h/h.zip" and
        // BASE_DIR+"p/h/".
        this.archivePath = Dependence.BASE_DIR + pub_id + "/" + hash + "/" + hash + (isMedia ? "_media.zip" : ".zip");
        this.outputPath = Dependence.BASE_DIR + pub_id + "/" + hash + "/" + (isMedia ? "media/" : "");
        this.isMedia = isMedia;
        // type is "unzip_media" or "unzip_pdf" and goes back to the service as unzip_type; name
        // adds the ids, e.g. "unzip_pdf_p_h".
        this.type = "unzip_" + (isMedia ? "media" : "pdf");
        this.name = this.type + "_" + pub_id + "_" + hash;

        Log.d("MyLogUnzip", "archive: " + archivePath);
        Log.d("MyLogUnzip", "out: " + outputPath);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A missing archive publishes nothing and leaves failed false, so onPostExecute still runs
        // its hand-off.
        if (!ContentManager.checkFile(archivePath))
            return null;
        try {
            String entryName;
            int bytesIn;
            byte[] buffer;


            Log.d(TAG, "check file on " + archivePath + " dir");
            FileInputStream fstream = new FileInputStream(archivePath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fstream, 16384));
            ZipEntry ze;


            // The start signal goes out before any entry is read, so the receiver can switch the
            // issue to its decompress state before percentages arrive.
            publishProgress("0", "first update");

            long entryRead, fileSize, zipSizeBytes;
            int counter;

            // Media progress is the share of the archive file read so far.
            zipSizeBytes = fstream.getChannel().size();
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    entryName = ze.getName();
                    // Canonical paths are compared, so a directory entry whose name climbs out of
                    // outputPath, e.g. "../x/", is skipped instead of created.
                    if (!isInsideOutput(outputPath + "/" + entryName)) {
                        Log.w(TAG, "skip entry " + entryName);
                        continue;
                    }
                    ContentManager.checkDir(outputPath + "/" + entryName);
                    Log.d(TAG, "check dir " + ze.getName());
                } else {
                    buffer = new byte[16384];
                    entryName = ze.getName();
                    String fileName = entryName;


                    // Makes sure outputPath exists before the FileOutputStream below opens; the
                    // path it builds is only logged.
                    createPDFFolder(ze.getName());

                    Log.d(TAG, "check dir " + ze.getName());

                    counter = 0;
                    // PDF entries are stored under the issue hash with the reader's own extension
                    if (ze.getName().endsWith(".pdf"))
                        fileName = hash + ".fty";

                    // The check runs on the renamed fileName, which is the path actually written.
                    if (!isInsideOutput(outputPath + "/" + fileName)) {
                        Log.w(TAG, "skip entry " + entryName);
                        continue;
                    }

                    // Media entries can be nested: each segment without a dot becomes a directory,
                    // so "img/2/a.png" creates media/img/ and media/img/2/, and "a.png" is left as
                    // the file.
                    if (isMedia) {
                        // Adds a separator only when outputPath lacks a trailing one.
                        String folderPath = outputPath + (outputPath.charAt(outputPath.length() - 1) != '/' ? "/" : "");
                        for (String folder : fileName.split("/")) {
                            if (!folder.contains(".")) {
                                folderPath = folderPath + folder + "/";
                                File fullPathFolder = new File(folderPath);
                                if (!fullPathFolder.isDirectory())
                                    fullPathFolder.mkdirs();
                            }
                        }
                    }

                    FileOutputStream fos = new FileOutputStream(outputPath + "/" + fileName);
                    BufferedOutputStream buf_out = new BufferedOutputStream(fos, 16384);
                    Log.d(TAG, "create file and buffered output stream ");

                    // getSize() is -1 when the size is not in the local header; no percentage is
                    // sent then.
                    fileSize = ze.getSize();
                    entryRead = 0;
                    while ((bytesIn = zis.read(buffer, 0, 16384)) != -1) {
                        entryRead += bytesIn;
                        buf_out.write(buffer, 0, bytesIn);
                        // Progress goes out on every 101st read, i.e. after up to 101 × 16384
                        // bytes; e.g. 5,000,000 read of a 10,000,000-byte entry sends "50".
                        if (counter++ == 100) {
                            if (!isMedia && fileSize > 0)
                            publishProgress(Long.toString((entryRead * 100) / fileSize));
                            counter = 0;
                        }
                    }
                    // Media percentage comes from the compressed bytes consumed: channel position
                    // 3,000,000 of a 12,000,000-byte archive sends "25", once per finished entry.
                    if (isMedia)
                        publishProgress(Long.toString((fstream.getChannel().position() * 100) / zipSizeBytes));

                    // The file is flushed and closed before closeEntry so each output is complete
                    // before the next entry starts.
                    buf_out.flush();
                    buf_out.close();
                    zis.closeEntry();
                }
            }
            zis.close();
            zis.close();
            fstream.close();
            Log.d(TAG, "unzip archiive!");
        } catch (Exception e) {
            Log.e(TAG, "unzip", e);
            // A failed unzip sends no 100 and is not reported as finished; the archive stays.
            failed = true;
            return null;
        }
        // "100" is published only after the whole loop finishes without an exception, and arrives
        // as a type-10 broadcast.
        publishProgress("100");
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the exact two-value start signal matches; a single "0" from the media formula goes
        // out as ordinary type-10 progress.
        if (values[0].equals("0") && values.length == 2 && values[1].equals("first update")) {
            Intent broadcast = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
            broadcast.putExtra("type", 17);
            broadcast.putExtra("task_hash", hash);
            Log.d(TAG, " UNZIP START " + hash);
            context.sendBroadcast(broadcast);
        } else {
            Intent broadcast = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
            broadcast.putExtra("type", 10);
            broadcast.putExtra("process_progress", values[0]);
            broadcast.putExtra("task_hash", hash);
            Log.d(TAG, " UNZIP intent update  with " + hash + " hash // values = " + values[0]);
            context.sendBroadcast(broadcast);
        }
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        if (failed)
            return;

        if (isMedia) {
            Log.d(TAG, " UNZIP MEDIA COMPLETE");
            Log.d(TAG, "download media for " + hash + " complete");

        }


        Intent intent = new Intent(Dependence.INTENT_SERVICE);
        intent.putExtra("type", 11);
        intent.putExtra("task_hash", hash);
        intent.putExtra("task_pubid", pub_id);
        intent.putExtra("unzip_type", type);
        context.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(context, intent));
        ContentManager.deleteFile(archivePath);
    }


    /**
     * Both paths are canonicalized; requiring base plus a separator as the prefix keeps a sibling
     * such as ".../media2" from counting as inside ".../media". An IOException here reaches the
     * catch in doInBackground and marks the task failed.
     */
    private boolean isInsideOutput(String path) throws IOException {
        String base = new File(outputPath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    private void createPDFFolder(String s) {
        File file1 = new File(outputPath);
        if (!file1.isDirectory()) {
            file1.mkdirs();
        }

        String filePath = "";
        // Any name containing "pdf" maps to hash+".fty" here, while doInBackground renames only
        // names ending in ".pdf".
        if (s.indexOf("pdf") != -1) {
            filePath = outputPath + hash + ".fty";
        } else {
            filePath = outputPath + s;
        }
        File f = new File(filePath);
        Log.d(TAG, Boolean.toString(f.exists()));
    }
}
