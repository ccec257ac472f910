/*
 * Keeps one shared list of publications and routes calls to it. Most queries go either to the
 * current publication named by Dependence.PUB_ID or across every publication, joining their
 * results in list order. The list starts empty. The first getPublicationList call seeds it with a
 * default entry for PUB_ID, and refreshPublicationsList syncs it with the parsed magazine list.
 * Loads go through loadIssuesByPublication, which runs on the calling thread without a listener
 * and asynchronously with one.
 */
package com.evvirel.publishlikeapi;

import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.utils.Dependence;

import java.util.ArrayList;
import java.util.TreeSet;

public class PublicationAPI {

    private static volatile PublicationAPI instance;
    /**
     * Filled by createDefaultPublication and refreshPublicationsList. Entries are matched by their
     * hash.
     */
    private ArrayList<Publication> publicationList = new ArrayList<>();

    /**
     * Double-checked locking. The instance is volatile, so no thread sees a partly built object.
     */
    public static PublicationAPI getInstance() {
        PublicationAPI localInstance = instance;
        if (localInstance == null) {
            synchronized (PublicationAPI.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PublicationAPI();
                }
            }
        }
        return localInstance;
    }

    /**
     * Without a listener the load runs on the calling thread and returns the issue list. With a
     * listener it returns null, and the listener is called later. An unknown id gives null, and
     * nothing is loaded.
     */
    public ArrayList<IssueInfo> loadIssuesByPublication(String publication, IOnTaskCompleteListener listener) {
        Publication pub = getPublicationById(publication);
        if (pub != null) {
            return (listener == null ? pub.loadIssues() : pub.loadIssues(listener));
        }
        return null;
    }

    /**
     * Loads only publications that have no issues yet. Each load started here calls the same
     * listener, so it fires once per such publication.
     */
    public void loadAllIssues(IOnTaskCompleteListener listener) {
        for (Publication pub : publicationList) {
            if (pub.getIssuesInfo().size() == 0) {
                loadIssuesByPublication(pub.hash, listener);
            }
        }
    }

    /**
     * Falls back to a set holding only "0" when the current publication is not in the list.
     */
    public TreeSet<String> loadAllYears() {
        Publication pub = getPublicationById(Dependence.PUB_ID);
        if (pub != null) {
            return pub.loadAllYears();
        } else {
            TreeSet<String> yearsSet = new TreeSet<>();
            yearsSet.add("0");
            return yearsSet;
        }
    }

    /**
     * Expects Dependence.PUB_ID to name a listed publication. Unlike loadAllYears, there is no
     * fallback.
     */
    public ArrayList<IssueInfo> getIssuesByYear(String year) {
        return getPublicationById(Dependence.PUB_ID).getIssuesByYear(year);

    }

    /**
     * Returns that publication's live list, and the id must be listed.
     */
    public ArrayList<IssueInfo> getPublication(String publication) {
        return getPublicationById(publication).getIssuesInfo();
    }

    public String getMaxYear() {
        return getPublicationById(Dependence.PUB_ID).getMaxYear();
    }

    public ArrayList<IssueInfo> getFavoriteIssues() {
        ArrayList<IssueInfo> favoriteIssues = new ArrayList<>();
        for (Publication item : publicationList) {
            favoriteIssues.addAll(item.getFavoriteIssues());
        }
        return favoriteIssues;
    }

    /**
     * Returns the current publication's own list, not a copy. Otherwise returns a new empty list.
     */
    public ArrayList<IssueInfo> getAllCurrentIssues() {
        if (Dependence.PUB_ID != null) {
            Publication currentPublication = getPublicationById(Dependence.PUB_ID);
            if (currentPublication != null) {
                return currentPublication.issuesInfo;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns the first match across publications, in list order.
     */
    public IssueInfo getIssueById(String id) {
        for (Publication item : publicationList) {
            if (item.getIssueById(id) != null) {
                return item.getIssueById(id);
            }
        }
        return null;
    }

    public void saveToFile() {
        for (Publication item : publicationList) {
            item.saveToFile();
        }
    }

    public void saveToFile(String publication) {
        Publication pub = getPublicationById(publication);
        if (pub != null) {
            pub.saveToFile();
        }
    }

    /**
     * Each publication reloads in turn on the calling thread.
     */
    public void refreshIssues() {
        for (Publication item : publicationList) {
            item.refreshIssues();
        }
    }

    public boolean checkDownloadingIssues() {
        for (Publication item : publicationList) {
            if (item.checkDownloadingIssues())
                return true;
        }
        return false;
    }

    /**
     * Each call refills every publication's shared active list, which getActiveDownloadIssues then
     * returns.
     */
    public ArrayList<IssueInfo> getUnfinishedIssueDownloads() {
        ArrayList<IssueInfo> unfinishedDownloads = new ArrayList<>();
        for (Publication item : publicationList) {
            unfinishedDownloads.addAll(item.getUnfinishedIssueDownloads());
        }
        return unfinishedDownloads;
    }

    public ArrayList<IssueInfo> getActiveDownloadIssues() {
        ArrayList<IssueInfo> issues = new ArrayList<>();
        for (Publication item : publicationList) {
            issues.addAll(item.getActiveDownloadIssues());
        }
        return issues;
    }

    public ArrayList<IssueInfo> getPausedMediaDownloads() {
        ArrayList<IssueInfo> issues = new ArrayList<>();
        for (Publication item : publicationList) {
            issues.addAll(item.getPausedMediaDownloads());
        }
        return issues;
    }

    /**
     * Seeds a default entry when the list is empty, so after this call it holds at least one
     * publication.
     */
    public ArrayList<Publication> getPublicationList() {
        if (publicationList.size() == 0) {
            createDefaultPublication();
        }
        return publicationList;
    }

    /**
     * Names keep the order of the given list. The default publication's name is its id.
     */
    public String[] getPublicationsNames(ArrayList<Publication> publications) {
        String[] names = new String[publications.size()];
        int i = 0;
        for (Publication pub : publications) {
            names[i++] = pub.name;
        }
        return names;
    }

    /**
     * A null id gives null without scanning.
     */
    public Publication getPublicationById(String id) {
        if (id == null)
            return null;

        for (Publication item : publicationList) {
            if (item.hash.equals(id)) {
                return item;
            }
        }
        return null;
    }

    public Publication getPublicationById(ArrayList<Publication> publications, String id) {
        for (Publication item : publications) {
            if (item.hash.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds an entry with id Dependence.PUB_ID and no issues loaded.
     */
    public void createDefaultPublication() {
        Publication publication = new Publication();
        publication.hash = Dependence.PUB_ID;
        // Only the magazine list gives names; the publication lists show this one by its id.
        publication.name = publication.hash;
        publicationList.add(publication);
    }

    /**
     * Syncs with the parsed magazine list. Local entries missing from it are dropped, and new ones
     * are added and loaded synchronously, which blocks the caller. Entries already present keep
     * their local object. A list that could not be read leaves the local one as it is.
     */
    public void refreshPublicationsList() {
        ArrayList<Publication> kmagzPublications = ParseMagazineList.parseList();
        if (kmagzPublications == null)
            return;
        // Removed entries are collected here and dropped after the loop. Removing from an
        // ArrayList while iterating it with for-each throws ConcurrentModificationException.
        ArrayList<Publication> deletedPublications = new ArrayList<>();
        for (Publication localPublication : publicationList) {
            if (getPublicationById(kmagzPublications, localPublication.hash) == null)
                deletedPublications.add(localPublication);
        }
        publicationList.removeAll(deletedPublications);
        for (Publication newPublication : kmagzPublications) {
            if (getPublicationById(newPublication.hash) == null) {
                publicationList.add(newPublication);
                loadIssuesByPublication(newPublication.hash, null);
            }
        }
    }


    /**
     * Returns null when the current publication is not listed.
     */
    public IssueInfo getLastPaidIssue() {
        Publication currentPublication = getPublicationById(Dependence.PUB_ID);
        if (currentPublication == null)
            return null;

        return currentPublication.getLastPaidIssue();
    }

    /**
     * Returns true for an empty list. isLoaded needs a finished asynchronous load, so a
     * publication loaded only on the calling thread counts as not loaded.
     */
    public boolean isAllPublicationsLoaded() {
        for (Publication publication : publicationList) {
            if (!publication.isLoaded())
                return false;
        }
        return true;
    }
}
