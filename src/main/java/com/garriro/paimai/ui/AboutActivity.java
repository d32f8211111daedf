package com.garriro.paimai.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garriro.paimai.R;
import com.garriro.paimai.util.Utils;

public class AboutActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setBTitle("版本简介");
        setIcon(R.mipmap.icon_back);
        // Views are looked up only after setContentView; an earlier lookup would return null.
        tv_version = findViewById(R.id.tv_version);
        tv_desc = findViewById(R.id.tv_desc);
        tv_version.setText("当前版本:"+Utils.getVersionStr(this));
        sdv_img = findViewById(R.id.sdv_img);
        sdv_img.setImageURI(Uri.parse("res://com.garriro.paimai/2130903096"));
    }

    SimpleDraweeView sdv_img;
    TextView tv_version;
    TextView tv_desc;
}
