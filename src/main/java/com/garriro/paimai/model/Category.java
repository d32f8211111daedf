/*
 * Groups a titled list of items under an optional sort index, with an on-demand map of extra
 * parameters; categories sort by index through compareTo.
 */
package com.garriro.paimai.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Category<T> implements Comparable<Category<T>>,Serializable{
    public String title;
    public String index;
    public ArrayList<T> datas;
    public HashMap<String,Object> params = null;

	public Category(String title, String index, ArrayList<T> datas) {
		this.title = title;
        this.index = index;
		this.datas = datas;
	}
	/**
	 * Copies the given items into a new list, so later changes to the caller's list do not reach
	 * this category; index stays null here.
	 */
	public Category(String title, ArrayList<T> datas) {
		this.title = title;
        this.datas=new ArrayList<>();
		this.datas.addAll(datas);
	}


	@Override
	public String toString() {
		return "Category [title=" + title + ", datas=" + datas + "]";
	}

    /**
     * params is created only by addParams, so call addParams before reading a key.
     */
    public Object getParams(String key) {
        return params.get(key);
    }

    public void addParams(String key,Object value) {
        params = params != null ? params : new HashMap<String, Object>();
        params.put(key,value);
    }

    @Override
    public int compareTo(Category<T> another) {
        // An empty or null index sorts before any set index, and two of them are equal. Otherwise
        // the two indexes compare as strings.
        return TextUtils.isEmpty(index) ? (TextUtils.isEmpty(another.index) ? 0 : -1) :
                (TextUtils.isEmpty(another.index) ? 1 : index.compareTo(another.index));
    }

}
