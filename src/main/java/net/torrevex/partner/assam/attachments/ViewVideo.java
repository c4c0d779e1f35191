/*
 * Activity that plays the video whose path comes in the launching intent's videoFilePath extra. It
 * adds standard playback controls and starts playing as soon as it is created.
 */
package net.torrevex.partner.assam.attachments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import net.torrevex.partner.assam.R;

public class ViewVideo extends Activity {

    private String videoPath;
    VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        System.gc();
        Bundle extras = getIntent().getExtras();
        videoPath = extras.getString("videoFilePath");
        setContentView(R.layout.activity_video_view);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setVideoPath(videoPath);
        // The MediaController attaches to the video view and supplies play, pause and seek
        // controls.
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.start();
    }
}
