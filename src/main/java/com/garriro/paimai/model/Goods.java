/*
 * Serializable auction item model holding city, category, content, time window, seller, song,
 * photos and a status code. The photo list is created with the object and kept for its life:
 * setModels empties and refills it, addModel appends, and getModels hands out that same list.
 */
package com.garriro.paimai.model;

import com.photoselector.model.PhotoModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Goods implements Serializable {
    /**
     * Values meant for status; nothing in this class checks that status holds one of them.
     */
    public static final int STATUS_ACT = 1;
    public static final int STATUS_UNACT = 0;
    public static final int STATU_UNUSED = 2;
    public static final int STATUS_FINISH = 3;
    public static final int STATUS_OVERDUE = 4;

    public int id;
    public String cate_id;
    public String city;
    public String content;
    public String start_time;
    public String end_time;
    /**
     * Single photo field; toString and the model-list methods never touch it.
     */
    public PhotoModel model;
    public Seller seller;
    public Song song;
    public ArrayList<PhotoModel> models = new ArrayList<>();
    public int status;

    public Goods() {
    }
    public Goods(String city, int id) {
        this.city = city;
        this.id = id;
    }

    public Seller getSeller() {
        return seller;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }

    /**
     * Returns the live list, so edits by the caller change this item's photos.
     */
    public ArrayList<PhotoModel> getModels() {
        return models;
    }

    /**
     * Replaces the contents in place rather than the reference, so a list got earlier from
     * getModels sees the new photos; passing that same list clears it before copying, leaving it
     * empty.
     */
    public void setModels(List<PhotoModel> models) {
        this.models.clear();
        this.models.addAll(models);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCate_id() {
        return cate_id;
    }

    public void setCate_id(String cate_id) {
        this.cate_id = cate_id;
    }

    public void addModel(PhotoModel model) {
        models.add(model);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Prints models under the label model; song is left out.
     */
    @Override
    public String toString() {
        return "Goods{" +
                "id=" + id +
                ", cate_id='" + cate_id + '\'' +
                ", city='" + city + '\'' +
                ", content='" + content + '\'' +
                ", start_time='" + start_time + '\'' +
                ", end_time='" + end_time + '\'' +
                ", model=" + models +
                ", seller=" + seller +
                ", status=" + status +
                '}';
    }

    public String getCity() {
        return city;
    }

    public String getEnd_time() {
        return end_time;
    }

    public int getId() {
        return id;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }
}
