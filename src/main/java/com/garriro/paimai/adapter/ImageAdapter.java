/*
 * Lays out photo thumbnails with an optional extra cell at the end. In mode TYPE_SHOW and mode 2
 * the last cell is the extra one, showing a fixed resource image chosen by mode. Mode TYPE_ADD
 * shows photos only. The mode constants double as view types: TYPE_ADD marks the extra cell, and
 * TYPE_SHOW marks a photo.
 */
package com.garriro.paimai.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.photoselector.model.PhotoModel;
import com.garriro.paimai.R;
import com.garriro.paimai.net.sdk.PhalApiClient;
import com.garriro.paimai.util.LC;

public class ImageAdapter extends AdapterBase<PhotoModel> {

    public static final int TYPE_SHOW = 0;//用来显示
    public static final int TYPE_ADD = 1;//用来添加
    public int mode = TYPE_SHOW;

    public ImageAdapter(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCount() {

        int size = 0;

        if (mode == TYPE_SHOW) {
            // getList() must not be null here. Example: 3 photos in mode TYPE_SHOW give 4 cells,
            // and cell 3 is the extra one. Any other mode value gives 0 cells.
            size = getList().size() + 1;
        } else if (mode == TYPE_ADD) {
            size = getList().size();
        } else if (mode == 2) {
            size = getList().size() + 1;
        }
        return size;
    }


    @Override
    public int getItemViewType(int position) {
        // Only the last index, getCount()-1, in a mode with an extra cell is typed TYPE_ADD, so
        // the extra cell never reaches getItem.
        return ((position == (getCount() - 1)) && (mode == TYPE_SHOW || mode == 2)) ? TYPE_ADD : TYPE_SHOW;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    protected View getExView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_img, parent, false);
        }

        SimpleDraweeView sdv = ViewHolder.get(convertView, R.id.img);

        switch (type) {
            case TYPE_SHOW:
                PhotoModel model = (PhotoModel) getItem(position);
                String path = model.getOriginalPath();

                // A path not starting with "http" counts as server-relative and is prefixed with
                // the API host.
                if (!path.startsWith("http")) {
                    path = PhalApiClient.getHost() + path;
                }
                LC.displayImage(sdv, path, true);

                break;

            case TYPE_ADD:
                if (mode == TYPE_SHOW) {
                    sdv.setImageURI(Uri.parse("res://com.garriro.paimai/2130903068"));
                }else if(mode==2){
                    sdv.setImageURI(Uri.parse("res://com.garriro.paimai/2130903050"));
                }
                break;
        }

        return convertView;
    }
}
