/*
 * Pages banner items as image views in a ViewPager. setData appends items. instantiateItem builds
 * a drawee view for each page, with the launcher icon as placeholder and failure image, loads the
 * item's image path and tags the view with its position. A click on a page reads that tag back and
 * posts a BannerClickEvent carrying the item on the default EventBus.
 */
package com.garriro.paimai.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.event.BannerClickEvent;
import com.garriro.paimai.model.BannerItem;
import com.garriro.paimai.util.LC;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class BannerAdapter extends PagerAdapter implements View.OnClickListener {

    private ArrayList<BannerItem> items = new ArrayList<>();
    public void setData(ArrayList<BannerItem> items) {
        if (items != null) {
            // Items are appended, not replaced, so two calls with the same list double the pages;
            // a null list leaves the items as they are but still notifies.
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that every page is stale, so notifyDataSetChanged rebuilds
        // all pages instead of keeping the old ones.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        SimpleDraweeView imageView = new SimpleDraweeView(container.getContext());
        GenericDraweeHierarchyBuilder ghb = new GenericDraweeHierarchyBuilder(container.getContext().getResources());
        GenericDraweeHierarchy hierarchy = ghb.setFailureImage(container.getContext().getResources().getDrawable(R.mipmap.ic_launcher), ScalingUtils.ScaleType.CENTER)
                .setPlaceholderImage(container.getContext().getResources().getDrawable(R.mipmap.ic_launcher), ScalingUtils.ScaleType.CENTER)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY).build();

        imageView.setHierarchy(hierarchy);

        LC.displayImage(imageView, items.get(position).imgPath, false);

        container.addView(imageView);

        // One listener, the adapter itself, serves every page, so the page's position has to
        // travel with the view as a tag.
        imageView.setOnClickListener(this);

        imageView.setTag(R.id.id_4_tag, position);

        return imageView;
    }

    @Override
    public void onClick(View v) {

        // The tag holds the Integer boxed from the position in instantiateItem; it is unboxed here
        // and used as an index into items at click time.
        int position = (int) v.getTag(R.id.id_4_tag);


        EventBus.getDefault().post(new BannerClickEvent(items.get(position)));
    }
}
