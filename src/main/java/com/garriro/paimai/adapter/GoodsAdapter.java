package com.garriro.paimai.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.garriro.paimai.model.Goods;
import com.garriro.paimai.view.GoodsView;

/**
 * Shows each Goods in a GoodsView, reusing a recycled view when there is one, and passes
 * isShowStatus to every bind.
 */
public class GoodsAdapter extends AdapterBase<Goods> {

    /**
     * 列表项是否展示状态
     */
    public boolean isShowStatus = false;

    public GoodsAdapter() {
    }

    public GoodsAdapter(boolean isShowStatus) {
        this.isShowStatus = isShowStatus;
    }

    @Override
    protected View getExView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new GoodsView(parent.getContext());
        }
        GoodsView goodsView = (GoodsView) convertView;

        // isShowStatus is read at every bind, so changing the public field affects rows bound
        // after the change.
        goodsView.setGoods((Goods) getItem(position), isShowStatus);

        return convertView;
    }

}
