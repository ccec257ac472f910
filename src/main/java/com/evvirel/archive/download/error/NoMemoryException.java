/*
 * DownloadException subtype for lack of memory; its extra stays null.
 */
package com.evvirel.archive.download.error;

public class NoMemoryException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public NoMemoryException(String detailMessage) {
        super(detailMessage);
    }

}
