/*
 * Home screen where the user picks a city, sets playback speed and sound, and starts the walk
 * player. Choosing a city from the bottom-sheet list fills the shared videoId, radioUrl and
 * radioNames fields, which the drive button requires before anything starts. The drive button
 * shows a loading overlay and calls startPlayer, which either opens PlayerActivity directly or
 * first loads an interstitial whose listener opens it on every outcome. The player's result can
 * trigger a rate dialog that is shown at most once, because a preference key is stored before
 * showing it.
 */
package com.garrivex.walkingman

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrivex.walkingman.adapter.MyAdapter
import com.garrivex.walkingman.application.MyApp
import com.garrivex.walkingman.helper.RateUsDialogHelper
import com.garrivex.walkingman.utils.putAny
import com.garrivex.walkingman.utils.setSpeedLayout
import com.garrivex.walkingman.utils.setVolumeAndChangeLayout
import com.github.kotvertolet.youtubejextractor.JExtractorCallback
import com.github.kotvertolet.youtubejextractor.YoutubeJExtractor
import com.github.kotvertolet.youtubejextractor.exception.YoutubeRequestException
import com.github.kotvertolet.youtubejextractor.models.youtube.videoData.YoutubeVideoData
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.city_selection_layout.view.*


class HomeActivity : AppCompatActivity() {

