/*
 * Link to a URL string; visiting it calls visitExternal, so handlers need no type checks.
 */
package com.evvirel.pdfreader;

public class LinkInfoExternal extends LinkInfo {
	public final String url;

	public LinkInfoExternal(float l, float t, float r, float b, String linkUrl) {
		super(l, t, r, b);
		url = linkUrl;
	}

	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitExternal(this);
	}
}
