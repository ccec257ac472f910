/*
 * Link to a page in another file, carrying the file specification, the target page and whether to
 * open it in a new window; visiting it calls visitRemote.
 */
package com.evvirel.pdfreader;

public class LinkInfoRemote extends LinkInfo {
	public final String fileSpec;
	public final int pageNumber;
	public final boolean newWindow;

	public LinkInfoRemote(float l, float t, float r, float b, String file, int targetPage, boolean openInNewWindow) {
		super(l, t, r, b);
		fileSpec = file;
		pageNumber = targetPage;
		newWindow = openInNewWindow;
	}

	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitRemote(this);
	}
}
