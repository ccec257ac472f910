/*
 * An entry row holding the article's name, description and page text, fixed at creation; isSection
 * is false, so the adapter uses the entry layout.
 */
package com.evvirel.pdfreader.media.content;

public class EntryItem implements Item{
    public final String title;
    public final String subtitle;
    public final String pageNum;

    public EntryItem(String title, String subtitle, String pageNum) {
        this.title = title;
        this.subtitle = subtitle;
        this.pageNum = pageNum;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
