/*
 * Base link over a page rectangle; its acceptVisitor does nothing, so only subclasses reach a
 * visitor.
 */
package com.evvirel.pdfreader;

import android.graphics.RectF;

public class LinkInfo {
	public final RectF rect;

	public LinkInfo(float l, float t, float r, float b) {
		rect = new RectF(l, t, r, b);
	}

	public void acceptVisitor(LinkInfoVisitor visitor) {
	}
}
