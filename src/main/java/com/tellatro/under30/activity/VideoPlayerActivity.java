/*
 * Plays the video named by the "url" intent extra in a VideoView with a MediaController. Playback
 * starts once the video is prepared, and the activity finishes when playback completes. An empty
 * or missing URL only shows a toast and sets no path.
 */
package com.tellatro.under30.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.tellatro.under30.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private final String TAG = VideoPlayerActivity.class.getSimpleName();
    private VideoView mVideoView;
    private MediaController mMediaController;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
        String url = getIntent().getStringExtra("url");
        mVideoView = (VideoView) findViewById(R.id.activity_video_player);

        if(TextUtils.isEmpty(url)){
            Toast.makeText(this, "Can not play an empty video url", Toast.LENGTH_SHORT).show();
        }else{
            mVideoView.setVideoPath(url);
        }

        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Every error code returns false, so VideoView applies its own default error handling.
		switch (what) {
			default:
				return false;
		}
	}

	@Override
	protected void onPause() {
        // Playback is paused when the activity leaves the foreground and resumed again in
        // onResume.
        mVideoView.pause();
        super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
        mVideoView.start();
	}

	@Override
	protected void onResume() {
        mVideoView.resume();
        super.onResume();
	}
}
