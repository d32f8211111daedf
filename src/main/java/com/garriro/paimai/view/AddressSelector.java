/*
 * Shows a bottom-anchored province and city picker dialog whose data comes from the
 * "User.GetAreas" request sent in the constructor. The response callback fills a province list and
 * a province-to-cities map, loads the province picker, and either dismisses the loading view or
 * shows a failure. Picking a province reloads the city picker from the map, and picking a city
 * records it. The dialog must be built before initView looks up its views, and both must come
 * before the request, because the callback uses those views.
 */
package com.garriro.paimai.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;
import com.garriro.paimai.util.L;
import com.garriro.paimai.view.timeselector.Utils.ScreenUtil;
import com.garriro.paimai.view.timeselector.view.PickerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressSelector implements View.OnClickListener {
    private Dialog seletorDialog;
    private TextView tv_cancel;
    private TextView tv_select;
    private Context context;
    private PickerView.onSelectListener onSelectListener;
    /**
     * Maps each province name to its city names; it is rebuilt on every successful response.
     */
    private HashMap<String, ArrayList<String>> citiesByProvince = new HashMap<>();
    private ArrayList<String> provinces = new ArrayList<>();
    private PickerView pickProvince;
    private PickerView pickCity;
    private String province;
    private String city;


    public AddressSelector(Context context, ArrayList<String> provinces,
                           HashMap<String, ArrayList<String>> citiesByProvince, PickerView.onSelectListener onSelectListener) {
        this.context = context;
        this.onSelectListener = onSelectListener;
        initDialog();
        initView();
        SimpleJsonTask.create().request("User.GetAreas", null, iResponse);
    }

    ULoadingView uloading_view;
    IResponse iResponse = new IResponse() {
        @Override
        public void onResponse(PhalApiClientResponse response) {
            // Only a transport status of 200 with a body code of 0 fills the pickers; every other
            // outcome, including a JSONException, reaches the failure message at the end.
            if (response.getRet() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getData());
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // Cleared first so that a repeated response replaces the data instead of
                        // appending to it.
                        provinces.clear();
                        citiesByProvince.clear();
                        // Each info entry holds a name and a city array of named objects, e.g.
                        // {"name":"A","city":[{"name":"A1"},{"name":"A2"}]} maps province A to
                        // [A1, A2]. A repeated province name is listed twice, but the map keeps
                        // only the later cities.
                        JSONArray infoArray = jsonObject.getJSONArray("info");
                        int size = infoArray.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject pObject = infoArray.getJSONObject(i);
                            String name = pObject.optString("name");
                            provinces.add(name);
                            JSONArray citysArray = pObject.getJSONArray("city");
                            int cityCount = citysArray.length();
                            ArrayList<String> cityNames = new ArrayList<String>();
                            for (int j = 0; j < cityCount; j++) {
                                JSONObject cObject = citysArray.getJSONObject(j);
                                cityNames.add(cObject.optString("name"));
                            }
                            citiesByProvince.put(name, cityNames);
                        }
                        L.e(provinces.toString());
                        L.e(citiesByProvince.toString());
                        if (provinces.size() > 0) {
                            pickProvince.setData(provinces);
                            pickProvince.setSelected(0);
                        }
                        // Returning here keeps the success path away from the failure call below.
                        uloading_view.dismiss();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            uloading_view.fail("加载失败..");
        }
    };

    public void setOnSelectListener(PickerView.onSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void show() {
        if (seletorDialog != null) {
            seletorDialog.show();
        }

    }


    /**
     * Wires both buttons to onClick and links the pickers so that the province choice drives the
     * city list.
     */
    private void initView() {
        uloading_view = seletorDialog.findViewById(R.id.uloading_view);
        tv_cancel = seletorDialog.findViewById(R.id.tv_cancel);
        tv_select = seletorDialog.findViewById(R.id.tv_select);
        tv_cancel.setOnClickListener(this);
        tv_select.setOnClickListener(this);
        pickProvince = seletorDialog.findViewById(R.id.province_pv);
        pickCity = seletorDialog.findViewById(R.id.city_pv);
        pickProvince.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                ArrayList<String> cities = citiesByProvince.get(text);
                // A province with no cities leaves the city picker and the stored province as they
                // were.
                if (cities != null && cities.size() > 0) {
                    pickCity.setData(cities);
                    pickCity.setSelected(0);
                    province = text;
                }
                L.e("pickProvince onSelect=" + text);
            }
        });
        pickCity.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                city = text;
                L.e("pickCity onSelect=" + text);
            }
        });
    }

    /**
     * Because of setCancelable(false), back presses and outside touches do not close the dialog;
     * only the two buttons do. The window is pinned to the bottom at full screen width.
     */
    private void initDialog() {
        if (seletorDialog == null) {
            seletorDialog = new Dialog(context, R.style.time_dialog);
            seletorDialog.setCancelable(false);
            seletorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            seletorDialog.setContentView(R.layout.dialog_address_selector);


            Window window = seletorDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ScreenUtil.getInstance(context).getScreenWidth();
            window.setAttributes(lp);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_select:
                // Until the areas have loaded (setSelected(0) then reports the first province and
                // city), province and city are null, and the text becomes "null null".
                if (onSelectListener != null)
                    onSelectListener.onSelect(province + " " + city);
                // falls through: selecting also closes the dialog
            case R.id.tv_cancel:
                if (seletorDialog != null) seletorDialog.dismiss();
                break;
        }
    }
}
