/*
 * Serializable record of one music track with url, title and category name, filled through setters
 * or the url-only constructor, which leaves title and cate_name null.
 */
package com.garriro.paimai.model;

import java.io.Serializable;

/**
 * Background music of an auction item; url is relative to the host.
 */
public class Song implements Serializable {
    private String url;
    private String title;
    private String cate_name;

    public Song() {
    }

    public Song(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCate_name(String cate_name) {
        this.cate_name = cate_name;
    }
}
