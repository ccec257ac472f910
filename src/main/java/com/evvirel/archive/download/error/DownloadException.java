/*
 * Checked download-failure exception with an optional extra string; getExtra returns null unless
 * the two-argument constructor set it.
 */
package com.evvirel.archive.download.error;

public class DownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	private String mExtra;

	public DownloadException(String message) {
		super(message);
	}

	public DownloadException(String detailMessage, String extra) {
		super(detailMessage);
		this.mExtra = extra;
	}

	public String getExtra() {
		return mExtra;
	}

}
