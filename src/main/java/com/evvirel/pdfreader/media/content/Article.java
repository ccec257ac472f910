package com.evvirel.pdfreader.media.content;

/**
 * One table-of-contents entry, filled field by field from the index XML.
 */
public class Article {
    public String author;
    public String name;
    public String description;
    public String page;
}
