/*
 * DownloadException subtype for a file that already exists; its extra stays null.
 */
package com.evvirel.archive.download.error;

public class FileAlreadyExistException extends DownloadException {

	private static final long serialVersionUID = 1L;

	public FileAlreadyExistException(String message) {
		super(message);
	}

}
