package com.lorlavel.tplib.view.multimedia;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.view.BaseActivity;

/**
 * Plays the video message the viewing intent names, with the standard playback controls, and
 * closes when it ends or cannot be played.
 */
public abstract class BaseVideoPlayerActivity extends BaseActivity {

    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getActivityHelper().setHasTitle(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_player);

        Uri uri = getIntent().getData();
        if (uri == null) {
            popActivity();
            return;
        }

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                popActivity();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(BaseVideoPlayerActivity.this, R.string.video_cannot_play, Toast.LENGTH_LONG).show();
                popActivity();
                return true;
            }
        });
        videoView.setVideoURI(uri);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }
}
