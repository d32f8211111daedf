/*
 * Shows the logged-in user's profile as rows of titles and values, and each row opens its own
 * editor: a text screen, a picker, a dialog or a photo selector. Every edit clears the shared
 * params map and puts in one field. This happens both in onActivityResult and in the picker
 * callbacks. It then calls updateInfo, which adds userid and sends User.SetUserinfo. On a
 * successful reply, iResponse reloads the User singleton from the returned info object and redraws
 * every row through updateUi. Photos are compressed on the thread pool and uploaded to OSS first,
 * and only the stored file name parsed from the upload reply is sent to the server.
 */
package com.garriro.paimai.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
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
 * Row clicks go through the llClicked field, while this class's own onItemClick serves only the
 * background image grid.
 */
public class EditUserInfoActivity extends BaseLoginedActivity implements AdapterView.OnItemClickListener {
    private LinearLayout ll_header, ll_nickname, ll_password, ll_sex, ll_category, ll_area, ll_phone, ll_identify, ll_bg, ll_cash_account_bank, ll_cash_account_wx;
    private LinearLayout ll_birthday, ll_interest, ll_work, ll_desc;
    /**
     * Request parameters shared by every edit. Each handler clears the map first, so only the
     * edited field plus userid is sent.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Holds the photos kept on the preview screen (request 67); that branch replaces the whole
     * list and hands it to the grid adapter.
     */
    private ArrayList<PhotoModel> backgroundImgs = new ArrayList<>();
    /**
     * With a limit of 1, toAddPic() only opens the picker while the user has no background.
     */
    public static final int max_img_size = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        setBTitle("用户信息");
        setIcon(R.mipmap.icon_back);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setIcon(R.mipmap.icon_back);

        ll_header = findViewById(R.id.ll_header);
        ll_nickname = findViewById(R.id.ll_nickname);
        ll_password = findViewById(R.id.ll_password);
        ll_sex = findViewById(R.id.ll_sex);
        ll_category = findViewById(R.id.ll_category);
        ll_area = findViewById(R.id.ll_area);
        ll_phone = findViewById(R.id.ll_phone);
        ll_identify = findViewById(R.id.ll_identify);
        ll_bg = findViewById(R.id.ll_bg);
        ll_cash_account_bank = findViewById(R.id.ll_cash_account_bank);
        ll_cash_account_wx = findViewById(R.id.ll_cash_account_wx);
        ll_cash_account_wx.setVisibility(View.GONE);
        ll_phone.findViewById(R.id.icon_right).setVisibility(View.INVISIBLE);

        ll_header.setOnClickListener(llClicked);
        ll_nickname.setOnClickListener(llClicked);
        ll_password.setOnClickListener(llClicked);
        ll_sex.setOnClickListener(llClicked);
        ll_category.setOnClickListener(llClicked);
        ll_category.setVisibility(View.GONE);
        ll_area.setOnClickListener(llClicked);
        ll_phone.setOnClickListener(llClicked);
        ll_identify.setOnClickListener(llClicked);
        ll_bg.setOnClickListener(llClicked);

        ll_birthday = findViewById(R.id.ll_birthday);
        ll_interest = findViewById(R.id.ll_interest);
        ll_work = findViewById(R.id.ll_work);
        ll_desc = findViewById(R.id.ll_desc);

        ll_birthday.setOnClickListener(llClicked);
        ll_interest.setOnClickListener(llClicked);
        ll_work.setOnClickListener(llClicked);
        ll_desc.setOnClickListener(llClicked);
        ll_cash_account_bank.setOnClickListener(llClicked);

        // The adapter works in TYPE_SHOW mode, and onItemClick checks each item's view type to
        // tell the add tile from a stored photo.
        grid_imgs = findViewById(R.id.grid_imgs);
        imageAdapter = new ImageAdapter(ImageAdapter.TYPE_SHOW);
        grid_imgs.setAdapter(imageAdapter);
        grid_imgs.setOnItemClickListener(this);

