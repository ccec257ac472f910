package com.evvirel.pdfreader.media.content;

/**
 * One table-of-contents entry, filled field by field from the index XML; each field starts empty
 * and the parser appends its text to it.
 */
public class Article {
    public String author = "";
    public String name = "";
    public String description = "";
    public String page = "";
}
