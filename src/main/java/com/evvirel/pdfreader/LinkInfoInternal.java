/*
 * Link to another page of the same document, dispatched to visitInternal with its target page
 * number.
 */
package com.evvirel.pdfreader;

public class LinkInfoInternal extends LinkInfo {
	public final int pageNumber;

	public LinkInfoInternal(float l, float t, float r, float b, int targetPage) {
		super(l, t, r, b);
		pageNumber = targetPage;
	}

	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitInternal(this);
	}
}
