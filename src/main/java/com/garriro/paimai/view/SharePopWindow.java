/*
 * Builds a bottom-aligned share dialog that holds a grid of two share targets, and reports the
 * tapped target to an OnShareListener. The constructor creates the dialog, fills the grid adapter
 * with the two ShareItemInfo entries and registers itself as the grid's item-click handler.
 * onItemClick reads the entry back from the adapter and passes it on. The class never shows the
 * dialog itself; getSeletorDialog hands the dialog to the caller.
 */
package com.garriro.paimai.view;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.ViewHolder;
import com.garriro.paimai.view.timeselector.Utils.ScreenUtil;

import java.util.ArrayList;

public class SharePopWindow implements AdapterView.OnItemClickListener {
    Dialog seletorDialog;
    private Context context;
    NoScrollGridView noScrollGridView;
    ShareApapter shareApapter;
    public OnShareListener getOnShareListener() {
        return onShareListener;
    }

    public void setOnShareListener(OnShareListener onShareListener) {
        this.onShareListener = onShareListener;
    }

    /**
     * May be null, in which case onItemClick ignores taps.
     */
    OnShareListener onShareListener;
    private ArrayList<ShareItemInfo> shareItemInfos = new ArrayList<>();
    public Dialog getSeletorDialog() {
        return seletorDialog;

    }

    public SharePopWindow(Context context){
        this.context = context;
        initDialog();
        // Looked up through the dialog, so initDialog must run first to set its content view.
        noScrollGridView = seletorDialog.findViewById(R.id.grid_share);
        shareItemInfos.add(new ShareItemInfo("微信好友", R.mipmap.icon64_appwx_logo, 1));
        shareItemInfos.add(new ShareItemInfo("微信朋友圈", R.mipmap.icon_res_download_moments,4));
        shareApapter = new ShareApapter();
        noScrollGridView.setAdapter(shareApapter);
        shareApapter.clearAppendToList(shareItemInfos);
        noScrollGridView.setOnItemClickListener(this);
    }
    private void initDialog() {
        // Only the constructor calls this, so the null check lets it build the dialog once per
        // instance.
        if (seletorDialog == null) {
            seletorDialog = new Dialog(context, R.style.time_dialog);
            seletorDialog.setCancelable(true);
            // requestWindowFeature has to come before setContentView, which is why it is called
            // first.
            seletorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            seletorDialog.setContentView(R.layout.pop_share);
            Window window = seletorDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Stretches the window to the full screen width so that the bottom-aligned dialog
            // spans edge to edge.
            lp.width = ScreenUtil.getInstance(context).getScreenWidth();
            window.setAttributes(lp);
        }
    }

    private static class ShareApapter extends AdapterBase<ShareItemInfo>{

        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the grid supplies one, and inflates item_share only
            // otherwise.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share,parent,false);
            SimpleDraweeView simpleDraweeView = ViewHolder.get(convertView,R.id.sdv_icon);
            TextView tv_name = ViewHolder.get(convertView,R.id.tv_name);
            ShareItemInfo shareItemInfo = (ShareItemInfo) getItem(position);
            // Fresco's res scheme loads a local resource by its id, so the mipmap id stored in
            // icon is appended after the package name.
            simpleDraweeView.setImageURI(Uri.parse("res://com.garriro.paimai/"+shareItemInfo.icon));
            tv_name.setText(shareItemInfo.name);
            return convertView;
        }
    }
    public static class ShareItemInfo{
        String name;
        int icon;
        int type;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public ShareItemInfo(String name, int icon, int type) {
            this.name = name;
            this.icon = icon;
            this.type = type;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads from the grid's adapter rather than shareItemInfos, so the item is whatever that
        // adapter holds at the tapped position.
        ShareItemInfo itemInfo = (ShareItemInfo) parent.getAdapter().getItem(position);
        if (onShareListener != null)
            onShareListener.share(itemInfo);
    }


    public interface OnShareListener{
        void share(ShareItemInfo shareItemInfo);
    }
}
