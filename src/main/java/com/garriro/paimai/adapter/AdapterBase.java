package com.garriro.paimai.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter base: holds a copy of the items it is given and builds rows through getExView.
 * When the last row is built, onReachBottom tells the listener, so a paged list can fetch its
 * next page.
 */
public abstract class AdapterBase<T> extends BaseAdapter {

    private final List<T> mList = new ArrayList<T>();
    private onReachButtomListener onReachButtomListener;

    public List<T> getList() {
        return mList;
    }

    /**
     * Replaces the items with those of list (copied, so the caller keeps its own list). A null
     * list leaves the adapter empty.
     */
    public void clearAppendToList(List<T> list) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == getCount() - 1) {
            onReachBottom();
        }
        return getExView(position, convertView, parent);
    }

    protected abstract View getExView(int position, View convertView, ViewGroup parent);

    /**
     * Called when the last row is built.
     */
    protected void onReachBottom() {
        if (onReachButtomListener != null) {
            onReachButtomListener.onReachBottom();
        }
    }

    public void setOnReachButtomListener(onReachButtomListener onReachButtomListener) {
        this.onReachButtomListener = onReachButtomListener;
    }

    public interface onReachButtomListener {
        void onReachBottom();
    }
}
