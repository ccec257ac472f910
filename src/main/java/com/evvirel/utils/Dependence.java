package com.evvirel.utils;

/**
 * Global values shared by the archive, the download service and the reader. BASE_DIR and the
 * folders built from it are filled by MyApp.onCreate through setBaseDir.
 */
public class Dependence {

    /** Hash of the current publication; the app's own publication by default. */
    public static String PUB_ID = "1u3v";

    /** Root data folder in the app's storage, ends with "/". */
    public static String BASE_DIR;

    /** Cover folder of the current publication, BASE_DIR/PUB_ID/bigCover (no trailing slash). */
    public static String COVER_DIR;

    /**
     * Set by SplashActivity. Empty until then, because callers put it into URLs with
     * String.replace, which does not accept null.
     */
    public static String DEVICE_ID = "";

    /** Action of the intent-filter of ArchiveDownloadServices. */
    public static String INTENT_SERVICE = "com.solteto.vinograd.DOWNLOAD_SERVICE";

    /** Action of the progress and status broadcasts received by ArchiveReceiver. */
    public static String INTENT_BROADCAST_RECEIVER = "com.solteto.vinograd.ARCHIVE_BROADCAST";

    /** Local copy of the magazine list, read when the list can not be fetched. */
    public static String MAGAZINE_LIST_PATH;

    /**
     * Sets the data root and the paths built from it. The media templates keep [pubId] and [id]
     * for the callers to fill in.
     */
    public static void setBaseDir(String baseDir) {
        BASE_DIR = baseDir;
        COVER_DIR = BASE_DIR + PUB_ID + "/bigCover";
        MAGAZINE_LIST_PATH = BASE_DIR + "magazines.xml";
        ContentManager.HTML_DIR = BASE_DIR + "[pubId]/[id]/media/html/";
        ContentManager.AUDIO_DIR = BASE_DIR + "[pubId]/[id]/media/audio/";
        ContentManager.GALLERY_DIR = BASE_DIR + "[pubId]/[id]/media/gallery/";
    }

    /** Switches the current publication; the cover folder follows it. */
    public static void changePubId(String pubId) {
        PUB_ID = pubId;
        COVER_DIR = BASE_DIR + PUB_ID + "/bigCover";
    }

    /**
     * Called first in the archive's onCreate. No Google id is used by the app any more (nothing
     * reads a result), so it only returns the device id already known.
     */
    public static String getGoogleId() {
        return DEVICE_ID;
    }
}
