/*
 * Collects real-name verification: a name, an ID number, and photos of the ID card's front and
 * back. Tapping either image opens PhotoSelectorActivity for one photo with request code 88
 * (front) or 89 (back). onActivityResult previews the photo, uploads it through AliyunOssExecutor
 * and stores the returned file name in z_photo or f_photo. The confirm button checks that all four
 * values are present, in order, and sends them with the uid to User.Renzheng, showing a dialog
 * that closes the screen when the reply code is 0.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.garriro.paimai.R;
import com.garriro.paimai.file.AliyunOssExecutor;
import com.garriro.paimai.file.UOSSProgressCallback;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.JsonParser;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.view.MDMsgDialog;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentificationActivity extends BaseLoginedActivity implements View.OnClickListener {

    SimpleDraweeView sdv_z;
    SimpleDraweeView sdv_f;
    EditText et_name;
    EditText et_id;
    /**
     * Remote file names of the uploaded front and back photos; empty until an upload's response
     * yields a name, and both are required before submitting.
     */
    public String z_photo;
    public String f_photo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identification);
        setBTitle("实名认证");
        setIcon(R.mipmap.icon_back);
        et_name = findViewById(R.id.et_realname);
        et_id = findViewById(R.id.et_id);
        sdv_z = findViewById(R.id.sdv_zphoto);
        sdv_f = findViewById(R.id.sdv_fphoto);
        sdv_z.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toSelect = new Intent(mContext, PhotoSelectorActivity.class);
                // Limits the selector to a single photo, since only index 0 of the result is used.
                toSelect.putExtra("key_max", 1);
                startActivityForResult(toSelect, 88);
            }
        });
        sdv_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toSelect = new Intent(mContext, PhotoSelectorActivity.class);
                toSelect.putExtra("key_max", 1);
                startActivityForResult(toSelect, 89);
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // data is null when the photo selection is cancelled
        ArrayList<PhotoModel> photoModels = data == null ? null : (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
        // A cancelled pick or an empty list skips both the preview and the upload.
        if (photoModels != null && photoModels.size() > 0) {
            showLoadingDialog("正在上传");
            // The preview is set before the upload finishes, so it shows even if the upload later
            // fails.
            switch (requestCode) {
                case 88:
                    sdv_z.setImageURI(Uri.parse("file://" + photoModels.get(0).getOriginalPath()));
                    break;
                case 89:
                    sdv_f.setImageURI(Uri.parse("file://" + photoModels.get(0).getOriginalPath()));
                    break;
            }
            // requestCode is final so this callback can still tell which side it is uploading when
            // it runs.
            AliyunOssExecutor.getInstance().upload(photoModels.get(0).getOriginalPath(), new UOSSProgressCallback() {
                @Override
                public void onResponse(int code, String response) {
                    // The loading dialog is dismissed first so it closes on every outcome.
                    dismissDialog();
                    try {
                        String path = JsonParser.getFileName(response);
                        if (path != null) {
                            switch (requestCode) {
                                case 88:
                                    z_photo = path;
                                    break;
                                case 89:
                                    f_photo = path;
                                    break;
                            }
                            // Returning here skips the failure toast; a null name or a parse error
                            // both fall through to it.
                            return;
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    ToastUtil.showShort(getWindow().getDecorView(), "上传失败");
                }

                @Override
                public void onError(int code, String errorMsg) {
                    dismissDialog();
                    // On error the image view for the picked side is passed to LC.displayImage
                    // with an empty string, the side chosen by request code (88 front, otherwise
                    // back).
                    LC.displayImage(requestCode == 88 ? sdv_z : sdv_f, "");
                    ToastUtil.showShort(getWindow().getDecorView(), "上传失败");
                }
            });
        }
        // The base call runs after the upload is started, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        String name = et_name.getText().toString();
        String id = et_id.getText().toString();
        // Checks run in a fixed order and only the first missing item is reported; with name and
        // ID filled but no front photo, for example, the toast asks for the front image.
        if (TextUtil.isEmpty(name)) {
            ToastUtil.showShort(v, "请填写真实姓名");
        } else if (TextUtil.isEmpty(id)) {
            ToastUtil.showShort(v, "请填写真实身份证号码");
        } else if (TextUtil.isEmpty(z_photo)) {
            ToastUtil.showShort(v, "请上传身份证正面图片");
        } else if (TextUtil.isEmpty(f_photo)) {
            ToastUtil.showShort(v, "请上传身份证反面图片");
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", User.getInstance().getUid() + "");
            params.put("idcard", id);
            params.put("real_name", name);
            params.put("zphoto", z_photo);
            params.put("fphoto", f_photo);
            SimpleJsonTask.create().request("User.Renzheng", params, new IResponse() {
                @Override
                public void onResponse(PhalApiClientResponse response) {
                    try {
                        // The reply's data is parsed as JSON holding code and msg; a parse error
                        // shows the submit failure toast.
                        JSONObject data=new JSONObject(response.getData());
                        int code = data.getInt("code");
                        String msg = data.optString("msg");
                        if (code == 0) {
                            new MDMsgDialog(mContext).setMsgTitle("提交成功").setContent("资料已提交，请等待审核成功.").setOnPositionListener("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }).show();
                        }
                        // The server's msg is shown after any parsed reply, including beside the
                        // success dialog.
                        Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.showShort(getWindow().getDecorView(), "提交失败");
                    }
                }
            });
        }
    }
}
