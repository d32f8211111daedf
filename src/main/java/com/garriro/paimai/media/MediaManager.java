package com.garriro.paimai.media;

import android.media.MediaPlayer;

import com.garriro.paimai.util.L;

/**
 * Plays one local audio file at a time (the auction's background music), looping until onStop.
 */
public class MediaManager {

    private static MediaManager instance;
    private MediaPlayer mediaPlayer;

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    /**
     * Stops whatever is playing, then plays the file at path from the start.
     */
    public void play(String path) {
        onStop();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // A file the player cannot open only leaves the room silent.
            L.e("play fail [" + path + "] " + e.getMessage());
            onStop();
        }
    }

    /**
     * Stops playing and releases the player.
     */
    public void onStop() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
