/*
 * Shows the profile of the user whose id was given through setUid, as a column of labelled rows
 * for sex, phone, industry, address, work, interests, age and intro. onViewCreated finds the rows,
 * labels them and hides the phone row. It then sends "User.GetUserInfo" with the current user's
 * uid, and the viewed uid as refuid. The reply is copied into the datas map, and setData writes
 * each row's value, putting the placeholder 未设置 in place of empty values.
 */
package com.garriro.paimai.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.model.User;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.L;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoFragment extends BaseLoginedFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    View ll_sex;
    View ll_phone;
    View ll_address;
    View ll_work;
    View ll_interest;
    View ll_age;
    View ll_desc;
    View ll_cate;


    /**
     * Id of the profile to show; it has to be set before the view is created, because
     * onViewCreated sends it at once as refuid.
     */
    String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        L.e("msg");
        ll_sex = view.findViewById(R.id.ll_sex);
        ll_phone = view.findViewById(R.id.ll_phone);
        // The phone row is still filled by setData but stays hidden.
        ll_phone.setVisibility(View.GONE);
        ll_cate = view.findViewById(R.id.ll_cate);
        ll_address = view.findViewById(R.id.ll_address);
        ll_work = view.findViewById(R.id.ll_work);
        ll_interest = view.findViewById(R.id.ll_intrest);
        ll_age = view.findViewById(R.id.ll_age);
        ll_desc = view.findViewById(R.id.ll_desc);
        // initView reads the row fields, so it runs only after every findViewById above.
        initView();
        HashMap<String, String> param = new HashMap<>();
        param.put("uid", "" + User.getInstance().getUid());
        param.put("refuid", uid);
        SimpleJsonTask.create().request("User.GetUserInfo", param, iResponse);
    }

    /**
     * Latest profile values by key; each reply overwrites the entries it sets.
     */
    private HashMap<String, String> datas = new HashMap<>();
    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse phalApiClientResponse) {
            // LC.getInfo yields the info object or null; on null the rows keep only their labels.
            JSONObject info = LC.getInfo(getActivity(), phalApiClientResponse);
            if (info != null) {
                UserInfoFragment.this.datas.put("nick_name", info.optString("nick_name", "未设置"));
                UserInfoFragment.this.datas.put("phone", info.optString("phone", "未设置"));
                UserInfoFragment.this.datas.put("headimg", info.optString("headimg"));
                UserInfoFragment.this.datas.put("industry", info.optString("industry", "未设置"));
                UserInfoFragment.this.datas.put("address", info.optString("address", "未设置"));
                UserInfoFragment.this.datas.put("fans", String.valueOf(info.optInt("fans", 0)));
                UserInfoFragment.this.datas.put("uid", info.optString("uid"));
                // Sex is stored as the text that User.getSex produces from the raw value.
                UserInfoFragment.this.datas.put("sex", User.getSex(info.optString("sex")));
                UserInfoFragment.this.datas.put("is_follow", info.optString("is_follow", "0"));
                UserInfoFragment.this.datas.put("age", info.optString("age"));
                UserInfoFragment.this.datas.put("intro", info.optString("intro"));
                UserInfoFragment.this.datas.put("interest", info.optString("interest"));
                UserInfoFragment.this.datas.put("work", info.optString("work"));
                setData(datas);
            }
        }
    };

    /**
     * The first four setText calls are followed by setItemData on the same rows, so each row
     * finally shows its value after the empty check.
     */
    public void setData(HashMap<String, String> data) {

        ((TextView) ll_sex.findViewById(R.id.tv_content)).setText(data.get("sex"));
        ((TextView) ll_phone.findViewById(R.id.tv_content)).setText(data.get("phone"));
        ((TextView) ll_cate.findViewById(R.id.tv_content)).setText(data.get("industry"));
        ((TextView) ll_address.findViewById(R.id.tv_content)).setText(data.get("address"));

        setItemData(ll_sex, data, "sex");
        setItemData(ll_phone, data, "phone");
        setItemData(ll_cate, data, "industry");
        setItemData(ll_address, data, "address");
        setItemData(ll_work, data, "work");
        setItemData(ll_interest, data, "interest");
        setItemData(ll_age, data, "age");


        setItemData(ll_desc, data, "intro");
    }


    /**
     * Reads the value for key and writes it into the row's tv_content. For example, a map without
     * "age" gives null, which TextUtil.isEmpty treats as empty, so the age row shows 未设置.
     */
    private void setItemData(View ll, HashMap<String, String> data, String key) {
        String val = data.get(key);
        TextView view = ll.findViewById(R.id.tv_content);
        if (TextUtil.isEmpty(val)) {
            val = "未设置";
        }
        view.setText(val);
    }

    private void initView() {
        initLineInfo(ll_sex, "性别:");
        initLineInfo(ll_phone, "电话:");
        initLineInfo(ll_cate, "行业:");
        initLineInfo(ll_address, "地址:");
        initLineInfo(ll_work, "职业:");
        initLineInfo(ll_interest, "兴趣爱好:");
        initLineInfo(ll_age, "年龄:");
        initLineInfo(ll_desc, "个人简介:");
    }

    /**
     * Sets the row's tv_head label and makes icon_right INVISIBLE, so the icon is not drawn but
     * still takes up its space in the row.
     */
    private void initLineInfo(View ll, String text) {
        ((TextView) ll.findViewById(R.id.tv_head)).setText(text);
        ll.findViewById(R.id.icon_right).setVisibility(View.INVISIBLE);
    }

}
