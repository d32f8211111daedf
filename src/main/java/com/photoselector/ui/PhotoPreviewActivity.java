package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.garriro.paimai.R;
import com.photoselector.model.PhotoModel;

import java.util.ArrayList;

/**
 * Shows the pictures of the intent extra "photos" (ArrayList<PhotoModel> of full URLs, as the
 * callers pass them) full screen, one per page, starting at the extra "position" (default 0).
 * "删除" removes the current picture unless the extra "hid" is true (a view-only preview). After a
 * deletion the result is RESULT_OK with "photos" = the pictures left (possibly empty; the screen
 * closes when none is left). Without a deletion the result stays RESULT_CANCELED.
 */
public class PhotoPreviewActivity extends Activity {

    private ArrayList<PhotoModel> photos;
    private ViewPager vp_photos;
    private TextView tv_index;
    private PreviewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photopreview);

        // a copy, so deletions never touch the caller's list
        photos = new ArrayList<>();
        ArrayList<PhotoModel> extra = (ArrayList<PhotoModel>) getIntent().getSerializableExtra("photos");
        if (extra != null) {
            photos.addAll(extra);
        }

        tv_index = findViewById(R.id.pp_tv_index);
        findViewById(R.id.pp_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View tv_delete = findViewById(R.id.pp_tv_delete);
        if (getIntent().getBooleanExtra("hid", false)) {
            tv_delete.setVisibility(View.GONE);
        } else {
            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCurrent();
                }
            });
        }

        vp_photos = findViewById(R.id.pp_vp_photos);
        adapter = new PreviewAdapter();
        vp_photos.setAdapter(adapter);
        vp_photos.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndex();
            }
        });
        vp_photos.setCurrentItem(getIntent().getIntExtra("position", 0), false);
        updateIndex();
    }

    private void deleteCurrent() {
        if (photos.isEmpty()) {
            return;
        }
        photos.remove(vp_photos.getCurrentItem());
        adapter.notifyDataSetChanged();
        Intent data = new Intent();
        data.putExtra("photos", photos);
        setResult(RESULT_OK, data);
        if (photos.isEmpty()) {
            finish();
            return;
        }
        updateIndex();
    }

    private void updateIndex() {
        tv_index.setText(photos.isEmpty() ? "" : (vp_photos.getCurrentItem() + 1) + "/" + photos.size());
    }

    private class PreviewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        /**
         * POSITION_NONE makes every page be rebuilt after a deletion.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GestureDrewView view = new GestureDrewView(container.getContext());
            view.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build());
            view.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(photos.get(position).getOriginalPath()))
                    .build());
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
}
