/*
 * Holds the media found on one page: separate lists for links, videos, audios, html entries and
 * standalone images, plus a map from gallery name to that gallery's images. DocumentMedia's parser
 * fills it through the add methods.
 */
package com.evvirel.pdfreader.media;

import java.util.ArrayList;
import java.util.HashMap;

public class PageMedia {

    /**
     * The entry classes are inner rather than static, so each one needs an enclosing PageMedia
     * when it is created outside this class.
     */
    public class ContentLink {

        public String url;
        public String text;

        public ContentLink(String url, String text) {
            this.url = url;
            this.text = text;
        }
    }


    public class ContentVideo {

        public String url;
        public String text;
        public String info;

        public ContentVideo(String url, String text, String info) {
            this.url = url;
            this.text = text;
            this.info = info;
        }

    }

    public class ContentAudio {

        public String url;
        public String info;

        public ContentAudio(String url, String info) {
            this.url = url;
            this.info = info;
        }
    }

    public class ContentHtml {

        public String url;
        public ContentHtml(String url) {
            this.url = url;
        }
    }

    public class ContentGallery{

        public String name;

        public ContentGallery(String s){
            this.name=s;
        }
    }

    public class ContentImage {

        public String url;
        public ContentImage(String url) {
            this.url = url;
        }
    }

    public ArrayList<ContentLink> links = new ArrayList<ContentLink>();
    public ArrayList<ContentVideo> videos = new ArrayList<ContentVideo>();
    public ArrayList<ContentAudio> audios = new ArrayList<ContentAudio>();
    public ArrayList<ContentHtml> htmls = new ArrayList<ContentHtml>();
    public ArrayList<ContentImage> images = new ArrayList<ContentImage>();
    /**
     * Keys are created by DocumentMedia when a gallery's name closes; addImagesToGallery only
     * appends to an existing key.
     */
    public HashMap<String, ArrayList<ContentImage>> imagesOfGallery = new HashMap<String, ArrayList<ContentImage>>();


    public void addLink(String url, String text) {
        links.add(new ContentLink(url, text));
    }

    public void addVideo(String url, String text, String info) {
        videos.add(new ContentVideo(url, text,info));
    }

    public void addAudio(String url, String info) {
        audios.add(new ContentAudio(url, info));
    }

    public void addHtml(String url) {
        htmls.add(new ContentHtml(url));
    }

    public void addImage(String url) {
        images.add(new ContentImage(url));
    }

    /**
     * The name must already be a key: for an unknown name get returns null and add throws
     * NullPointerException. The same list is stored back under its name, so the order of additions
     * is the order of the images.
     */
    public void addImagesToGallery(String name, String url){
        ArrayList<ContentImage> galleryImages = imagesOfGallery.get(name);
        galleryImages.add(new ContentImage(url));
        imagesOfGallery.put(name, galleryImages);
    }
}
