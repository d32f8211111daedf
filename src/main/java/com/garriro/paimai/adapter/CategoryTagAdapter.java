/*
 * Builds a two-level category screen. Each title row shows a category's title. Each item row holds
 * a list of Cate shown in a non-scrolling grid, where every cell shows the Cate's image and name.
 * Tapping a cell posts a PostTagEvent for that Cate on the default EventBus.
 */
package com.garriro.paimai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.event.PostTagEvent;
import com.garriro.paimai.model.Cate;
import com.garriro.paimai.model.Category;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.view.NoScrollGridView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class CategoryTagAdapter extends CategoryAdapter<ArrayList<Cate>> {


    @Override
    public View getTitleView(View convertView, int position, Category title, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cate_tag_title, parent, false);
        }

        TextView tv_title = ViewHolder.get(convertView, R.id.tv_title);
        // Concatenating with an empty string hands setText a String form of title, and the text
        // "null" when title is null.
        tv_title.setText(title.title + "");
        return convertView;
    }

    @Override
    public View getItemView(View convertView, int position, ArrayList<Cate> object, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cate_tag_names, parent, false);
        }

        NoScrollGridView gridView = ViewHolder.get(convertView, R.id.grid_cates);

        // The grid gets its adapter and click listener only while it has none, that is, the first
        // time this row view is filled. The adapter takes this row's list at every bind, since a
        // recycled row may show another category.
        if (gridView.getAdapter() == null) {
            SubCateAdapter adapter = new SubCateAdapter();

            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The Cate is read through the grid's own adapter, so the click matches the
                    // list bound to that row at tap time, even after recycling.
                    Cate cate = (Cate) parent.getAdapter().getItem(position);
                    EventBus.getDefault().post(new PostTagEvent(cate));
                }
            });
        }
        ((SubCateAdapter) gridView.getAdapter()).clearAppendToList(object);

        return convertView;
    }

    /**
     * Grid adapter for one row, making one cell per Cate in its list.
     */
    public static class SubCateAdapter extends AdapterBase<Cate> {

        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cate_tag_name, parent, false);
            }

            Cate cate = (Cate) getItem(position);

            SimpleDraweeView sdv_img = ViewHolder.get(convertView, R.id.sdv_icon);

            LC.displayImage(sdv_img, cate.cate_img);

            TextView tv_name = ViewHolder.get(convertView, R.id.tv_name);
            // The cell shows getName() rather than a raw field, so any name formatting lives in
            // Cate.
            tv_name.setText(cate.getName());

            return convertView;
        }
    }
}
