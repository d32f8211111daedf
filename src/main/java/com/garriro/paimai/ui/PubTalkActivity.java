/*
 * Publishes a post made of text and up to nine images. Each picked image is compressed on the
 * thread pool and then uploaded with AliyunOssExecutor. Only when an upload succeeds is a
 * PhotoModel holding the stored file name appended to photoModels and shown in the grid. The
 * uploading counter covers images from picking until their upload answers, and send waits for it
 * to reach zero. Sending needs text, no pending uploads and at least one uploaded image; it then
 * posts User.PubTalk with the uid, the text and an image path built from photoModels.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.ImageAdapter;
import com.garriro.paimai.file.AliyunOssExecutor;
import com.garriro.paimai.file.UOSSProgressCallback;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.CompressImageTask;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.JsonParser;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.view.NoScrollGridView;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class PubTalkActivity extends BaseLoginedActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Cap on images per post, counting both uploaded and still-uploading ones.
     */
    private static final int max_size = 9; //最大图片选择数
    private EditText et_content;
    private NoScrollGridView grid_imgs;
    private ImageAdapter imageAdapter;
    private TextView tv_count;
    private Button btn_send;
    /**
     * Holds uploaded images only, each with the file name taken from its upload key rather than a
     * local path; entries are added in the order uploads finish, not the order they were picked.
     */
    private ArrayList<PhotoModel> photoModels = new ArrayList<>();
    /**
     * Picked images still uploading; send waits until none is left.
     */
    private int uploading = 0;
    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                // Counter text shows the length against 150, e.g. 40 characters give "40/150".
                tv_count.setText(s.length() + "/150");
            }
        }
    };
    private IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            dismissDialog();
            // On success the screen closes; on failure it stays open with the text and images
            // kept.
            if (LC.isOk(response) == 0) {
                ToastUtil.showShort(getWindow().getDecorView(), "发布成功");
                finish();
            } else {
                ToastUtil.showShort(getWindow().getDecorView(), "发布失败");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_trend);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setBTitle("发布动态");
        setIcon(R.mipmap.icon_back);
        et_content = findViewById(R.id.et_content);
        grid_imgs = findViewById(R.id.grid_imgs);
        imageAdapter = new ImageAdapter(ImageAdapter.TYPE_SHOW);
        grid_imgs.setAdapter(imageAdapter);
        grid_imgs.setOnItemClickListener(this);
        tv_count = findViewById(R.id.tv_count);
        btn_send = findViewById(R.id.btn_send);
        et_content.addTextChangedListener(mWatcher);
        btn_send.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send: {
                String content = et_content.getText().toString();
                if (TextUtil.isEmpty(content)) {
                    ToastUtil.showShort(getWindow().getDecorView(), "请填写动态内容");
                } else if (uploading > 0) {
                    ToastUtil.showShort(getWindow().getDecorView(), "图片上传中，请稍候");
                } else if (photoModels == null || photoModels.size() == 0) {
                    ToastUtil.showShort(getWindow().getDecorView(), "请填选择一张图片");
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("userid",  User.getInstance().getUid() + "");
                    params.put("con", content);
                    // thumb is built by LC.buildImgPath from the uploaded file names held in
                    // photoModels.
                    params.put("thumb", LC.buildImgPath(photoModels));
                    SimpleJsonTask.create().request("User.PubTalk", params, iResponse);
                    // The dialog opened here is closed by iResponse when the response arrives.
                    showLoadingDialog("正在发布");
                }
            }
            break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The add cell opens the picker; any image cell opens the preview with the whole list
        // rather than the tapped item.
        if (parent.getAdapter().getItemViewType(position) == ImageAdapter.TYPE_ADD) {
            Intent toSelect = new Intent(this, PhotoSelectorActivity.class);
            // For example, with 3 images already uploaded or uploading the picker allows 6 more.
            toSelect.putExtra("key_max", max_size - photoModels.size() - uploading);
            // Request code 89 is matched in onActivityResult; the preview's code 67 gets no
            // handling there.
            startActivityForResult(toSelect, 89);
        } else {
            Intent toPreview = new Intent(this, PhotoPreviewActivity.class);
            toPreview.putExtra("photos", LC.convertImageList(photoModels));
            startActivityForResult(toPreview, 67);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 89 && resultCode == RESULT_OK) {
            final ArrayList<PhotoModel> models = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
            if (models != null && models.size() > 0) {
                int size = models.size();
                // The counter is raised by the whole batch before any task starts, so send is
                // blocked at once; e.g. picking 3 images raises it by 3, and each upload callback
                // takes one off.
                uploading += size;
                for (int i = 0; i < size; i++) {
                    // One compress task per image, run on the shared thread pool so images are
                    // processed in parallel; its end listener starts the upload of the compressed
                    // file.
                    CompressImageTask.create(new CompressImageTask.OnCompressEndListener() {
                        @Override
                        public void onCompressEnd(String path) {
                            AliyunOssExecutor.getInstance().upload("", path, new UOSSProgressCallback() {
                                @Override
                                public void onResponse(int code, String key) {
                                    // Lowered on both success and error, so the counter returns to
                                    // zero once every upload has answered.
                                    uploading--;
                                    try {
                                        if (photoModels == null) {
                                            photoModels = new ArrayList<PhotoModel>();
                                        }
                                        // If the key cannot be parsed, the image is dropped,
                                        // though the counter has already been lowered.
                                        photoModels.add(new PhotoModel(JsonParser.getFileName(key)));
                                        // The grid is refilled from the whole list after each
                                        // successful upload.
                                        imageAdapter.clearAppendToList(photoModels);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(int code, String errorMsg) {
                                    uploading--;
                                    // A failed upload adds nothing, so that image is simply absent
                                    // from the post.
                                    ToastUtil.showShort(getWindow().getDecorView(), "上传失败");
                                }
                            });
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, models.get(i).getOriginalPath());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
