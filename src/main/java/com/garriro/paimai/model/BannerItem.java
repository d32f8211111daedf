/*
 * Serializable banner entry holding an image path, a link target and a sort value; type is meant
 * to hold TO_URL or TO_USER.
 */
package com.garriro.paimai.model;

import java.io.Serializable;

public class BannerItem implements Serializable{
    public static final int TO_URL = 1;
    public static final int TO_USER = 2;
    public String imgPath;
    public int type;
    public String toUrl;
    public int listorder;        // 排序的值

    public int getListorder() {
        return listorder;
    }

    public void setListorder(int listorder) {
        this.listorder = listorder;
    }

    /**
     * toString prints toUrl under the label info and leaves out listorder.
     */
    @Override
    public String toString() {
        return "BannerItem{" +
                "imgPath='" + imgPath + '\'' +
                ", type=" + type +
                ", info='" + toUrl + '\'' +
                '}';
    }

    public BannerItem(String path) {
        this.imgPath = path;
    }

    public BannerItem() {
    }
}
