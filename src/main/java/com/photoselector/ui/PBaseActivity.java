/*
 * A base activity that, on creation on Android 6.0 and later, checks six permissions and asks for
 * each missing one in its own request, with request codes 101 to 106. Results go straight to the
 * superclass, so a subclass that needs to react to a grant or denial must override
 * onRequestPermissionsResult.
 */
package com.photoselector.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

public class PBaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permission requests exist only from API 23. Below that, manifest permissions are
        // granted at install and no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, 101);
            }
            // INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE are normal permissions, granted
            // at install once declared in the manifest, so these checks pass and no request is
            // sent.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.INTERNET};
                requestPermissions(permissions, 102);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 103);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_NETWORK_STATE};
                requestPermissions(permissions, 104);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_WIFI_STATE};
                requestPermissions(permissions, 105);
            }
            // READ_PHONE_STATE is a dangerous permission like the storage ones, so it prompts the
            // user when missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                requestPermissions(permissions, 106);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // No request code is handled here; the codes only tell a subclass which permission a
        // result belongs to.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
