/*
 * Double-dispatch target: each LinkInfo subclass calls its matching method here.
 */
package com.evvirel.pdfreader;

public abstract class LinkInfoVisitor {
	public abstract void visitInternal(LinkInfoInternal li);

	public abstract void visitExternal(LinkInfoExternal li);

	public abstract void visitRemote(LinkInfoRemote li);
}