        // updateUi runs last because it fills imageAdapter, which is created just above.
        updateUi();
    }

    /**
     * Fills every row from the User singleton, and is called again after each successful save so
     * the screen matches the server's reply. Category and area fall back to the "not set" text
     * only on null, while work, interest, age and intro use TextUtil.isEmpty.
     */
    private void updateUi() {
        initContent(ll_nickname, "昵称", User.getInstance().getNickname());
        initContent(ll_password, "密码", "点击修改密码");
        initContent(ll_sex, "性别", User.getInstance().getSex());
        initContent(ll_category, "行业", User.getInstance().getCate() == null ? "未设置" : User.getInstance().getCate());
        initContent(ll_area, "地区", User.getInstance().getAddress() == null ? "未设置" : User.getInstance().getAddress());
        initContent(ll_phone, "电话", User.getInstance().getPhone());
        // An is_rz of 1 shows verified; any other value shows unverified.
        initContent(ll_identify, "身份验证", User.getInstance().getIs_rz() == 1 ? "已验证" : "未验证");

        SimpleDraweeView img_admin_logo = findViewById(R.id.img_admin_logo);

        LC.displayImage(img_admin_logo, User.getInstance().getHeadimg(), true, 100, 100);

        // The grid is rebuilt from the user's stored background list on every redraw, replacing
        // what it showed before.
        imageAdapter.clearAppendToList(User.getInstance().getBackimg());

        initContent(ll_cash_account_bank, "银行账号", User.getInstance().getIsSetBankAccount() == 1 ? "已设置" : "未设置");
        initContent(ll_cash_account_wx, "微信账号", User.getInstance().getIsSetWeixinAccount() == 1 ? "已设置" : "未设置");

        initContent(ll_work, "职业", TextUtil.isEmpty(User.getInstance().getWork()) ? "未设置" : User.getInstance().getWork());
        initContent(ll_interest, "兴趣爱好", TextUtil.isEmpty(User.getInstance().getInterest()) ? "未设置" : User.getInstance().getInterest());
        initContent(ll_birthday, "年龄", TextUtil.isEmpty(User.getInstance().getAge()) ? "未设置" : User.getInstance().getAge());
        initContent(ll_desc, "个人简介", TextUtil.isEmpty(User.getInstance().getIntro()) ? "未设置" : User.getInstance().getIntro());
    }

    /**
     * Each startActivityForResult request code here selects a branch in onActivityResult: 2
     * nickname, 5 category, 9 background, 10 avatar, 301 interest, 302 work, 303 intro. The area,
     * sex and birthday pickers return in place and call updateInfo straight from their callbacks.
     */
    View.OnClickListener llClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_header:// 头像
                    Intent toPic = new Intent(mContext, PhotoSelectorActivity.class);
                    // Limits the selector to one photo; case 10 in onActivityResult uploads only
                    // the first photo returned.
                    toPic.putExtra("key_max", 1);
                    startActivityForResult(toPic, 10);
                    break;
                case R.id.ll_bg:// 背景
                    toAddPic();
                    break;
                case R.id.ll_nickname: // 昵称
                    Intent toEditNickname = new Intent(mContext, EditTextActivity.class);
                    // The text editor returns its value in the "result" extra, which case 2 reads.
                    // Length limits differ by field: 20 here, then 60, 30 and 150 for interest,
                    // work and intro.
                    toEditNickname.putExtra("maxLength", 20);
                    toEditNickname.putExtra("text", User.getInstance().getNickname());
                    toEditNickname.putExtra("title", "修改昵称");
                    startActivityForResult(toEditNickname, 2);
                    break;
                case R.id.ll_category:// 行业
                    startActivityForResult(new Intent(mContext, CategoryActivity.class), 5);
                    break;
                case R.id.ll_area:// 地区
                    // The picked address text is sent as is under "address", with the map cleared
                    // first so no earlier field goes along.
                    AddressSelector addressSelector = new AddressSelector(mContext, null, null, new PickerView.onSelectListener() {
                        @Override
                        public void onSelect(String text) {
                            params.clear();
                            params.put("address", text);
                            updateInfo();
                        }
                    });
                    addressSelector.show();
                    break;
                case R.id.ll_identify:// 身份验证
                    if (User.getInstance().getIs_rz() == 0) {
                        // Only an is_rz of exactly 0 opens verification; any other value shows a
                        // toast instead.
                        startActivity(IdentificationActivity.class);
                    } else {
                        ToastUtil.showShort(getWindow().getDecorView(), "身份已验证，无需再次验证");
                    }
                    break;
                case R.id.ll_sex:
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle("设置性别");
                    //    指定下拉列表的显示数据
                    final String[] sexes = {"男", "女"};
                    //    设置一个下拉的列表选择项
                    builder.setItems(sexes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            params.clear();
                            // which is the 0-based index into sexes, so the first item sends "1"
                            // and the second sends "2".
                            params.put("sex", String.valueOf(which + 1));
                            updateInfo();
                        }
                    });
                    builder.show();
                    break;
                case R.id.ll_cash_account_bank:
                    startActivity(AddBankAccountActivity.class);
                    break;
                // 更多
                case R.id.ll_birthday: //生日
                    // The birthday range runs from the fixed start to the current time, formatted
                    // with LC.DATE_FORMAT, and YMD mode limits the choice to a date. The picked
                    // string is sent as "birthday", while the row shows the age taken from the
                    // server's reply.
                    TimeSelector timeSelector = new TimeSelector(mContext, new TimeSelector.ResultHandler() {
                        @Override
                        public void handle(String time) {
                            params.clear();
                            params.put("birthday", time);
                            updateInfo();
                        }
                    }, "1948-01-01 00:00:00", Utils.format(System.currentTimeMillis(), LC.DATE_FORMAT));
                    timeSelector.setMode(TimeSelector.MODE.YMD);
                    timeSelector.setTitle("请选择生日");
                    timeSelector.show();
                    break;
                case R.id.ll_interest: // 爱好
                    Intent toEditInterest = new Intent(mContext, EditTextActivity.class);
                    toEditInterest.putExtra("maxLength", 60);
                    toEditInterest.putExtra("text", User.getInstance().getInterest());
                    toEditInterest.putExtra("title", "兴趣爱好");
                    startActivityForResult(toEditInterest, 301);
                    break;
                case R.id.ll_work: // 职业
                    Intent toEditWork = new Intent(mContext, EditTextActivity.class);
                    toEditWork.putExtra("maxLength", 30);
                    toEditWork.putExtra("text", User.getInstance().getWork());
                    toEditWork.putExtra("title", "职业");
                    startActivityForResult(toEditWork, 302);
                    break;
                case R.id.ll_desc: //简介
                    Intent toEditDesc = new Intent(mContext, EditTextActivity.class);
                    toEditDesc.putExtra("maxLength", 150);
                    toEditDesc.putExtra("text", User.getInstance().getIntro());
                    toEditDesc.putExtra("title", "个人简介");
                    startActivityForResult(toEditDesc, 303);
                    break;
                case R.id.ll_password:
                    // Request code 6 has no case in onActivityResult, so nothing is sent when the
                    // password screen returns.
                    startActivityForResult(new Intent(mContext, FindPasswordActivity.class), 6);
                    break;
            }
        }
    };

    private void toAddPic() {
        // Slots left before the limit, counting the user's stored backgrounds. For example, 1 - 0 =
        // 1 opens the picker for one photo, and 1 - 1 = 0 opens nothing.
        int size = max_img_size - User.getInstance().getBackimg().size();
        if (size > 0) {
            Intent tobg = new Intent(mContext, PhotoSelectorActivity.class);
            tobg.putExtra("key_max", size);
            startActivityForResult(tobg, 9);
        }
    }

    /**
     * Sets the row's title and then its value through setContent.
     */
    public void initContent(LinearLayout ll, String title, String content) {
        TextView tv_head = ll.findViewById(R.id.tv_head);
        if (tv_head != null) {
            // Appending "" turns a null title or value into the text "null" instead of passing
            // null to setText; a row without the expected TextView is skipped.
            tv_head.setText(title + "");
        }
        setContent(ll, content);
    }

    public void setContent(LinearLayout ll, String content) {
        TextView tv_content = ll.findViewById(R.id.tv_content);
        if (tv_content != null) {
            tv_content.setText(content + "");
        }
    }

    /**
     * Read by case 10 of onActivityResult, which starts the avatar upload only while this field is
     * null.
     */
    MDMsgDialog mdMsgDialog;

    GridView grid_imgs;
    ImageAdapter imageAdapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and super.onActivityResult is called afterward in
        // every case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:// 获取昵称
                    if (data != null) {
                        String nick = data.getStringExtra("result");
                        params.clear();
                        params.put("nick_name", nick);
                        updateInfo();
                    }
                    break;
                case 5: // 获取行业
                    if (data != null) {
                        // The category screen returns a serialized Cate under "data", and only its
                        // name is sent, as "industry".
                        Cate cate = (Cate) data.getSerializableExtra("data");
                        params.clear();
                        params.put("industry", cate.getName());
                        updateInfo();
                    }
                    break;
                case 10: {
                    // The photo selector returns its picks as a PhotoModel list under the "photos"
                    // extra.
                    ArrayList<PhotoModel> photoModels = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
                    if (photoModels != null && photoModels.size() > 0) {
                        final PhotoModel p = photoModels.get(0);
                        if (mdMsgDialog == null) {
                            showLoadingDialog("正在更新数据..");
                            // Chain: compress the original file on THREAD_POOL_EXECUTOR, upload
                            // the compressed path to OSS, parse the stored file name from the
                            // reply and send it as "headimg". The loading dialog closes in
                            // iResponse after the save, or in onError if the upload fails.
                            CompressImageTask.create(new CompressImageTask.OnCompressEndListener() {
                                @Override
                                public void onCompressEnd(String filePath) {
                                    AliyunOssExecutor.getInstance().upload("", filePath, new UOSSProgressCallback() {
                                        @Override
                                        public void onResponse(int code, String response) {
                                            // The map is cleared inside the callback, right before
                                            // it is filled, because the same map serves every edit
                                            // and the upload finishes some time later.
                                            params.clear();
                                            try {
                                                params.put("headimg", JsonParser.getFileName(response));
                                                updateInfo();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(int errCode, String errorMsg) {
                                            dismissDialog();
                                        }
                                    });
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p.getOriginalPath());
                        }
                    }
                    break;
                }
                case 9: {// 增加背景
                    // A missing list is treated as empty, so nothing is uploaded and no dialog
                    // opens.
                    ArrayList<PhotoModel> models = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
                    if (models == null) {
                        models = new ArrayList<>();
                    }
                    if (models.size() > 0) {
                        showLoadingDialog("正在更新..");
                        // Each photo gets its own compress-and-upload chain. Each successful
                        // upload appends to the user's list and resends the whole list as "bgimg"
                        // through LC.buildImgPath. For example, with two photos the first reply
                        // sends a list of one and the second a list of two.
                        for (int i = 0; i < models.size(); i++) {
                            CompressImageTask.create(new CompressImageTask.OnCompressEndListener() {
                                @Override
                                public void onCompressEnd(String filePath) {
                                    AliyunOssExecutor.getInstance().upload("", filePath, new UOSSProgressCallback() {
                                        @Override
                                        public void onResponse(int code, String response) {
                                            // The dialog closes as soon as an upload replies,
                                            // before the save request is sent.
                                            dismissDialog();
                                            params.clear();
                                            try {
                                                String path = JsonParser.getFileName(response);
                                                User.getInstance().addBgImg(new PhotoModel(path));
                                                params.put("bgimg", LC.buildImgPath(User.getInstance().getBackimg()));
                                                updateInfo();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(int errCode, String errorMsg) {
                                            dismissDialog();
                                        }
                                    });
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, models.get(i).getOriginalPath());
                        }
                    }
                }
                break;
                // The preview returns the photos the user kept. A stored background stays only if
                // some returned path ends with its stored path, which works because onItemClick
                // built those paths as host plus stored path. For example, stored "a.jpg" matches
                // a returned host+"a.jpg"; if no returned path ends with "a.jpg", the stored entry
                // is removed.
                case 67: {// 从预览中 更新
                    if (data != null) {
                        backgroundImgs = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");// 保存剩余图片
                        if (backgroundImgs != null && backgroundImgs.size() > 0) {
                            for (int j = 0; j < User.getInstance().getBackimg().size(); j++) {
                                boolean isContains = false;
                                for (int i = 0; i < backgroundImgs.size(); i++) {
                                    if (backgroundImgs.get(i).getOriginalPath().endsWith(User.getInstance().getBackimg().get(j).getOriginalPath())) {
                                        isContains = true;
                                    }
                                }
                                if (!isContains) {
                                    User.getInstance().getBackimg().remove(j);
                                    // the next image moved into slot j
                                    j--;
                                }
                            }
                        } else {
                            // An empty or missing list means every photo was removed, so both the
                            // adapter and the stored list are emptied.
                            imageAdapter.clear();
                            User.getInstance().getBackimg().clear();
                        }
                        imageAdapter.clearAppendToList(backgroundImgs);
                        params.clear();
                        // The remaining stored list, possibly empty, is resent as "bgimg" so the
                        // server matches the preview result.
                        params.put("bgimg", LC.buildImgPath(User.getInstance().getBackimg()));
                        updateInfo();
                    }
                }
                break;
                case 301: // 获取兴趣爱好
                    if (data != null) {
                        String interest = data.getStringExtra("result");
                        params.clear();
                        params.put("interest", interest);
                        updateInfo();
                    }
                    break;
                case 302:// 获取工作
                    if (data != null) {
                        String work = data.getStringExtra("result");
                        params.clear();
                        params.put("work", work);
                        updateInfo();
                    }
                    break;
                case 303:// 个人简介
                    if (data != null) {
                        String intro = data.getStringExtra("result");
                        params.clear();
                        params.put("intro", intro);
                        updateInfo();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds userid to the single field the caller has just put in, so callers must clear and fill
     * params before calling. The request runs asynchronously, and its reply goes to iResponse.
     */
    private void updateInfo() {
        params.put("userid", User.getInstance().getUid() + "");
        SimpleJsonTask.create().request("User.SetUserinfo", params, iResponse);
    }

    /**
     * Closes any dialog on every reply. Only ret 200 with LC.isOk returning 0 counts as success:
     * it shows a toast, reloads User from data.info and redraws. Any other reply shows no message.
     * If parsing info fails, the stack trace is printed and updateUi still redraws from the
     * current User.
     */
    private IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse clientResponse) {
            dismissDialog();
            if (clientResponse.getRet() == 200) {
                int isOK = LC.isOk(clientResponse);
                if (isOK == 0) {
                    ToastUtil.showShort(getWindow().getDecorView(), "修改成功");
                    try {
                        JSONObject result = new JSONObject(clientResponse.getData());
                        User.getInstance().saveFromJson(result.getJSONObject("info"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateUi();
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter().getItemViewType(position) == ImageAdapter.TYPE_ADD) {
            toAddPic();
        } else {
            Intent toPreView = new Intent(this, PhotoPreviewActivity.class);
            ArrayList<PhotoModel> models = new ArrayList<>();
            int size = User.getInstance().getBackimg().size();
            for (int i = 0; i < size; i++) {
                models.add(new PhotoModel(PhalApiClient.getHost() + User.getInstance().getBackimg().get(i).getOriginalPath()));
            }
            toPreView.putExtra("photos", models);
            startActivityForResult(toPreView, 67);
        }
    }
}
