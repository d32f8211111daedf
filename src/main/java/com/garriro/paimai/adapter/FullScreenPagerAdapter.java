/*
 * Pages full-screen images, one per PhotoModel, taken from each model's original path. Each page
 * also carries two image buttons loaded from fixed resource URIs, shown or hidden by position: the
 * first page shows the register button, which posts NeedLoginEvent, and the last page shows the
 * enter button, which posts ToMainEvent. setDatas replaces the whole list, and POSITION_NONE makes
 * the pager rebuild every page after a change.
 */
package com.garriro.paimai.adapter;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.photoselector.model.PhotoModel;
import com.garriro.paimai.R;
import com.garriro.paimai.event.NeedLoginEvent;
import com.garriro.paimai.event.ToMainEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FullScreenPagerAdapter extends PagerAdapter {

    ArrayList<PhotoModel> models = new ArrayList();

    public void setDatas(List<PhotoModel> photos) {
        // Clear-then-add replaces the list, so photos must not be null, or addAll throws after the
        // clear.
        models.clear();
        models.addAll(photos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported stale, so after setDatas each page is rebuilt with its new image
        // and its buttons for its position.
        return POSITION_NONE;
    }


    @Override
    public View instantiateItem(ViewGroup container, int position) {

        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_fullscreen_img, container, false);

        SimpleDraweeView simpleDraweeView = view.findViewById(R.id.img);
        SimpleDraweeView sdv_regist = view.findViewById(R.id.sdv_regist);

        SimpleDraweeView sdv_enter_app = view.findViewById(R.id.sdv_enter_app);


        simpleDraweeView.setImageURI(Uri.parse(models.get(position).getOriginalPath()));

        sdv_regist.setImageURI(Uri.parse("res://com.garriro.paimai/2130903058"));
        sdv_enter_app.setImageURI(Uri.parse("res://com.garriro.paimai/2130903047"));
        // Positions 0 and 1 are tested before the last position, so the last-page branch applies
        // only when the last index is 2 or more. Pages in between get no visibility change here.
        if (position == 0) {
            sdv_enter_app.setVisibility(View.INVISIBLE);
            sdv_regist.setVisibility(View.VISIBLE);
            sdv_regist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new NeedLoginEvent());
                }
            });
        } else if (position == 1) {
            sdv_enter_app.setVisibility(View.INVISIBLE);
            sdv_regist.setVisibility(View.INVISIBLE);


        } else if (position == getCount() - 1) {
            sdv_enter_app.setVisibility(View.VISIBLE);
            sdv_regist.setVisibility(View.INVISIBLE);
            sdv_enter_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ToMainEvent());
                }
            });
        }

        container.addView(view);

        return view;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
