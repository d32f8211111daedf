/*
 * Confirms an item with one attached photo. The grid's add cell opens a one-photo picker. The
 * picked file is compressed on the thread pool and uploaded to Aliyun OSS, and only then is it
 * stored in photoModels under the uploaded file name and shown in the grid. The send button needs
 * that entry and posts User.Confirmorder with item_id and the photo name. On success the activity
 * returns RESULT_OK with item_id to its caller; tapping a shown photo opens a preview of the list.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.ImageAdapter;
import com.garriro.paimai.file.AliyunOssExecutor;
import com.garriro.paimai.file.UOSSProgressCallback;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.CompressImageTask;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.JsonParser;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.view.MDMsgDialog;
import com.garriro.paimai.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 确认收货
 */
public class ConfirmGoodsActivity extends BaseLoginedActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private NoScrollGridView grid_imgs;
    private ImageAdapter imageAdapter;
    private TextView tv_count;
    private Button btn_send;
    private MDMsgDialog msgDialog;
    private int item_id;
    /**
     * Holds at most one entry, replaced by each successful upload.
     */
    private ArrayList<PhotoModel> photoModels = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        item_id = getIntent().getIntExtra("item_id", -1);
        // -1 is the default when the extra is absent, so a caller that passes no item_id gets
        // RESULT_CANCELED back.
        if(item_id==-1){
            Snackbar.make(getWindow().getDecorView(),getString(R.string.str_not_exist),Snackbar.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        setContentView(R.layout.activity_confirm_goods);
    }
	@Override
	protected void onViewCreated() {
		super.onViewCreated();
		setBTitle("确认消费");
        setIcon(R.mipmap.icon_back);
        grid_imgs = findViewById(R.id.grid_imgs);
        imageAdapter = new ImageAdapter(ImageAdapter.TYPE_SHOW);
        grid_imgs.setAdapter(imageAdapter);
        grid_imgs.setOnItemClickListener(this);

        tv_count = findViewById(R.id.tv_count);
        btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        msgDialog = new MDMsgDialog(mContext);
        msgDialog.setMsgTitle("正在提交...");
        msgDialog.dimissCancelButton();
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_send:
                // This check is what stops a send before any upload has succeeded.
                if(photoModels==null||photoModels.size()==0){
                    ToastUtil.showShort(getWindow().getDecorView(),"请填选择一张图片");
                    return;
                }
                HashMap<String,String> params = new HashMap<>();
                params.put("item_id",""+item_id);
                // The list only holds a photo once its upload succeeded: the entry built from the
                // uploaded file name.
                params.put("photo",photoModels.get(0).getOriginalPath());
                SimpleJsonTask.create().request("User.Confirmorder", params, iResponse);
                break;
            default:break;
        }
    }
    private IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            msgDialog.dismiss();
            // LC.isOk returning 0 counts as success; item_id is echoed in the result so the caller
            // knows which item was confirmed.
            if(LC.isOk(response)==0){
                ToastUtil.showShort(getWindow().getDecorView(),"确认成功");
                Intent data = new Intent();
                data.putExtra("item_id",item_id);
                setResult(RESULT_OK,data);
                 finish();
            }else ToastUtil.showShort(getWindow().getDecorView(),"确认失败");
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's view type tells the add cell apart from a cell showing a photo.
        int type = parent.getAdapter().getItemViewType(position);
        if(type==ImageAdapter.TYPE_ADD){
            Intent toSelect = new Intent(this, PhotoSelectorActivity.class);
            // key_max 1 limits the picker to one photo, matching the one-entry list.
            toSelect.putExtra("key_max", 1);
            // Request code 89 is what onActivityResult matches to take the picked photo.
            startActivityForResult(toSelect,89);
        }else{

            Intent toPreview = new Intent(this, PhotoPreviewActivity.class);
            toPreview.putExtra("photos", LC.convertImageList(photoModels));
            toPreview.putExtra("hid",true);
            startActivity(toPreview);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==89&&resultCode==RESULT_OK){
            // The picked photo is a local file: it only goes into photoModels once uploaded.
            ArrayList<PhotoModel> picked = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
            // Only the first picked photo is used.
            if(picked.size()>0){

                CompressImageTask.create(new CompressImageTask.OnCompressEndListener() {
                    @Override
                    public void onCompressEnd(String path) {
                        // This runs once compression ends, with the path of the compressed file as
                        // the upload source.
                        AliyunOssExecutor.getInstance().upload("", path, new UOSSProgressCallback() {
                            @Override
                            public void onResponse(int code, String response) {
                                try{
                                    if (photoModels == null){
                                        photoModels = new ArrayList<>();
                                    }
                                    PhotoModel uploaded = new PhotoModel(JsonParser.getFileName(response));
                                    // Clearing before adding keeps the list at one entry, so a
                                    // later upload replaces the earlier photo in both the list and
                                    // the grid.
                                    photoModels.clear();
                                    photoModels.add(uploaded);
                                    imageAdapter.clearAppendToList(photoModels);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ToastUtil.showShort(getWindow().getDecorView(),"上传失败");
                                }
                            }

                            @Override
                            public void onError(int code, String errorMsg) {
                                // On failure, photoModels keeps what it held before: no photo, or
                                // the one uploaded earlier.
                                ToastUtil.showShort(getWindow().getDecorView(),"上传失败");
                            }
                        });
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picked.get(0).getOriginalPath());

            }
        }
        // Other request codes and cancelled picks go on to the base class untouched.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
