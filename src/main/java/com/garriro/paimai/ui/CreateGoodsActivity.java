/*
 * Builds a new auction item in a Goods object and submits it as one "User.PubItem" request. Each
 * picker or sub-activity writes its choice into goods and into the matching TextView.
 * onActivityResult dispatches on request codes: 10 for picked photos, 123 for the category, 67 for
 * edits made in the photo preview, and 222 for the music. Picked photos are compressed and
 * uploaded one by one. The file name from each upload response is added to goods' models, which
 * feed the image grid through imageAdapter. Every click first passes checkIdentfy, so nothing can
 * be chosen or posted while the user's is_rz value is 0 or 2.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.garriro.paimai.R;
import com.garriro.paimai.adapter.ImageAdapter;
import com.garriro.paimai.file.AliyunOssExecutor;
import com.garriro.paimai.file.UOSSProgressCallback;
import com.garriro.paimai.model.Cate;
import com.garriro.paimai.model.Goods;
import com.garriro.paimai.model.Song;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClient;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.CompressImageTask;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.JsonParser;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.util.ToastUtil;
import com.garriro.paimai.util.Utils;
import com.garriro.paimai.view.AddressSelector;
import com.garriro.paimai.view.MDMsgDialog;
import com.garriro.paimai.view.timeselector.TimeSelector;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;
import com.garriro.paimai.view.timeselector.view.PickerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for taps on the image grid, where the add cell and the image cells lead to
 * different screens.
 */
public class CreateGoodsActivity extends BaseLoginedActivity implements AdapterView.OnItemClickListener {

    /**
     * The single draft being edited; its models hold the names parsed from upload responses, not
     * local file paths.
     */
    Goods goods;
    TextView tv_st_time, tv_end_time, tv_address, tv_cate, tv_content, tv_song;
    String startYear = "2000-01-01 00:00";
    /**
     * Latest moment the start-time picker offers.
     */
    String endYear = "2099-01-01 00:00";
    GridView grid_imgs;
    ImageAdapter imageAdapter;
    /**
     * Upper limit of images for one item. toAddPic subtracts the item's current images from this
     * number.
     */
    public static final int max_img_size = 6;

