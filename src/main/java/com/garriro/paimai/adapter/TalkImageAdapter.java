/*
 * Shows one talk's photos as square grid cells, one item_talk_img per PhotoModel. Each cell loads
 * the photo's original path, with relative paths prefixed by the API host. The column count from
 * the constructor only picks the view type.
 */
package com.garriro.paimai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.photoselector.model.PhotoModel;
import com.garriro.paimai.R;
import com.garriro.paimai.net.sdk.PhalApiClient;
import com.garriro.paimai.util.LC;

public class TalkImageAdapter extends AdapterBase<PhotoModel> {

    /**
     * Only compared with 1; TalkAdapter passes 2 or 3.
     */
    int numberCol = 1;

    public TalkImageAdapter(int numberCol) {
        this.numberCol = numberCol;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Depends only on the column count, so every cell in one adapter shares a type.
        return numberCol == 1 ? 0 : 1;
    }

    @Override
    protected View getExView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_talk_img, parent, false);
        }

        int type = getItemViewType(position);

        SimpleDraweeView sdv = ViewHolder.get(convertView, R.id.img);
        // Both branches set a 1:1 ratio, so cells are square whatever the type.
        if(type == 0) {
            sdv.setAspectRatio(1f);
        } else {
            sdv.setAspectRatio(1f);
        }

        PhotoModel model = (PhotoModel) getItem(position);
        String path = model.getOriginalPath();
        // A path not starting with "http" is treated as relative to the host, e.g. "upload/a.jpg"
        // becomes getHost() followed by "upload/a.jpg"; "https" URLs also start with "http" and
        // are left alone.
        if(!path.startsWith("http")) {
            path = PhalApiClient.getHost() + path;
        }
        LC.displayImage(sdv, path, true);


        return convertView;
    }
}
