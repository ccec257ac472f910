// Stand-in for the YouTube player library (a host program that is not rebuilt): why a player could not be initialised.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    DEVELOPER_KEY_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    INTERNAL_ERROR,
    NETWORK_ERROR,
    SERVICE_DISABLED,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED
}
