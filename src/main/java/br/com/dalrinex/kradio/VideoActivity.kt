package br.com.dalrinex.kradio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the current station's studio video in landscape. Leaving it returns RESULT_OK with
 * "video" = true, so MainActivity resumes the radio if it was playing.
 */
class VideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationLocker(this).lockLandscape()

        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setOnPreparedListener { videoView.start() }
        videoView.setVideoURI(Uri.parse(AppSettings.currentStation.studio))
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK, Intent().putExtra("video", true))
        super.onBackPressed()
    }
}
