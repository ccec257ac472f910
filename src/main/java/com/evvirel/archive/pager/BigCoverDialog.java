/*
 * Shows an issue's large cover in a borderless dialog that is as tall as the screen and 100 px
 * narrower than it. The constructor calls show() itself, so creating the object is enough to
 * display the dialog. If a file named by the hash exists in the publication's bigCover folder, it
 * is decoded on the calling thread. Otherwise a background task fetches the image from the
 * publication API, hands it to saveBigCover and puts it into the image view. The progress bar is
 * hidden in both cases.
 */
package com.evvirel.archive.pager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solteto.vinograd.R;
import com.evvirel.utils.Dependence;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class BigCoverDialog extends Dialog {

    private String hash;

    public BigCoverDialog(Context context, String hash) {
        super(context);
        // The title feature must be requested before setContentView, because a window refuses
        // feature requests once its content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.big_cover_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a 1080 x 1920 px screen gives a dialog layout of 980 x 1920 px.
        int width = size.x - 100;
        int height = size.y;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        RelativeLayout dialogLayout = (RelativeLayout) findViewById(R.id.bigCoverDialog);
        dialogLayout.setLayoutParams(layoutParams);
        this.hash = hash;
        // The dialog is shown before the cover is loaded, so the progress bar stays visible while
        // the download runs.
        show();

        File file = new File(Dependence.BASE_DIR + "/" +  Dependence.PUB_ID + "/bigCover/" + this.hash);
        if (!file.exists()) {
            // The field bm stays null when the connection or the decode fails. onPostExecute then
            // sets a null bitmap, which leaves the image view empty.
            new AsyncTask<Void, Void, Bitmap>() {
                Bitmap bm = null;
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    try {
                        // The hash replaces the @HASH marker to form the request for this issue's
                        // large cover.
                        String link = "https://api.publishlike.com/v2/solteto.api.php?code=@HASH&type=bigcover";
                        URL url = new URL(link.replace("@HASH", hash));
                        URLConnection connection = url.openConnection();
                        connection.setUseCaches(true);
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(inputStream);
                        // decodeStream returns null when the answer is not an image, and
                        // saveBigCover then writes nothing.
                        bm = BitmapFactory.decodeStream(bis);
                        bis.close();
                        inputStream.close();
                        saveBigCover(bm);

                    } catch (IOException e) {
                        Log.d("MyLog", e.toString());
                    }

                    return bm;
                }

                @Override
                protected void onPostExecute(Bitmap bm) {
                    // Unlike the cached branch, this branch sets no click listener and no scale
                    // type on the image view.
                    if (!isCancelled()) {
                        ImageView imageView = (ImageView) findViewById(R.id.bigCoverImageView);
                        imageView.setImageBitmap(bm);
                        findViewById(R.id.progressBarBigCover).setVisibility(View.INVISIBLE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            // A cached cover is decoded right away on the constructing thread, with no background
            // task.
            Bitmap bm = BitmapFactory.decodeFile(Dependence.BASE_DIR + "/" +  Dependence.PUB_ID + "/bigCover/" + this.hash);
            ImageView imageView = (ImageView) findViewById(R.id.bigCoverImageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hide() only makes the dialog invisible; it does not dismiss it.
                    hide();
                }
            });
            imageView.setImageBitmap(bm);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            findViewById(R.id.progressBarBigCover).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes the bitmap as PNG once; an existing file is left untouched. A null bitmap (an answer
     * that is no image) writes nothing; any exception is only printed.
     */
    private  void saveBigCover(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        String path = Dependence.BASE_DIR + Dependence.PUB_ID + "/" + "bigCover";
        File file = new File(path + "/" + this.hash);
        if (!file.exists()) {

            try {
                // createNewFile fails if the bigCover folder does not exist. The exception is then
                // printed and nothing is saved.
                file.createNewFile();
                OutputStream fOut = new FileOutputStream(file);
                // PNG is lossless, so the quality value 95 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, fOut);
                fOut.flush();
                fOut.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
