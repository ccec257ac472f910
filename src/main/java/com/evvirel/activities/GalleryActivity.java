/*
 * Shows every decodable image in a folder as a swipeable, zoomable page and opens on a chosen
 * file. onCreate lists the folder given by the "url" extra, decodes each file down to about screen
 * size, wraps each bitmap in a GalleryImage view and hands the list to a GalleryPagerAdapter. A
 * spinner is shown before decoding and replaced by the pager afterwards. Each GalleryImage draws
 * its bitmap fitted and centred, handles pinch, double-tap and drag, and switches pager swiping
 * off while it is zoomed. onDestroy recycles every bitmap that was kept.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.evvirel.pdfreader.AsyncTask;
import com.evvirel.pdfreader.media.GalleryPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity {

    /**
     * Inset in pixels kept on each side of the drawing area, so the usable width and height are
     * each reduced by 2 * margin everywhere sizes are computed.
     */
    public static final int margin = 10;

    private ViewPagerExt viewPager;

    private ProgressBar loadingProgress;

    /**
     * Keyed by the file's position in the directory listing, not by page number; it is read only
     * in onDestroy, to recycle the bitmaps.
     */
    private SparseArray<GalleryImage> imagesOfGallery = new SparseArray<>();

    /**
     * Page views in the order the adapter shows them; only successfully decoded images are added.
     */
    private List<View> pages = new ArrayList<>();

    private Paint paint = new Paint();

    /**
     * Page to open first; it counts decoded images only, so it matches a position in pages rather
     * than in the file array.
     */
    private int fileIndex = 0;

    /**
     * ViewPager that can stop handling touches, so a zoomed page receives drags for panning
     * instead of the pager turning the page.
     */
    public class ViewPagerExt extends ViewPager {
        private boolean isPagingEnabled = true;
        public ViewPagerExt(Context context) {
            super(context);
        }

        public ViewPagerExt(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // When paging is off, returning false means the pager neither consumes nor intercepts
            // the gesture, leaving it to the child page.
            return isPagingEnabled && super.onTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return isPagingEnabled && super.onInterceptTouchEvent(event);
        }

        public void setPagingEnabled(boolean pagingEnabled) {
            isPagingEnabled = pagingEnabled;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        setContentView(layout);

        Bundle extras = getIntent().getExtras();
        final String url = extras.getString("url");
        final String fileName = extras.containsKey("fileName") ? extras.getString("fileName") : null;

        // Created before loading starts because each GalleryImage's touch handler calls
        // setPagingEnabled on it.
        viewPager = new ViewPagerExt(this);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingProgress = new ProgressBar(GalleryActivity.this);
                loadingProgress.setIndeterminate(true);
                layout.addView(loadingProgress);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                int imageCount = 0;

                File f = new File(url);
                File[] files = f.listFiles();

                if (files != null) {
                    imageCount = files.length;
                    Log.d("Image count", " = " + imageCount);
                }
                else {
                    // A null listing means the path is not a readable directory; onPostExecute
                    // then shows the pager with no adapter, so the screen stays blank.
                    return false;
                }

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                // The target size is the screen minus the inset on both sides; e.g. a 1080x1920
                // screen gives 1060x1900.
                width -= 2 * margin;
                height -= 2 * margin;
                Point size = new Point(width, height);
                int gi = 0;
                for (int i = 0; i < imageCount; i++) {
                    // Files whose name contains "preview" are never shown as pages.
                    if (!files[i].getName().contains("preview")) {
                        Bitmap image = decodeSampledBitmapFromResource(files[i].getPath(), size);
                        if (image != null) {
                            GalleryImage gImage = new GalleryImage(GalleryActivity.this, image);

                            pages.add(gImage);
                            imagesOfGallery.put(i, gImage);
                            // Exact name match; gi, not i, is stored because skipped or
                            // undecodable files create no page.
                            if (fileName != null && files[i].getName().compareTo(fileName) == 0) {
                                fileIndex = gi;
                            }
                            gi++;
                        } else {
                            Log.d("MyLog_ImageGallery", "image #" + i + ": " + files[i].getPath() + " not decoded");
                        }
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean resultAsyncTask) {
                if (resultAsyncTask) {
                    GalleryPagerAdapter adapter = new GalleryPagerAdapter(pages);

                    viewPager.setPageMargin(20);
                    viewPager.setAdapter(adapter);
                    viewPager.setCurrentItem(fileIndex);
                }

                // Runs whether or not loading succeeded, so the spinner is always removed.
                loadingProgress.setVisibility(View.GONE);

                layout.removeAllViews();
                layout.addView(viewPager);
                setContentView(layout);
                super.onPostExecute(resultAsyncTask);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // SparseArray keys are the sparse file positions, so iteration goes through keyAt rather
        // than plain indexes.
        for (int i = 0; i < imagesOfGallery.size(); i++) {
            GalleryImage image = imagesOfGallery.get(imagesOfGallery.keyAt(i));
            if (image.image != null) {
                image.image.recycle();
            }
        }
        super.onDestroy();
    }

    /**
     * One gallery page. scaleFactor multiplies the fit-to-view scale, and panning is done with the
     * View's own scroll offset, which onDraw's fixed coordinates are shifted by.
     */
    private class GalleryImage extends View implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
        private static final float MIN_SCALE = 1.0f;          // Default entire-image view (fit-to-view)
        private static final float MAX_SCALE = 10.0f;         // Max zoom
        private static final float MIN_DOUBLE_CLICK_SCALE = 2.0f;

        public Bitmap image;
        public boolean initialized;
        /* Current zoom level:
         * 1.0 (MIN_SCALE) = image fits to view
         * >1.0 (up to MAX_SCALE) = zoomed in
         */
        public float scaleFactor;
        public GestureDetector gestureDetector;
        public ScaleGestureDetector scaleGestureDetector;
        // flag indicates if image is being scaled
        public boolean actionScale;

        public GalleryImage(Context context, Bitmap bitmap) {
            super(context);
            image = bitmap;
            initialized = false;
        }

        /**
         * Runs lazily from the first onDraw. The touch listener is attached only here, so onTouch
         * never runs before both detectors exist.
         */
        public void initialize() {
            initialized = true;
            scaleFactor = MIN_SCALE;
            gestureDetector = new GestureDetector(getContext(), gestureListener);
            scaleGestureDetector = new ScaleGestureDetector(getContext(), this);

            setOnTouchListener(this);
        }

        @Override
        protected void onDraw(Canvas canvas){
            if (!initialized) {
                initialize();
            }
            super.onDraw(canvas);

            Point size = new Point(getWidth() - (2 * margin), getHeight() - (2 * margin));
            // The fit scale keeps the aspect ratio by taking the tighter axis; e.g. a 1060x795
            // bitmap in a 1060x1900 area gives min(1.0, 2.39) = 1.0.
            float scale_fit = Math.min(1.0f * size.x / image.getWidth(), 1.0f * size.y / image.getHeight());
            Point imgRealSize = new Point((int)(image.getWidth() * scale_fit * scaleFactor),
                    (int)(image.getHeight() * scale_fit * scaleFactor));
            // Negative when the zoomed image is larger than the area; e.g. at scaleFactor 2 the
            // image above becomes 2120x1590 and starts at (-530, 155), so it stays centred.
            Point imgStartPosition = new Point((size.x - imgRealSize.x) / 2, (size.y - imgRealSize.y) / 2);

            Rect rs = new Rect(0, 0, image.getWidth(), image.getHeight());
            Rect rd = new Rect(imgStartPosition.x + margin, imgStartPosition.y + margin,
                    imgRealSize.x + imgStartPosition.x + margin, imgRealSize.y + imgStartPosition.y + margin);
            canvas.drawBitmap(image, rs, rd, paint);
        }

        public GestureDetector.SimpleOnGestureListener gestureListener =
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true on down is needed for the detector to go on to report
                        // scrolls and double taps.
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        // Any zoom of about 1.1 or more is treated as zoomed in, so a double tap
                        // resets both zoom and pan.
                        if (scaleFactor >= 1.1f) {
                            // reset zoom
                            setScrollX(0);
                            setScrollY(0);
                            scaleFactor = MIN_SCALE;
                        } else {
                            // zoom in
                            Point size = new Point(getWidth() - (2 * margin), getHeight() - (2 * margin));
                            float scale_fit = Math.min(1.0f * size.x / image.getWidth(), 1.0f * size.y / image.getHeight());

                            // 1 / scale_fit shows the bitmap at one bitmap pixel per screen pixel,
                            // but never less than 2x; e.g. scale_fit 0.25 gives 4, while scale_fit
                            // 0.8 gives 2.
                            scaleFactor = Math.max(1.0f / scale_fit, MIN_DOUBLE_CLICK_SCALE);
                        }
                        // Clamps to 1 through 10; e.g. scale_fit 0.05 would ask for 20 and gets
                        // 10.
                        scaleFactor = Math.max(MIN_SCALE, Math.min(scaleFactor, MAX_SCALE));
                        invalidate();
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent motionEventFrom, MotionEvent motionEventTo,
                                            float deltaX, float deltaY) {
                        // Returning false while not zoomed leaves the drag unused here; the pager
                        // is handling swipes in that state anyway.
                        if (scaleFactor >= 1.01f) {
                            scrollBy((int)deltaX, (int)deltaY);

                            Point size = new Point(getWidth() - (2 * margin), getHeight() - (2 * margin));
                            float scale_fit = Math.min(1.0f * size.x / image.getWidth(), 1.0f * size.y / image.getHeight());
                            Point imgRealSize = new Point((int)(image.getWidth() * scale_fit * scaleFactor),
                                    (int)(image.getHeight() * scale_fit * scaleFactor));
                            // An image smaller than the area on an axis counts as the area's size,
                            // so maxScroll becomes 0 and that axis cannot pan.
                            imgRealSize.x = Math.max(imgRealSize.x, size.x);
                            imgRealSize.y = Math.max(imgRealSize.y, size.y);
                            // Half of the overflow, as a negative number; e.g. area width 1000 and
                            // image width 3000 give -1000, so the scroll is clamped to
                            // -1000..1000, which reaches exactly the image edges.
                            Point maxScroll = new Point((size.x - imgRealSize.x) / 2, (size.y - imgRealSize.y) / 2);
                            int sX = getScrollX();
                            int sY = getScrollY();
                            sX = Math.min(Math.max(sX, maxScroll.x), -maxScroll.x);
                            sY = Math.min(Math.max(sY, maxScroll.y), -maxScroll.y);
                            setScrollX(sX);
                            setScrollY(sY);
                            return true;
                        } else {
                            return false;
                        }
                    }
                };

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            actionScale = false;
            // process the touch event
            scaleGestureDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            // At fit zoom, any leftover pan is cleared so the unzoomed image is always centred.
            if (scaleFactor < 1.001f) {
                setScrollX(0);
                setScrollY(0);
            }

            // Swiping between pages is allowed only at fit zoom; while zoomed, drags pan the
            // image.
            viewPager.setPagingEnabled(scaleFactor < 1.001f);

            return true;
        }

        // when a scale gesture is detected, use it to resize the image
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // The detector's factor is relative to the previous event, so multiplying accumulates
            // the pinch.
            scaleFactor *= scaleGestureDetector.getScaleFactor();

            // don't let the object get too small or too large
            scaleFactor = Math.max(MIN_SCALE, Math.min(scaleFactor, MAX_SCALE));

            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        }
    }

    /**
     * Returns a decode subsampling factor from the bounds in options, which must already hold
     * outWidth and outHeight. When the image is larger on either axis, the shorter image side is
     * divided by the matching requested side and rounded; e.g. 4000x3000 against 1060x1900 gives
     * round(3000 / 1900) = 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes: a bounds-only pass that reads the dimensions without pixels, then a
     * subsampled decode. When subsampling was 2 or more, the result is then scaled to fit reqSize
     * exactly while keeping its aspect ratio.
     */
    public static Bitmap decodeSampledBitmapFromResource(String fileName, Point reqSize) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(fileName, options);
        options.inSampleSize = calculateInSampleSize(options, reqSize.x, reqSize.y);

        Log.d("MyLog_ImageGallery", "image: " + fileName + " inSampleSize = " + options.inSampleSize);

        options.inJustDecodeBounds = false;

        Bitmap image = BitmapFactory.decodeFile(fileName, options);

        if (options.inSampleSize >= 2 && image != null) {
            Point newSize = calculateScaledSize(image, reqSize);
            image = Bitmap.createScaledBitmap(image, newSize.x, newSize.y, false);
        }

        return image;
    }

    /**
     * Uses the smaller of the two axis ratios so the whole image fits; e.g. 2000x1500 into
     * 1060x1900 gives scale 0.53 and 1060x795.
     */
    public static Point calculateScaledSize(Bitmap image, Point reqSize) {

        final float scaleX = reqSize.x * 1.0f / image.getWidth();
        final float scaleY = reqSize.y * 1.0f / image.getHeight();
        final float scale = Math.min(scaleX, scaleY);

        if (scale < 0.2f) {
            Log.d("123", "123");
        }

        Log.d("ImageGallery", "scale = " + scale);

        Point newSize = new Point((int)(image.getWidth() * scale), (int)(image.getHeight() * scale));

        return newSize;
    }

}