    // Replaced each time the city sheet is built, since every sheet inflates a new RecyclerView.
    private lateinit var viewManager: RecyclerView.LayoutManager
    // The city sheet currently shown; onCityItemSelected cancels it after a pick.
    private lateinit var dialog: BottomSheetDialog
    private lateinit var mInterstitialAd: InterstitialAd
    // Drawable id found by country name; getIdentifier gives 0 when no drawable matches.
    private var flagResId = 0
    // True from the drive tap until the loading overlay is hidden; onBackPressed reads it.
    private var isLoading = false
    // Empty until a city is picked, and the drive button checks it to know whether a city was
    // chosen.
    private var videoId = ""
    // Stored by the speed buttons and by the sound button, then sent to the player only as intent
    // extras when it starts.
    private var playerSpeed = 1f
    private var playerVolume = 1f
    private var rateUsDialog: AlertDialog? = null
    private var radioName: String? = null
    // Set together with videoId in onCityItemSelected, so it is initialized whenever videoId is
    // not empty.
    private lateinit var radioUrl: List<String>
    private lateinit var radioNames: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this) {}

        // The request configuration is set before initBannerAds and prepareInterstitialAd build
        // any ad request.
        val testDeviceIds = listOf("ABCDEF012345")
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)

        initBannerAds()
        prepareInterstitialAd()

        // These views share one listener that dispatches on the view id.
        setClickListenerToView(homeCityContainer)
        setClickListenerToView(homeSoundTV)
        setClickListenerToView(homeSpeed1xTV)
        setClickListenerToView(homeSpeed1_5xTV)
        setClickListenerToView(homeSpeed2xTV)
        setClickListenerToView(homeInfoButtonIV)

        setClickListenerToDriveButton()
        setClickListenerToOpenOtherApp()
        // Called from the main thread here, so runOnUiThread runs the block at once.
        runOnUiThread { loadingAnim.playAnimation() }
    }

    private fun initBannerAds() {
        try {
            // mAdView is assigned here; any failure is only logged, so the screen still works
            // without a banner.
            mAdView = findViewById(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        } catch (e: Exception) {
            Log.e("Banner error", "Banner reklam error")
        }
    }

    private fun setClickListenerToOpenOtherApp() {
        val openOtherAppTV = findViewById<TextView>(R.id.openOtherAppView)
        openOtherAppTV.setOnClickListener {
            openPlayStore("com.garrivex.worldrive")
        }
    }

    private fun prepareInterstitialAd() {

        // Only creates the interstitial and its listener; loading waits until startPlayer decides
        // an ad is due.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN"
        mInterstitialAd.adListener = object : AdListener() {
            // Showing the ad as soon as it loads, then opening the player on close or load
            // failure, means every load attempt ends in PlayerActivity.
            override fun onAdLoaded() {
                showInterstitial()
            }

            override fun onAdFailedToLoad(p0: Int) {
                startPlayerActivity()
            }

            override fun onAdClosed() {
                startPlayerActivity()
            }
        }
    }

    // Reached only after a city is picked, because the drive button refuses an empty videoId; that
    // guarantees the lateinit radio lists are set.
    private fun startPlayerActivity() {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("mediaUrl", videoId)
            putExtra("radioUrl", radioUrl as ArrayList<String>)
            putExtra("radioNames", radioNames as ArrayList<String>)
            putExtra("volume", playerVolume)
            putExtra("speed", playerSpeed)
            // True when the sound label matches sound_off_text, compared ignoring case.
            putExtra(
                "isComingFromActivity",
                homeSoundTV.text.toString().equals(getString(R.string.sound_off_text), true)
            )
        }
        // Request code 1; the player's result comes back through onActivityResult.
        startActivityForResult(intent, 1)
        runOnUiThread {
            loadingView.visibility = View.GONE
            isLoading = false
        }
    }

    // The overlay is hidden before show so it is already gone when the ad closes and the player
    // opens.
    private fun showInterstitial() {
        if (mInterstitialAd.isLoaded) {
            loadingView.visibility = View.GONE
            isLoading = false
            mInterstitialAd.show()
        } else {
            Toast.makeText(this, "Ad wasn't loaded.", Toast.LENGTH_SHORT).show()
            startPlayerActivity()
        }
    }

    private lateinit var mAdView: AdView

    // Loads an interstitial first once enough time has passed; the ad listener then opens the player.
    internal fun startPlayer() {
        // Worked cases: ad idle, not loaded, counter 80000 loads an ad and lets the listener open
        // the player; counter 50000, an ad already loaded, or a load in progress all open the
        // player directly.
        runOnUiThread {
            if (!mInterstitialAd.isLoading) {
                if (!mInterstitialAd.isLoaded && MyApp.countForInterstitialAd > 75000) {
                    val adRequest = AdRequest.Builder().build()
                    mInterstitialAd.loadAd(adRequest)
                } else {
                    startPlayerActivity()
                }
            } else {
                startPlayerActivity()
            }
        }
    }


    // The adapter reports the tapped position and country name back through onCityItemSelected.
    private fun initAdapter(view: View) {
        viewManager = LinearLayoutManager(this)
        view.my_recycler_view.setHasFixedSize(true)

        view.my_recycler_view?.layoutManager = viewManager
        view.my_recycler_view?.adapter =
            MyAdapter(
                this,
                MyApp.cityResponse.city
            ) { position, countryName ->
                onCityItemSelected(
                    position,
                    countryName
                )
            }
    }

    private fun showBottomSheetDialog() {
        // A fresh sheet and list are built on every tap, and the dialog field is overwritten.
        val view = layoutInflater.inflate(R.layout.city_selection_layout, null)
        dialog = BottomSheetDialog(this).apply {
            setContentView(view)
        }

        initAdapter(view)
        dialog.show()
    }

    private fun setClickListenerToView(view: View) {
        view.setOnClickListener {
            when (it.id) {
                R.id.homeCityContainer -> {
                    showBottomSheetDialog()
                }
                // setSoundToPlayer receives the same view the listener was set on, which is it
                // here.
                R.id.homeSoundTV -> {
                    setSoundToPlayer(view)
                }
                R.id.homeSpeed1_5xTV -> {
                    setSpeedToPlayer(it as TextView, 1.5f)
                }
                R.id.homeSpeed1xTV -> {
                    setSpeedToPlayer(it as TextView, 1f)
                }
                R.id.homeSpeed2xTV -> {
                    setSpeedToPlayer(it as TextView, 2f)
                }
                R.id.homeInfoButtonIV -> {
                    startActivity(Intent(this, AboutActivity::class.java))
                }

            }
        }
    }

    // The volume comes from the helper's return value; a view that is not a TextView leaves the
    // volume unchanged.
    private fun setSoundToPlayer(view: View) {
        if (view is TextView) {
            playerVolume = setVolumeAndChangeLayout(this, view, true)
        }
    }

    private fun setSpeedToPlayer(view: TextView, speed: Float) {
        // The tapped view goes first, followed by the other two speed views; tapping 1.5x, for
        // example, passes the 1x and 2x views.
        when (speed) {
            1.0f -> {
                setSpeedLayout(
                    this,
                    view,
                    findViewById(R.id.homeSpeed1_5xTV),
                    findViewById(R.id.homeSpeed2xTV),
                    true
                )
            }
            1.5f -> {
                setSpeedLayout(
                    this,
                    view,
                    findViewById(R.id.homeSpeed1xTV),
                    findViewById(R.id.homeSpeed2xTV),
                    true
                )
            }
            2.0f -> {
                setSpeedLayout(
                    this,
                    view,
                    findViewById(R.id.homeSpeed1_5xTV),
                    findViewById(R.id.homeSpeed1xTV),
                    true
                )
            }
        }
        playerSpeed = speed
    }

    // Written only by the extraction success callback in initJextractor.
    private var dashUrl = ""
    override fun onBackPressed() {
        // While loading, back is ignored; otherwise the task is moved to the back rather than
        // finishing this activity.
        if (!isLoading) {
            moveTaskToBack(true)
        }
    }

    private fun setClickListenerToDriveButton() {

        homeDriveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The work starts on a new thread, but startPlayer posts its body back to the UI
                // thread.
                if (videoId.isNotEmpty()) {
                    loadingView.visibility = View.VISIBLE
                    isLoading = true
                    Thread {
                        startPlayer()
                    }.start()
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Please select the city to walk around.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        })
    }


    // Runs the extractor for a video id and takes the first adaptive video stream URL on success;
    // both failure callbacks clear the loading state on the UI thread and show a retry toast.
    private fun initJextractor(videoId: String) {
        YoutubeJExtractor().extract(videoId, object : JExtractorCallback {
            override fun onSuccess(videoData: YoutubeVideoData) {
                println(videoData)
                dashUrl = videoData.streamingData.adaptiveVideoStreams[0].url
                // The player path starts only when that URL is not empty.
                if (dashUrl.isNotEmpty()) {
                    startPlayer()
                }
            }

            override fun onNetworkException(e: YoutubeRequestException) {
                runOnUiThread {
                    loadingView.visibility = View.GONE
                    isLoading = false
                    Toast.makeText(
                        this@HomeActivity,
                        "Something went wrong, please try again!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onError(exception: Exception) {
                runOnUiThread {
                    loadingView.visibility = View.GONE
                    isLoading = false
                    Toast.makeText(
                        this@HomeActivity,
                        "Something went wrong, please try again!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    private fun onCityItemSelected(position: Int, countryName: String) {
        val city = MyApp.cityResponse.city
        flagResId = resources.getIdentifier(countryName, "drawable", packageName)
        // Picks a random video index, so a city with 3 videos gets index 0, 1 or 2; an empty video
        // list would make random() throw.
        videoId = city[position].videos[(0 until city[position].videos.size).random()]
        // When a city has no radio URLs or names, one-item default lists are used instead.
        radioUrl = city[position].radioUrls ?: mutableListOf("http://46.20.3.201:80/")
        radioNames = city[position].radioNames ?: mutableListOf("Kral Pop")
        homeCityTV.text = city[position].name
        // The flag is set only for a non-empty country name, and flagResId may still be 0 when no
        // drawable matches.
        if (countryName.isNotEmpty()) {
            homeCityFlag.setImageResource(flagResId)
        }
        dialog.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Proceeds only when the preference key is absent and the player returned data; the key is
        // stored before the dialog shows, so later results never show it again.
        if (!sharedPrefs.contains("isRateUsShowed") && data != null) {
            val bundle = data.extras
            if (bundle != null) {
                // A missing canShow extra reads as false, so no dialog appears.
                val wantToShow = bundle.getBoolean("canShow")

                if (wantToShow) {
                    MyApp.rateUsDialogShowed = true
                    sharedPrefs.putAny("isRateUsShowed", true)
                    showDialog()
                }
            }
        }
    }

    private fun showDialog() {
        // Built once and cached, so later calls show the same dialog that the user cannot dismiss
        // with back.
        if (rateUsDialog == null) {
            val dialogBuilder = RateUsDialogHelper(this)
            dialogBuilder.setCancelable(false)
            dialogBuilder.yesIconClickListener {
                openPlayStore(packageName)
            }
            dialogBuilder.noIconClickListener {

            }

            rateUsDialog = dialogBuilder.create()
        }
        rateUsDialog?.show()
    }

    private fun openPlayStore(path: String) {
        try {
            // The market scheme is tried first; if starting it throws, for example when no app
            // handles it, the same package is opened as a web page.
            val marketUri = Uri.parse("market://details?id=" + path)
            val playIntent = Intent(Intent.ACTION_VIEW, marketUri)
            startActivity(playIntent)
        } catch (exception: Exception) {
            val webpage: Uri = Uri.parse("http://play.google.com/store/apps/details?id=" + path)
            val webIntent = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(webIntent)
        }
    }
}
