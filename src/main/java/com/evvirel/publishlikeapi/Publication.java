/*
 * Holds one publication's issue list and keeps each issue's status in step with the files on disk.
 * A load replaces issuesInfo with the parsed catalogue, adds issue folders found only locally,
 * runs each issue's initial setup, then checks statuses against the .fty file, cached pages and
 * media folder. loadIssues() does this on the calling thread, and loadIssues(listener) does it
 * after a background download. Queries such as years, favourites, downloads in progress and the
 * last paid issue read issuesInfo afresh on each call, except the year set, which is cached and
 * reset by each load. Saving goes through SaveIssuesInfo, which reads the list back from
 * PublicationAPI by this publication's hash.
 */
package com.evvirel.publishlikeapi;

import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.archive.download.services.DownloadTextTask;
import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class Publication {

    /**
     * Publication id. PublicationAPI lookups match on it, it names the folder under
     * Dependence.BASE_DIR, and it is put into the download query.
     */
    public String hash;
    public String name;
    public String editor_email;

    /**
     * Each load replaces this with a new list, so a reference taken from getIssuesInfo goes stale.
     * refreshIssues clears the old list first, so anyone holding it sees it emptied.
     */
    ArrayList<IssueInfo> issuesInfo = new ArrayList<>();


    /**
     * The parser sets this to "1" for a list that runs newest first or "0" for oldest first.
     * getLastPaidIssue fills in any other value.
     */
    private String sortDirection;
    /**
     * Years in descending order. getMaxYear builds this on demand, and each load empties it.
     */
    private TreeSet<String> years = new TreeSet<>();
    /**
     * getUnfinishedIssueDownloads refills this list in place, and getActiveDownloadIssues returns
     * the same list, so it reflects the last such call.
     */
    ArrayList<IssueInfo> activeDownloadIssues = new ArrayList<>();
    /**
     * Only the asynchronous load sets this, and isLoaded reads it.
     */
    private DownloadTextTask downloadTask = null;


    /**
     * Linear scan by hash, where the first match wins. Returns null when no issue matches.
     */
    public IssueInfo getIssueById(String id) {
        for (int i = 0; i < issuesInfo.size(); i++) {
            IssueInfo item = issuesInfo.get(i);
            if (item.hash.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches the exact string, so local-only issues are found under their label year, not a
     * number.
     */
    public ArrayList<IssueInfo> getIssuesByYear(String year) {
        ArrayList<IssueInfo> issues = new ArrayList<>();
        for (int i = 0; i < issuesInfo.size(); i++) {
            IssueInfo item = issuesInfo.get(i);
            if (item.year.equals(year)) {
                issues.add(item);
            }
        }
        return issues;

    }

    /**
     * Returns the greatest year string other than the label that addLocalIssuesToList gives
     * local-only issues. In descending order that label sorts before the digits: with years
     * {"2021", "2022", label} the array is [label, "2022", "2021"], and "2022" comes back. If the
     * label is the only year it is returned. With no issues the result is "0".
     */
    public String getMaxYear() {
        if (years.size() == 0) {
            // The year set is built lazily, and anew after each load of the issues.
            years = loadAllYears();
        }
        Object[] yearsArray = years.toArray();
        if (yearsArray.length > 0) {
            for (Object yearsItem : yearsArray) {
                if (!yearsItem.equals("Загружено")) {
                    return yearsItem.toString();
                }
            }
            return yearsArray[0].toString();
        }
        return "0";
    }

    /**
     * Builds a fresh set on each call and leaves the cached field alone. Years are gathered only
     * while Dependence.PUB_ID is non-null; otherwise the set is empty. Duplicates collapse, and
     * the result is in descending order.
     */
    public TreeSet<String> loadAllYears() {
        TreeSet<String> years = new TreeSet<>();
        for (int i = 0; i < issuesInfo.size(); i++) {
            IssueInfo item = issuesInfo.get(i);
            if (Dependence.PUB_ID != null) {
                years.add(item.year);

            }
        }
        return (TreeSet<String>) years.descendingSet();
    }

    public ArrayList<IssueInfo> getFavoriteIssues() {
        ArrayList<IssueInfo> favoriteIssues = new ArrayList<IssueInfo>();
        favoriteIssues.clear();
        for (int i = 0; i < issuesInfo.size(); i++) {
            IssueInfo item = issuesInfo.get(i);
            if (item.favorite)
                favoriteIssues.add(item);
        }
        return favoriteIssues;
    }

    /**
     * Delegates to each issue. loadIssues runs this after local folders are merged, so those
     * issues get it too.
     */
    public void addInitialInfo() {
        for (int i = 0; i < issuesInfo.size(); i++) {
            issuesInfo.get(i).addInitialInfo();
        }
    }

    /**
     * Only DOWNLOADING, DECOMPRESS and CACHING count as busy here. MEDIA and paused issues do not.
     */
    public boolean checkDownloadingIssues() {
        for (int i = 0; i < issuesInfo.size(); i++) {
            int status = issuesInfo.get(i).statusOfIssue;
            if (status == IssueInfo.DOWNLOADING || status == IssueInfo.DECOMPRESS || status == IssueInfo.CACHING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike checkDownloadingIssues, this picks DOWNLOADING and MEDIA. The shared list is cleared
     * and refilled, so lists returned by earlier calls change too.
     */
    public ArrayList<IssueInfo> getUnfinishedIssueDownloads() {
        activeDownloadIssues.clear();
        for (int i = 0; i < issuesInfo.size(); i++) {
            IssueInfo item = issuesInfo.get(i);
            if (item.statusOfIssue == IssueInfo.DOWNLOADING || item.statusOfIssue == IssueInfo.MEDIA) {
                activeDownloadIssues.add(item);
            }
        }
        return activeDownloadIssues;
    }

    public ArrayList<IssueInfo> getActiveDownloadIssues() {
        return activeDownloadIssues;
    }

    /**
     * Paused issues whose text is readable but whose media folder was missing at the last check.
     */
    public ArrayList<IssueInfo> getPausedMediaDownloads() {
        ArrayList<IssueInfo> issues = new ArrayList<>();
        for (int i = 0; i < issuesInfo.size(); i++) {
            IssueInfo item = issuesInfo.get(i);
            if (item.statusOfIssue == IssueInfo.PAUSE_OF_DOWNLOADING && item.readyWithoutMedia) {
                issues.add(item);
            }
        }
        return issues;
    }

    /**
     * Issues with status 0 stay as they are. Every other status goes through checkIssueDownloaded.
     */
    private void checkAlreadyDownloadedIssues() {
        for (int i = 0; i < issuesInfo.size(); i++) {
            IssueInfo issue = issuesInfo.get(i);
            if (issue.statusOfIssue != 0)
                checkIssueDownloaded(issue);
        }
    }

    /**
     * Brings a saved status into line with the files on disk. An issue whose text is readable
     * becomes READY_FOR_READING if its media folder exists; otherwise it becomes MEDIA with
     * readyWithoutMedia true. A READY_FOR_DOWNLOADING issue whose text is not ready keeps its
     * status, while an in-progress one drops to PAUSE_OF_DOWNLOADING. A READY_FOR_READING issue is
     * not checked for text and only falls back to MEDIA when the media folder is gone. Other
     * statuses are left untouched.
     */
    private void checkIssueDownloaded(IssueInfo issue) {
        switch (issue.statusOfIssue) {
            case IssueInfo.READY_FOR_DOWNLOADING:
                if (checkPreparednessToRead(issue)) {
                    issue.readyWithoutMedia = !isMediaReady(issue);
                    if (!issue.readyWithoutMedia)
                        issue.statusOfIssue = IssueInfo.READY_FOR_READING;
                    else
                        issue.statusOfIssue = IssueInfo.MEDIA;
                }
                break;

            case IssueInfo.READY_FOR_READING:
                issue.readyWithoutMedia = !isMediaReady(issue);
                if (issue.readyWithoutMedia)
                    issue.statusOfIssue = IssueInfo.MEDIA;
                break;

            case IssueInfo.DOWNLOADING:
            case IssueInfo.DECOMPRESS:
            case IssueInfo.CACHING:
            case IssueInfo.PAUSE_OF_DOWNLOADING:
            case IssueInfo.MEDIA:
                if (checkPreparednessToRead(issue)) {
                    issue.readyWithoutMedia = !isMediaReady(issue);
                    if (issue.readyWithoutMedia)
                        issue.statusOfIssue = IssueInfo.MEDIA;
                    else
                        issue.statusOfIssue = IssueInfo.READY_FOR_READING;
                } else {
                    issue.statusOfIssue = IssueInfo.PAUSE_OF_DOWNLOADING;
                }
                break;
        }
    }

    /**
     * An issue is readable when its .fty file exists and its own page-cache check passes;
     * checkCachePages runs only after the file test succeeds. With BASE_DIR "/sd/app/",
     * publication "p1" and hash "h1" the path is "/sd/app/p1/h1/h1.fty". BASE_DIR is joined with
     * no separator, so it must end in one.
     */
    private boolean checkPreparednessToRead(IssueInfo issue) {
        String check = Dependence.BASE_DIR + issue.publication + "/" + issue.hash + "/" + issue.hash + ".fty";
        if (!new File(check).exists())
            return false;
        return issue.checkCachePages();
    }

    /**
     * The result depends only on whether the media folder exists.
     */
    private boolean isMediaReady(IssueInfo issue) {
        File mediaDir = new File(Dependence.BASE_DIR + issue.publication + "/" + issue.hash + "/media/");
        File mediaZip = new File(Dependence.BASE_DIR + issue.publication + "/" + issue.hash + "/media.zip");
        return mediaDir.exists();
    }

    /**
     * Synchronous load, where the order of steps matters. Local folders are merged before
     * addInitialInfo and the status check so that those issues are set up and checked too. years
     * is reset so that getMaxYear rebuilds it. When parseLocalFile returns false, the merged list
     * is written out.
     */
    public ArrayList<IssueInfo> loadIssues() {

        ParseIssuesInfo pii = new ParseIssuesInfo(hash);
        issuesInfo = pii.parseXMLInfoAboutPublication(false);
        years = new TreeSet<>();
        addLocalIssuesToList();
        sortDirection = pii.getSortDirect();
        addInitialInfo();
        boolean downloaded = pii.parseLocalFile();
        checkAlreadyDownloadedIssues();

        if (!downloaded) {
            saveToFile();
        }
        return issuesInfo;

    }

    /**
     * A directory counts as an issue folder when it holds at least one entry ending in .fty.
     */
    private boolean itIssueFolder(File file) {
        if (file.isDirectory()) {
            String[] subFiles = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".fty");
                }
            });
            if (subFiles.length > 0)
                return true;
        }
        return false;
    }

    /**
     * Adds an entry for each issue folder under this publication's directory whose name is not
     * already an issue hash. The entry takes the folder name as its hash and gets the label year
     * that getMaxYear skips. A separator is added only when BASE_DIR lacks a trailing slash, so
     * "/sd/app" and "/sd/app/" with hash "p1" both give "/sd/app/p1".
     */
    private void addLocalIssuesToList() {
        String rootDir = Dependence.BASE_DIR;
        String folder = rootDir + (rootDir.charAt(rootDir.length() - 1) == '/' ? "" : "/") + hash;
        File dir = new File(folder);
        if (dir.isDirectory()) {
            File[] list = dir.listFiles();

            for (File item : list) {
                if (itIssueFolder(item)) {
                    String issueName = item.getName();
                    boolean issueAdded = false;
                    for (IssueInfo localIssue : issuesInfo) {
                        if (localIssue.hash.equals(issueName)) {
                            issueAdded = true;
                            break;
                        }
                    }
                    if (!issueAdded) {
                        IssueInfo newIssue = new IssueInfo();
                        newIssue.hash = issueName;
                        newIssue.publication = hash;
                        newIssue.year = "Загружено";
                        issuesInfo.add(newIssue);
                    }
                }

            }


        }

    }

    /**
     * Starts the download and returns null at once, so the caller gets the result only through
     * listener. When the download completes, the text is parsed, the same steps as loadIssues
     * follow, and listener receives this hash. If the list is still empty after local folders are
     * merged, listener receives null, and setup, status checks and saving are skipped. A null
     * listener is allowed.
     */
    public ArrayList<IssueInfo> loadIssues(final IOnTaskCompleteListener listener) {

        IOnTaskCompleteListener downloadCallback = new IOnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                ParseIssuesInfo pii = new ParseIssuesInfo(hash);
                issuesInfo = pii.parseXmlInfoAboutPublication(result);
                years = new TreeSet<>();
                addLocalIssuesToList();
                if (issuesInfo.size() == 0 && listener != null) {
                    listener.onTaskComplete(null);
                    return;
                }
                sortDirection = pii.getSortDirect();
                addInitialInfo();
                boolean downloaded = pii.parseLocalFile();
                checkAlreadyDownloadedIssues();

                if (!downloaded) {
                    saveToFile();
                }

                if (listener != null) {
                    listener.onTaskComplete(hash);

                }
            }
        };
        // The PUB_ID placeholder in the query is replaced by this publication's hash.
        String url = "https://api.publishlike.com/v2/publishlike.api.php?code=PUB_ID&type=xmllist".replace("PUB_ID", hash);
        // Kept in the field so that isLoaded can report when this download has finished.
        downloadTask = new DownloadTextTask(url, downloadCallback);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }

    /**
     * Does nothing for a null or empty list, so an empty load never writes a catalogue.
     */
    public void saveToFile() {
        if (issuesInfo != null && issuesInfo.size() != 0) {
            SaveIssuesInfo sii = new SaveIssuesInfo();
            sii.saveToFile(hash);
        }
    }

    public ArrayList<IssueInfo> getIssuesInfo() {
        return issuesInfo;
    }

    /**
     * Saves the current list, clears that list object in place, then reloads on the calling
     * thread. Anyone holding the old list sees it emptied.
     */
    public ArrayList<IssueInfo> refreshIssues() {
        saveToFile();
        issuesInfo.clear();
        return loadIssues();
    }

    /**
     * Same search as getIssueById, but over a list the caller supplies.
     */
    public IssueInfo getIssueById(ArrayList<IssueInfo> publication, String id) {
        for (int i = 0; i < publication.size(); i++) {
            IssueInfo item = publication.get(i);
            if (item.hash.equals(id)) {
                return item;
            }
        }
        return null;
    }

    public void printAllIssues(String newPublication) {
        Log.d("MyLogAllIssues", newPublication + " " + hash);
        for (int i = 0; i < issuesInfo.size(); i++) {
            IssueInfo item = issuesInfo.get(i);
            Log.d("MyLogAllIssues", item.toString());
        }
        Log.d("MyLogAllIssues", "**************");
    }


    /**
     * Returns the first issue, scanning from newest to oldest, with status 0 and a price that is
     * neither blank nor exactly "0" after trimming. With sortDirection "1" and issues [A status 2,
     * B status 0 price "0", C status 0 price "99"], A and B are skipped and C is returned. With
     * "0" the scan runs from the end. A price such as "0.00" counts as paid, since only "0" is
     * excluded.
     */
    public IssueInfo getLastPaidIssue() {
        String publicationYear = getMaxYear();
        // An unknown sort order is inferred: if the first issue has the latest year the list is
        // taken as newest first ("1"), otherwise oldest first; an empty list finds no issue.
        if (sortDirection == null || (!sortDirection.equals("1") && !sortDirection.equals("0")))
            sortDirection = !issuesInfo.isEmpty() && issuesInfo.get(0).year.equals(publicationYear) ? "1" : "0";
        int i = 0;
        IssueInfo issue;
        if (sortDirection.equals("1")) {
            while (i < issuesInfo.size()) {
                issue = issuesInfo.get(i++);
                if (issue.statusOfIssue == 0 && !issue.price.trim().isEmpty() && !issue.price.trim().equals("0"))
                    return issue;
            }
        } else {
            i = issuesInfo.size() - 1;
            while (i >= 0) {
                issue = issuesInfo.get(i--);
                if (issue.statusOfIssue == 0 && !issue.price.trim().isEmpty() && !issue.price.trim().equals("0"))
                    return issue;
            }
        }
        Log.d("MyLog_Subs", "last paid issue is null ");
        return null;
    }

    public boolean isLoaded() {
        return downloadTask != null && downloadTask.getFinished();
    }
}
