/*
 * A list row; isSection chooses the header or the entry layout and cast.
 */
package com.evvirel.pdfreader.media.content;

public interface Item {
    public boolean isSection();
}
