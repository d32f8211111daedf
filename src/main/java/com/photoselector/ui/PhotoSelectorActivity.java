/*
 * Lists the device's image paths from MediaStore in `photos` and shows them in a grid through
 * PhotoAdapter. It keeps a second list, `selected`, that holds the ticked models in the order they
 * were ticked. onItemClick changes a model's checked flag and its membership in `selected`
 * together, then rebinds the grid and the ok button. loadPhotos runs once at creation and again
 * when permission request 101 comes back granted. The ok button hands `selected` back to the
 * caller.
 */
package com.photoselector.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.garriro.paimai.R;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the device's photos (MediaStore.Images, newest first) in a grid. A tap ticks or unticks a
 * photo, up to the intent extra "key_max" photos (default 1). "完成" returns RESULT_OK with the
 * extra "photos": an ArrayList<PhotoModel> of the ticked photos' file paths, in the order they
 * were ticked. Back or "返回" returns RESULT_CANCELED without data.
 */
public class PhotoSelectorActivity extends PBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Upper bound on selected.size(), checked only when ticking; with "key_max" 0 every tap on an
     * unticked photo shows the limit toast.
     */
    private int max;
    /**
     * Backing list of the grid: grid position i shows photos.get(i). loadPhotos refills it.
     */
    private ArrayList<PhotoModel> photos = new ArrayList<>();
    /**
     * Unticking removes by PhotoModel.equals, that is by path, not by identity.
     */
    private ArrayList<PhotoModel> selected = new ArrayList<>();
    private PhotoAdapter adapter;
    private TextView btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which adds the content; Android refuses window features
        // after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoselector);
        max = getIntent().getIntExtra("key_max", 1);

        btn_ok = findViewById(R.id.ps_btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("photos", selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.ps_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        GridView gv_photos = findViewById(R.id.ps_gv_photos);
        // Shown while `photos` is empty, for example before the storage permission is granted.
        gv_photos.setEmptyView(findViewById(R.id.ps_tv_empty));
        adapter = new PhotoAdapter();
        gv_photos.setAdapter(adapter);
        gv_photos.setOnItemClickListener(this);

        // Needs btn_ok to be found first; it starts as "完成(0/1)" and disabled with the default
        // max.
        updateOkButton();
        // Must come after the adapter is created, since loadPhotos ends with
        // adapter.notifyDataSetChanged().
        loadPhotos();
    }

    /**
     * Reads the paths of the device's images. Without the storage permission the query fails and
     * the grid stays empty until the permission asked for by PBaseActivity (request 101) is
     * granted.
     */
    private void loadPhotos() {
        // Cleared so that the second load, after a grant, does not append the same paths again.
        photos.clear();
        Cursor cursor = null;
        try {
            // The projection has only the DATA column, so getString(0) below reads the file path.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Rows without a path are skipped rather than shown as broken cells.
                    if (path != null) {
                        photos.add(new PhotoModel(path));
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released whether or not reading threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs even after a refused query, so the grid shows its empty view.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and only for request 101; any other request or a
        // denial leaves the grid as it is.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPhotos();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhotoModel model = photos.get(position);
        // Unticking is always allowed, even at the limit. With max 3 and three photos ticked,
        // tapping a ticked one drops the count to 2, while tapping an unticked one shows the toast
        // and changes nothing.
        if (model.isChecked()) {
            model.setChecked(false);
            selected.remove(model);
        } else if (selected.size() >= max) {
            Toast.makeText(this, "最多选择" + max + "张图片", Toast.LENGTH_SHORT).show();
            // Returns before the refresh, since nothing changed.
            return;
        } else {
            model.setChecked(true);
            selected.add(model);
        }
        // Rebinds every visible cell so the checkboxes follow the models' flags.
        adapter.notifyDataSetChanged();
        updateOkButton();
    }

    private void updateOkButton() {
        // For example, two ticked with max 9 reads "完成(2/9)".
        btn_ok.setText("完成(" + selected.size() + "/" + max + ")");
        // Disabled at zero, so "完成" never returns an empty list.
        btn_ok.setEnabled(selected.size() > 0);
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their old content, so the image and the checkbox below are set
            // on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photoselector, parent, false);
            }
            PhotoModel model = photos.get(position);
            SimpleDraweeView sdv = convertView.findViewById(R.id.ps_item_img);
            // Square cells. The controller below passes the view's current controller as the old
            // one, so a recycled cell can reuse it.
            sdv.setAspectRatio(1f);
            // decoded at thumbnail size, not at the photo's full size
            sdv.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(sdv.getController())
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(model.getOriginalPath())))
                            .setResizeOptions(new ResizeOptions(200, 200))
                            .build())
                    .build());
            CheckBox cb = convertView.findViewById(R.id.ps_item_cb);
            // Display only: the tick comes from the model, which the grid's item click changes.
            cb.setChecked(model.isChecked());
            return convertView;
        }
    }
}
