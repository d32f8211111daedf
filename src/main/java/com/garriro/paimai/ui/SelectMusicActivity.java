/*
 * Lets the user pick a background music track from a two-level list of categories and songs. On
 * creation it requests User.GetMusic with no parameters, and the reply fills the category names
 * and a map from each name to its songs. The category adapter's setPosition posts a MusicCate
 * event on the default EventBus. onEvent answers that event by loading the category's songs into
 * the second list, so the category selection and the song list are linked only through this event.
 * Tapping a song returns it to the caller as the activity result and closes the screen.
 */
package com.garriro.paimai.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garriro.paimai.R;
import com.garriro.paimai.adapter.AdapterBase;
import com.garriro.paimai.adapter.ViewHolder;
import com.garriro.paimai.event.MusicCate;
import com.garriro.paimai.model.Song;
import com.garriro.paimai.net.sdk.IResponse;
import com.garriro.paimai.net.sdk.PhalApiClientResponse;
import com.garriro.paimai.net.sdk.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMusicActivity extends BaseLoginedActivity implements IResponse, AdapterView.OnItemClickListener {

    ListView mListCateName;
    private ArrayList<String> cates = new ArrayList<>();
    /**
     * Maps a category name to its songs. If a name is repeated in the reply, the later list
     * overwrites the earlier one, while cates keeps both entries.
     */
    private HashMap<String,  ArrayList<Song>> musics = new HashMap<>();
    ListView mListSongName;
    SongCateAdapter songCateAdapter;
    SongListAdapter songListAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_music);

        setBTitle("选择背景音乐");
        setIcon(R.mipmap.icon_back);

        mListCateName = findViewById(R.id.list_cate);
        mListSongName = findViewById(R.id.list_music);

        songCateAdapter = new SongCateAdapter();
        songListAdapter = new SongListAdapter();
        mListSongName.setAdapter(songListAdapter);

        mListCateName.setAdapter(songCateAdapter);
        mListCateName.setOnItemClickListener(this);
        mListSongName.setOnItemClickListener(this);

        SimpleJsonTask.create().request("User.GetMusic", null, this);
    }

    @Override
    public void onResponse(PhalApiClientResponse response) {
        // Replies with a ret other than 200 are ignored, and both lists stay empty.
        if (response.getRet()==200){
            try {
                JSONObject data = new JSONObject(response.getData());
                JSONArray info = data.getJSONArray("info");
                int size = info.length();
                for (int i=0; i<size; i++){
                    JSONObject cateobj = info.getJSONObject(i);
                    String cate_name = cateobj.optString("cate_name");
                    // getJSONArray throws if a category has no sdata array; parsing stops at that
                    // category, and categories already added stay.
                    JSONArray sdata = cateobj.getJSONArray("sdata");
                    int sdatasize = sdata.length();
                    ArrayList<Song> songs = new ArrayList<>();
                    for (int j=0; j<sdatasize; j++){
                        Song song = new Song();
                        JSONObject songObj = sdata.getJSONObject(j);
                        song.setCate_name(songObj.optString("cate_name"));
                        song.setTitle(songObj.optString("title"));
                        song.setUrl(songObj.optString("url"));
                        songs.add(song);
                    }
                    cates.add(cate_name);
                    musics.put(cate_name, songs);
                    // Runs inside the loop, so the adapter is refilled and category 0 reselected
                    // after every category. With three categories, three MusicCate events for the
                    // first category are posted, and the song list ends up showing category 0.
                    songCateAdapter.clearAppendToList(cates);
                    songCateAdapter.setPosition(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * EventBus delivers here only while this activity is registered on the default bus; the event
     * carries the category name used as the musics key.
     */
    @Subscribe
    public void onEvent(MusicCate event) {
        songListAdapter.clearAppendToList(musics.get(event.cate));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Both lists share this listener, and the view id tells a category tap from a song
            // tap.
            switch (parent.getId()) {
                case R.id.list_cate:
                    songCateAdapter.setPosition(position);
                    break;
                case R.id.list_music:
                    Intent result = new Intent();
                    // The caller reads the chosen song back under the key song with RESULT_OK.
                    result.putExtra("song", (Song)parent.getAdapter().getItem(position));
                    setResult(RESULT_OK, result);
                    finish();
                    break;
            }
    }

    /**
     * Category adapter that holds the selected index; changing the index both redraws the
     * highlight and broadcasts the category name.
     */
    public static class SongCateAdapter extends AdapterBase<String>{
        int select = 0;

        public int getPosition() {
            return select;
        }

        public void setPosition(int position) {
            this.select = position;
            // getItem needs a valid position; in this activity setPosition(0) is called only after
            // at least one category has been added.
            EventBus.getDefault().post(new MusicCate(getItem(position).toString()));
            notifyDataSetChanged();
        }

        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {
            if (convertView==null){
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_song_cate, parent, false);
            }
            TextView tv_cate = ViewHolder.get(convertView, R.id.tv_cate);
            tv_cate.setText(getItem(position).toString());
            ImageView img = ViewHolder.get(convertView, R.id.img_right);
            // The selected row gets the theme color and the arrow image, and other rows revert,
            // because recycled rows keep their previous styling.
            if (position == select){
                tv_cate.setTextColor(parent.getContext().getResources().getColor(R.color.color_theme));
                img.setVisibility(View.VISIBLE);
            } else {
                tv_cate.setTextColor(parent.getContext().getResources().getColor(R.color.txt_black_54));
                img.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Shows only each song's title; the click handler returns the Song object itself.
     */
    public static class SongListAdapter extends AdapterBase<Song> {

        @Override
        protected View getExView(int position, View convertView, ViewGroup parent) {
            if (convertView==null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_name, parent, false);
            }
            Song song = (Song) getItem(position);
            TextView tv_cate = ViewHolder.get(convertView, R.id.tv_cate);
            tv_cate.setText(song.getTitle());
            return convertView;
        }
    }
}
