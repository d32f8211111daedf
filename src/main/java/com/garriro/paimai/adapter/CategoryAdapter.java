/*
 * Flattens a list of categories into one list of rows. Each category with a non-null data list
 * gives a title row followed by one row per element, and a category with a null list gives no
 * rows. getCount and getItem walk this same layout. getItemViewType picks title or item by the
 * type of what getItem returns, and getExView passes each row to one of the two abstract view
 * builders.
 */
package com.garriro.paimai.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.garriro.paimai.model.Category;

import java.util.List;

/**
 * 层级展示的列表适配器
 */

public abstract class CategoryAdapter<T> extends AdapterBase<Category<T>> {

    public static final int TAG_TITLE = 0;//标记为头
    public static final int TAG_ITEM = 1; //标记为item

    @Override
    public int getCount() {
        int count = 0;
        List<Category<T>> categories = getList();

        if (categories != null) {
            for (Category<T> category : categories) {
                if (category.datas != null) {
                    // The +1 is the category's own title row.
                    count = count + category.datas.size() + 1;
                }
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {


        Object o = getItem(position);

        // A Category object means a title row; anything else, including null from a position past
        // the end, is treated as an item row.
        return (o instanceof Category) ? TAG_TITLE : TAG_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle title and item views separately, so the convertView
        // passed to each builder came from a row of the same type.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        List<Category<T>> categories = getList();

        if (categories != null) {

            int count = categories.size();
            for (int i = 0; i < count; i++) {
                // A category without a data list has no rows, as in getCount.
                if (categories.get(i).datas == null) {
                    continue;
                }
                if (position == 0) {
                    return categories.get(i);
                }

                // Worked example: categories A with 2 elements and B with 1 give 5 rows. Position
                // 4 skips A's size 3, becomes 1, and inside B returns B.datas.get(0). Position 3
                // becomes 0 and returns B itself as a title.
                int size = categories.get(i).datas.size() + 1;

                if (position < size) {
                    return categories.get(i).datas.get(position - 1);
                }

                position = position - size;
            }
        }
        return null;
    }

    @Override
    protected View getExView(int position, View convertView, ViewGroup parent) {

        Object object = getItem(position);

        int type = getItemViewType(position);

        switch (type) {
            case TAG_TITLE:
                convertView = getTitleView(convertView, position, (Category) object, parent);
                break;
            case TAG_ITEM:
                // Unchecked cast: any non-Category row is assumed to be of type T.
                convertView = getItemView(convertView, position, (T) object, parent);
                break;
        }

        return convertView;
    }

    @Override
    protected void onReachBottom() {

    }

    public abstract View getItemView(View convertView, int position, T object, ViewGroup parent);

    public abstract View getTitleView(View convertView, int position, Category title, ViewGroup parent);
}