    /**
     * Filled only when the post button passes validation, and kept between posts, so a second
     * attempt overwrites the same keys.
     */
    HashMap<String, String> params = new HashMap<>();
    SimpleDraweeView img_bg;
    /**
     * Holds whichever photo list came back last, from the selector (code 10) or the preview (code
     * 67); each result replaces it.
     */
    private ArrayList<PhotoModel> backgroundImgs = new ArrayList<PhotoModel>();
    /**
     * Uploads still running; the loading dialog stays up until the last one ends.
     */
    private int uploading = 0;
    private CheckBox chb_ok;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_goods);
        setBTitle(getString(R.string.str_pub_paimai));

        setIcon(R.mipmap.ic_back);
        goods = new Goods();
        findViewById(R.id.ll_start_time).setOnClickListener(onClickListener);
        tv_st_time = findViewById(R.id.tv_start_time);
        tv_end_time = findViewById(R.id.tv_end_time);
        tv_address = findViewById(R.id.tv_address);
        img_bg = findViewById(R.id.img_bg);
        tv_cate = findViewById(R.id.tv_cate);
        tv_content = findViewById(R.id.tv_content);
        tv_song = findViewById(R.id.tv_music);
        chb_ok = findViewById(R.id.chb_ok);
        findViewById(R.id.ll_end_time).setOnClickListener(onClickListener);
        findViewById(R.id.ll_address).setOnClickListener(onClickListener);
        findViewById(R.id.ll_bg).setOnClickListener(onClickListener);
        findViewById(R.id.btn_post).setOnClickListener(onClickListener);
        findViewById(R.id.ll_cate).setOnClickListener(onClickListener);
        findViewById(R.id.ll_music).setOnClickListener(onClickListener);
        grid_imgs = findViewById(R.id.grid_imgs);
        imageAdapter = new ImageAdapter(ImageAdapter.TYPE_SHOW);

        grid_imgs.setAdapter(imageAdapter);
        grid_imgs.setOnItemClickListener(this);

        TextView tv_xieyi = findViewById(R.id.tv_xieyi);
        // The underlined line opens the agreement page at the API host plus "wanghong.html";
        // posting still requires chb_ok to be ticked.
        tv_xieyi.setText(Html.fromHtml("<u>确认发布，表示您已同意本协议</u>"));

        tv_xieyi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = PhalApiClient.getHost() + "wanghong.html";
                Intent toWeb = new Intent(mContext, WebDetailActivity.class);
                toWeb.putExtra("title", "网红协议");
                toWeb.putExtra("url", url);
                startActivity(toWeb);
            }
        });

        // Run once at open so the prompt appears at once; it runs again on every click below.
        checkIdentfy();

    }

    /**
     * Returns false and shows a dialog for is_rz 0, with a button leading to
     * IdentificationActivity, or for is_rz 2, whose button does nothing. Any other value returns
     * true.
     */
    private boolean checkIdentfy() {
        if (User.getInstance().getIs_rz() == 0) {
            MDMsgDialog dialog = new MDMsgDialog(this);
            dialog.setMsgTitle("身份认证提示");
            dialog.setContent("请先完成身份认证!");
            dialog.dimissCancelButton();
            dialog.setOnPositionListener("去认证", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(IdentificationActivity.class);
                }
            });
            dialog.show();
            return false;
        } else if (User.getInstance().getIs_rz() == 2) {
            MDMsgDialog dialog = new MDMsgDialog(this);
            dialog.setMsgTitle("身份认证提示");
            dialog.setContent(getString(R.string.str_id_confirming));
            dialog.dimissCancelButton();
            dialog.setOnPositionListener("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!checkIdentfy())
                return;
            switch (v.getId()) {
                case R.id.ll_cate:
                    Intent toCate = new Intent(mContext, CategoryActivity.class);
                    // Result code 123 is read in onActivityResult as a Cate under the "data"
                    // extra.
                    startActivityForResult(toCate, 123);
                    break;
                case R.id.ll_address:

                    // The selected text is stored as-is as the item's city and is later sent as
                    // "address".
                    AddressSelector addressSelector = new AddressSelector(mContext, null, null, new PickerView.onSelectListener() {

                        @Override
                        public void onSelect(String text) {
                            tv_address.setText(text);
                            goods.setCity(text);
                        }
                    });
                    addressSelector.show();
                    break;
                case R.id.ll_start_time://start_time
                    // The start can range from now, formatted with LC.DATE_FORMAT, up to endYear.
                    TimeSelector timeSelectorstart = new TimeSelector(mContext, new TimeSelector.ResultHandler() {
                        @Override
                        public void handle(String time) {
                            goods.setStart_time(time);
                            tv_st_time.setText(time);
                        }
                    }, Utils.format(System.currentTimeMillis(), LC.DATE_FORMAT), endYear);
                    timeSelectorstart.setTitle("选择开始时间");
                    timeSelectorstart.setMode(TimeSelector.MODE.YMDHM);
                    timeSelectorstart.show();
                    break;
                case R.id.ll_end_time://结束时间 不能小于开始时间
                    // The end picker needs a start time, because its range runs from the start
                    // time to the value Utils.getDateAfterHours returns for that start and 3.
                    if (!TextUtils.isEmpty(goods.getStart_time())) {
                        TimeSelector timeSelectorend = new TimeSelector(mContext, new TimeSelector.ResultHandler() {
                            @Override
                            public void handle(String time) {
                                goods.setEnd_time(time);
                                tv_end_time.setText(time);
                            }
                        }, goods.getStart_time(), Utils.getDateAfterHours(goods.getStart_time(), 3));
                        timeSelectorend.setTitle("选择结束时间");
                        timeSelectorend.setMode(TimeSelector.MODE.YMDHM);
                        timeSelectorend.setIsLoop(false);
                        timeSelectorend.show();
                    } else {
                        ToastUtil.showShort(getWindow().getDecorView(), "先选择开始时间");
                    }
                    break;
                case R.id.ll_music:
                    startActivityForResult(new Intent(mContext, SelectMusicActivity.class), 222);
                    break;
                case R.id.ll_bg:
                    Intent toPic = new Intent(mContext, PhotoSelectorActivity.class);
                    // Uses request code 10, the same code as toAddPic, so this single photo goes
                    // through the same compress-and-upload path into goods' models.
                    toPic.putExtra("key_max", 1);
                    startActivityForResult(toPic, 10);
                    break;
                case R.id.btn_post:
                    // Checks run in a fixed order: city, start, end, content, at least one
                    // uploaded image, song, agreement box. Each failure shows a toast and breaks,
                    // so only the first missing field is reported.
                    if (TextUtil.isEmpty(goods.city)) {
                        ToastUtil.showShort(getWindow().getDecorView(), "请选择地址");
                        break;
                    }
                    if (TextUtil.isEmpty(goods.start_time)) {
                        ToastUtil.showShort(getWindow().getDecorView(), "请选择开始时间");
                        break;
                    }
                    if (TextUtil.isEmpty(goods.end_time)) {
                        ToastUtil.showShort(getWindow().getDecorView(), "请选择结束时间");
                        break;
                    }

                    String content = tv_content.getText().toString();
                    if (TextUtil.isEmpty(content)) {
                        ToastUtil.showShort(getWindow().getDecorView(), "请填写内容");
                        break;
                    }
                    goods.setContent(content);
                    // Counts uploaded images only; photos still compressing or uploading are not
                    // in models yet.
                    if (goods.models.size() == 0) {
                        ToastUtil.showShort(getWindow().getDecorView(), "请选择图片");
                        break;
                    }

                    if (goods.getSong() == null) {
                        ToastUtil.showShort(getWindow().getDecorView(), "请选择背景音乐");
                        break;
                    }

                    if (!chb_ok.isChecked()) {
                        ToastUtil.showShort(getWindow().getDecorView(), "请阅读并同意发布协议");
                        break;
                    }
                    // The thumb value is built by LC.buildImgPath from the stored upload names.
                    String localpath = LC.buildImgPath(goods.getModels());
                    params.put("userid", User.getInstance().getUid() + "");
                    params.put("con", goods.content);
                    params.put("starttime", goods.start_time);
                    params.put("endtime", goods.end_time);
                    params.put("address", goods.city);
                    params.put("cate_id", goods.cate_id);
                    // Sends the song's URL; its title was only shown in tv_song.
                    params.put("music", goods.getSong().getUrl());
                    params.put("thumb", localpath);
                    uploadInfo();
                    showLoadingDialog("正在上传.");
                    break;
            }
        }
    };

    private void uploadInfo() {
        showLoadingDialog("提交信息中...");
        // The answer arrives in pubItemResponse.
        SimpleJsonTask.create().request("User.PubItem", params, pubItemResponse);
    }

    /**
     * Success needs both a transport ret of 200 and a "code" of 0 inside the data JSON; then the
     * screen closes. Any other ret or code, or a JSON parse error, falls through to the failure
     * toast.
     */
    private IResponse pubItemResponse = new IResponse() {

        @Override
        public void onResponse(PhalApiClientResponse response) {
            dismissDialog();
            if (response.getRet() == 200) {
                try {

                    JSONObject obj = new JSONObject(response.getData());
                    int code = obj.getInt("code");
                    if (code == 0) {
                        ToastUtil.showShort(getWindow().getDecorView(), "发布成功");
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ToastUtil.showShort(getWindow().getDecorView(), "发布失败");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == RESULT_OK) {
            // A missing extra becomes an empty list, so the size check below is safe.
            backgroundImgs = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");

            if (backgroundImgs == null) {
                backgroundImgs = new ArrayList<PhotoModel>();
            }
            if (backgroundImgs.size() > 0) {
                showLoadingDialog("正在更新..");
                // The counter is raised by the whole batch before any task starts, so an upload
                // that ends early cannot bring it to zero while others are still pending. For
                // example, with 3 photos it goes 0 to 3, then 2, 1, 0, and only the last callback
                // closes the dialog.
                uploading += backgroundImgs.size();
                for (int i = 0; i < backgroundImgs.size(); i++) {

                    // Each photo is compressed on the shared thread pool, and its compressed path
                    // is then handed to the OSS upload.
                    CompressImageTask.create(new CompressImageTask.OnCompressEndListener() {
                        @Override
                        public void onCompressEnd(String path) {
                            AliyunOssExecutor.getInstance().upload("", path, new UOSSProgressCallback() {
                                @Override
                                public void onResponse(int code, String response) {
                                    // Every callback counts one upload done; the shared loading
                                    // dialog closes when the last one finishes.
                                    if (--uploading == 0) {
                                        dismissDialog();
                                    }
                                    //图片上传成功后
                                    try {
                                        // The parsed name is appended to goods, and the whole grid
                                        // is rebuilt from all models, not just the new one.
                                        goods.addModel(new PhotoModel(JsonParser.getFileName(response)));
                                        imageAdapter.clearAppendToList(LC.convertImageList(goods.getModels()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ToastUtil.showShort(getWindow().getDecorView(), "上传失败");
                                    }
                                }

                                @Override
                                public void onError(int code, String errorMsg) {
                                    // Failed uploads count down too, so the dialog still closes
                                    // when every upload in the batch has ended.
                                    if (--uploading == 0) {
                                        dismissDialog();
                                    }
                                    ToastUtil.showShort(getWindow().getDecorView(), "上传失败");
                                }
                            });
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, backgroundImgs.get(i).getOriginalPath());
                }
            }
        } else if (requestCode == 123 && resultCode == RESULT_OK) {
            if (data != null) {
                // The category id goes into goods for the "cate_id" parameter, and the name is
                // shown in tv_cate.
                Cate cate = (Cate) data.getSerializableExtra("data");
                goods.setCate_id(cate.id);
                tv_cate.setText(cate.name);
            }
        } else if (requestCode == 67 && resultCode == RESULT_OK) {
            if (data != null) {
                // The preview returns the photos still kept. onItemClick built that list as host
                // plus stored name, so endsWith compares a returned URL against a stored name.
                backgroundImgs = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
                if (backgroundImgs != null && backgroundImgs.size() > 0) {

                    // Removes each model whose name matches no returned photo. j-- makes up for
                    // the shift after remove(j). For example, with models [a, b, c] and a and c
                    // returned, b is removed at j=1, j drops back to 0, and the loop then checks c
                    // at index 1.
                    for (int j = 0; j < goods.getModels().size(); j++) {
                        boolean isContains = false;
                        for (int i = 0; i < backgroundImgs.size(); i++) {
                            if (backgroundImgs.get(i).getOriginalPath().endsWith(goods.getModels().get(j).getOriginalPath())) {
                                isContains = true;
                            }
                        }
                        if (!isContains) {
                            goods.getModels().remove(j);
                            j--;
                        }
                    }
                } else {
                    // A null or empty result means every image was removed, so the grid and the
                    // models are both emptied.
                    imageAdapter.clear();
                    goods.getModels().clear();
                }
                // The grid shows the returned list itself, in its host-prefixed form.
                imageAdapter.clearAppendToList(backgroundImgs);
            }

        } else if (requestCode == 222 && resultCode == RESULT_OK) {
            if (data != null) {
                Song song = (Song) data.getSerializableExtra("song");
                goods.setSong(song);
                // The whole Song is kept; its URL is posted later as "music".
                tv_song.setText(song.getTitle());
            }
        }
    }

    private void toAddPic() {

        // Remaining slots come from the item's images. For example, 2 uploaded gives key_max 4,
        // and 6 opens nothing.
        int size = max_img_size - goods.getModels().size();
        if (size > 0) {
            Intent tobg = new Intent(mContext, PhotoSelectorActivity.class);
            tobg.putExtra("key_max", size);
            startActivityForResult(tobg, 10);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The add cell opens the photo picker with the remaining slots; any other cell opens the
        // preview.
        if (parent.getAdapter().getItemViewType(position) == ImageAdapter.TYPE_ADD) {
            toAddPic();
        } else {
            Intent toPreView = new Intent(this, PhotoPreviewActivity.class);
            ArrayList<PhotoModel> models = new ArrayList<>();
            for (int j = 0, size = goods.getModels().size(); j < size; j++) {
                // Stored names are prefixed with the API host so that the preview gets full
                // addresses. The tapped position is passed so the preview opens at that image, and
                // the result comes back as code 67.
                models.add(new PhotoModel(PhalApiClient.getHost() + goods.getModels().get(j).getOriginalPath()));
            }

            toPreView.putExtra("photos", models);
            toPreView.putExtra("position", position);
            startActivityForResult(toPreView, 67);
        }
    }
}
