/*
 * Model for one posted talk with text, author, publish date, praise count, an isContainsMe flag
 * and photos. The content, icon, date and nickname getters pass their fields through
 * TextUtil.checkEmpty, while id and uid come back raw.
 */
package com.garriro.paimai.model;

import com.photoselector.model.PhotoModel;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class Talk {

    public String id;
    public String content;
    public String uid;
    public String uicon;
    public int praiseCount;
    public boolean isContainsMe;
    public ArrayList<PhotoModel> photos = new ArrayList<>();
    public String nickname;
    public String pubdate;

    public ArrayList<PhotoModel> getPhotos() {
        return photos;
    }
    /**
     * Appends to the existing list rather than replacing it, so calling it twice keeps both sets;
     * clear getPhotos() first to replace.
     */
    public void setPhotos(List<PhotoModel> photos) {
        this.photos.addAll(photos);
    }

    public String getContent() {
        return TextUtil.checkEmpty(content);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public boolean isContainsMe() {
        return isContainsMe;
    }

    /**
     * Same field as setContainsMe; both setters exist side by side.
     */
    public void setIsContainsMe(boolean isContainsMe) {
        this.isContainsMe = isContainsMe;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUicon() {
        return TextUtil.checkEmpty(uicon);
    }

    public void setUicon(String uicon) {
        this.uicon = uicon;
    }

    public String getPubdate() {
        return TextUtil.checkEmpty(pubdate);
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public String getNickname() {
        return TextUtil.checkEmpty(nickname);
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setContainsMe(boolean containsMe) {
        isContainsMe = containsMe;
    }

    /**
     * Adds to the same list that setPhotos fills and getPhotos returns.
     */
    public void addPhoto(String path) {
        photos.add(new PhotoModel(path));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Shows only content, praise count, flag and photos; ids, author and date are left out.
     */
    @Override
    public String toString() {
        return "Talk{" +
                "content='" + content + '\'' +
                ", praiseCount=" + praiseCount +
                ", isContainsMe=" + isContainsMe +
                ", photos=" + photos +
                '}';
    }
}
