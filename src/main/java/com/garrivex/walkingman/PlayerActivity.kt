/*
 * Runs the walk screen. onCreate reads the intent extras and loads the video once the YouTube view
 * reports its player ready. A tap on the radio label steps through the stations on one shared
 * MediaPlayer, which playRadio resets and prepares asynchronously; the prepared listener then
 * starts it, so reset has to come before each new data source. Back returns whether the rate-us
 * dialog may still be shown. onDestroy adds the time on screen to the app-wide interstitial
 * counter before releasing the player.
 */
package com.garrivex.walkingman

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import com.garrivex.walkingman.application.MyApp
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackRate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import kotlinx.android.synthetic.main.activity_player.*

// Plays the city's video as HomeActivity's extras say, with the city's radio stations beside it.
class PlayerActivity : AppCompatActivity() {

    private val radioPlayer = MediaPlayer()
    private lateinit var radioUrl: List<String>
    private var station = 0
    // Elapsed-realtime milliseconds at creation; onDestroy subtracts this to get how long the walk
    // ran.
    private var shownAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        shownAt = SystemClock.elapsedRealtime()
        radioUrl = intent.getStringArrayListExtra("radioUrl")!!
        val radioNames = intent.getStringArrayListExtra("radioNames")!!
        lifecycle.addObserver(playerYoutubeView)
        playerYoutubeView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                youTubePlayer.loadVideo(intent.getStringExtra("mediaUrl")!!, 0f)
                youTubePlayer.setPlaybackRate(
                    when (intent.getFloatExtra("speed", 1f)) {
                        1.5f -> PlaybackRate.RATE_1_5
                        2f -> PlaybackRate.RATE_2
                        else -> PlaybackRate.RATE_1
                    }
                )
                // The extra runs from 0 to 1 and is scaled to 0–100, so 1f gives 100 and 0f mutes.
                youTubePlayer.setVolume((intent.getFloatExtra("volume", 1f) * 100).toInt())
            }
        })
        radioPlayer.setOnPreparedListener { it.start() }
        playerRadioTV.text = radioNames[0]
        playerRadioTV.setOnClickListener {
            // Wraps round: with two stations the index goes 0, 1, 0.
            station = (station + 1) % radioUrl.size
            playerRadioTV.text = radioNames[station]
            playRadio()
        }
        // Without this flag nothing plays until the label is tapped.
        if (intent.getBooleanExtra("isComingFromActivity", false)) playRadio()
    }

    private fun playRadio() {
        radioPlayer.reset()
        radioPlayer.setDataSource(radioUrl[station])
        radioPlayer.prepareAsync()
    }

    override fun onBackPressed() {
        setResult(RESULT_OK, Intent().putExtra("canShow", !MyApp.rateUsDialogShowed))
        finish()
    }

    override fun onDestroy() {
        MyApp.countForInterstitialAd += SystemClock.elapsedRealtime() - shownAt
        radioPlayer.release()
        super.onDestroy()
    }
}
