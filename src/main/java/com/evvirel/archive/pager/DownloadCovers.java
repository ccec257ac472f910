/*
 * Downloads cover images for the archive pager on one fixed pool of 16 threads and puts each
 * finished cover into its page. downloadAll and downloadSingleCover skip hashes whose file already
 * exists in the cover folder. downloadCoversByYear starts a task for every issue of the year. When
 * a task ends, a phone or tablet listener, chosen by DeviceUtils.isTablet, finds the fragment for
 * the hash through the pager's adapter. setImage then decodes the file into that fragment's image
 * view.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solteto.vinograd.R;
import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.archivetablet.IssueTabletFragment;
import com.evvirel.archivetablet.PageFragment;
import com.evvirel.archivetablet.TabletPagerAdapter;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadCovers {

    ViewPager viewPager;
    /**
     * Up to 16 covers download at once; further tasks wait in the pool's queue.
     */
    static final int THREAD_COUNT = 16;
    private ExecutorService executorService;

    public DownloadCovers(Context context, ViewPager viewPager) {
        this.viewPager = viewPager;
        // The folder is created before any task starts, because DownloadCoverTask writes into it
        // without creating it.
        createCoverFolder();
        executorService = Executors.newFixedThreadPool(THREAD_COUNT);
    }

    public void downloadAll() {
        ArrayList<IssueInfo> list = PublicationAPI.getInstance().getAllCurrentIssues();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            downloadSingleCover(list.get(i).hash);
        }
    }

    public void downloadSingleCover(String hash) {
        String path = Dependence.COVER_DIR + "/" + hash;
        File file = new File(path);
        // A cover is only fetched when no file for its hash exists yet.
        if (!file.exists()) {
            Log.d("MyLogDownloadCovers", "start DownloadTask for " + hash);
            if (DeviceUtils.isTablet()) {
                new DownloadCoverTask(getTabletTaskCompleteListener(), hash).executeOnExecutor(executorService);
            } else {
                new DownloadCoverTask(getSmartTaskCompleteListener(), hash).executeOnExecutor(executorService);
            }

        }
    }

    private void createCoverFolder() {
        String path = Dependence.COVER_DIR;
        File file = new File(path);
        // mkdirs also returns false when the folder already exists, so every run after the first
        // logs false.
        boolean makeDir = file.mkdirs();
        Log.d("MyLogDownloadCovers", path + " created is " + makeDir);
    }

    private IOnTaskCompleteListener getSmartTaskCompleteListener() {
        return new IOnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String hash) {
                Log.d("MyLogDownloadCovers", hash);
                // The pager's adapter must be this package's PagerAdapter, or the cast throws. A
                // null fragment is ignored by setImage.
                Fragment fragment = ((PagerAdapter) viewPager.getAdapter()).getItemByHash(hash);
                setImage(fragment, hash);
            }
        };
    }

    private IOnTaskCompleteListener getTabletTaskCompleteListener() {
        return new IOnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String hash) {
                try {
                    // The tablet adapter gives the page fragment for the hash, and that page gives
                    // the issue fragment. Any exception on the way, such as a failed cast, is only
                    // logged.
                    PageFragment pageFragment = (PageFragment) ((TabletPagerAdapter) viewPager.getAdapter()).getFragmentByHash(hash);
                    if (pageFragment != null) {
                        IssueTabletFragment issueTabletFragment = pageFragment.getIssueFragmentByHash(hash);
                        setImage(issueTabletFragment, hash);
                    }
                } catch (Exception e) {
                    Log.d("MyLogDownloadCovers", e.toString());
                }
            }
        };
    }

    private void setImage(Fragment fragment, String hash) {
        if(fragment == null) return;
        // A fragment whose view is not created, or already destroyed, receives no image.
        View view = fragment.getView();
        if (view != null) {
            ImageView issueImageView = (ImageView) view.findViewById(R.id.issueImageView);
            // IssueFragmentPhone tags the view with its issue hash, so the bitmap only goes into a
            // view that still shows this issue.
            if (issueImageView.getTag().equals(hash)) {
                // If the task wrote no file, decodeFile returns null and the view becomes empty.
                Bitmap bitmap = BitmapFactory.decodeFile(Dependence.COVER_DIR + "/" + hash);
                issueImageView.setImageBitmap(bitmap);
                view.invalidate();
            }
        }
    }

    public void downloadCoversByYear(String year) {
        ArrayList<IssueInfo> issuesByYear = PublicationAPI.getInstance().getIssuesByYear(year);
        // A new listener is made for each issue; every listener behaves the same.
        IOnTaskCompleteListener listener = null;
        boolean isTablet = DeviceUtils.isTablet();
        for (IssueInfo info : issuesByYear) {
            if (isTablet) {
                listener = getTabletTaskCompleteListener();
            } else {
                listener = getSmartTaskCompleteListener();
            }
            // There is no file check here, so covers already on disk are downloaded and
            // overwritten again.
            new DownloadCoverTask(listener, info.hash).executeOnExecutor(executorService);
        }

    }
}
