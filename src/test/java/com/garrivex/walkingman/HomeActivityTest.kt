/*
 * Drives HomeActivity, PlayerActivity and AboutActivity under Robolectric against the bundled city
 * list, advancing the main looper by hand. home() launches the app's launch intent. pick() opens
 * the city dialog and taps a row. walk() presses the drive button and polls for the activity it
 * starts. Assertions read shadows: toasts, dialogs, started intents, background colours and the
 * javascript calls the YouTube view's WebView receives. rateUsDialogShowed is a static, so it is
 * reset before each test so that one test's dialog cannot change another's result.
 */
package com.garrivex.walkingman

import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.*
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garrivex.walkingman.application.MyApp
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import kotlinx.android.synthetic.main.activity_about.*
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_player.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource.toDataSource
import java.time.Duration

/**
 * Posted tasks on the main looper run only when a test idles or steps this shadow.
 */
val looper get() = shadowOf(getMainLooper())

fun home(): HomeActivity {
    val app = RuntimeEnvironment.getApplication()
    // setup() takes the activity through create, start, postCreate, resume and visible, so its
    // views are laid out and can be clicked.
    return buildActivity(HomeActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
}

fun pick(home: HomeActivity, position: Int) {
    home.homeCityContainer.performClick()
    looper.idle()
    val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.my_recycler_view)
    // The bundled list holds three cities, so the dialog must lay out exactly three rows before
    // one is tapped.
    assertEquals(3, list.childCount)
    list.getChildAt(position).performClick()
}

fun walk(home: HomeActivity): Intent {
    home.homeDriveButton.performClick()
    // Each pass advances simulated time by one second, and the 50 ms real sleep gives background
    // threads time to post back; 120 passes cap the wait at 120 simulated seconds.
    repeat(120) {
        looper.idleFor(Duration.ofSeconds(1))
        // nextStartedActivity removes the intent from the queue, so each started activity is
        // returned once.
        shadowOf(home).nextStartedActivity?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("the player did not open")
}

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun reset() {
        MyApp.rateUsDialogShowed = false
    }

    /**
     * Reads the state that setMarked leaves behind: a ColorDrawable background in R.color.marked.
     */
    private fun marked(view: View) = (view.background as ColorDrawable).color == view.context.getColor(R.color.marked)

    @Test
    fun startsWithCitiesBannerAndHiddenLoading() {
        val home = home()
        // Names come from the raw cities file as MyApp.onCreate parses it, in file order.
        assertEquals(listOf("Istanbul", "Ankara", "Paris"), MyApp.cityResponse.city.map { it.name })
        assertNotNull(home.adView.adSize)
        assertEquals(View.GONE, home.loadingView.visibility)
    }

    @Test
    fun pickedCityIsShownAndWalkedWithItsVideoAndRadio() {
        val home = home()
        pick(home, 0)
        // Tapping a row has to close the picker.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Istanbul", home.homeCityTV.text)
        assertEquals(R.drawable.turkey, shadowOf(home.homeCityFlag.drawable).createdFromResId)
        var extras = walk(home).extras!!
        // Any of the city's videos is accepted, not a fixed one.
        assertTrue(extras.getString("mediaUrl") in MyApp.cityResponse.city[0].videos)
        assertEquals(MyApp.cityResponse.city[0].radioUrls, extras.getStringArrayList("radioUrl"))
        pick(home, 1)
        extras = walk(home).extras!!
        // The second row's stations are checked against literal lists rather than the parsed data.
        assertEquals(listOf("http://46.20.3.201:80/"), extras.getStringArrayList("radioUrl"))
        assertEquals(listOf("Kral Pop"), extras.getStringArrayList("radioNames"))
    }

    @Test
    fun soundLabelToggles() {
        val home = home()
        home.homeSoundTV.performClick()
        // Text and mark are compared as one pair: the first tap gives "Sound off" and unmarked,
        // the second restores both.
        assertEquals("Sound off" to false, home.homeSoundTV.text to marked(home.homeSoundTV))
        home.homeSoundTV.performClick()
        assertEquals("Sound on" to true, home.homeSoundTV.text to marked(home.homeSoundTV))
    }

    @Test
    fun speedMarksOnlyTheTappedOne() {
        val home = home()
        val speeds = listOf(home.homeSpeed2xTV, home.homeSpeed1_5xTV, home.homeSpeed1xTV)
        for (label in speeds) {
            label.performClick()
            // After each tap only that label is marked; tapping 1.5x gives [false, true, false].
            assertEquals(speeds.map { it == label }, speeds.map { marked(it) })
        }
    }

    @Test
    fun walkNeedsACityAndIgnoresBackWhileLoading() {
        val home = home()
        home.homeDriveButton.performClick()
        // With no city picked, the drive button only shows this toast.
        assertEquals("Please select the city to walk around.", ShadowToast.getTextOfLatestToast())
        pick(home, 0)
        home.homeDriveButton.performClick()
        assertEquals(View.VISIBLE, home.loadingView.visibility)
        // While loadingView is visible, back does not move the task.
        home.onBackPressed()
        assertFalse(shadowOf(home).isTaskMovedToBack)
        assertEquals(PlayerActivity::class.java.name, walk(home).component!!.className)
        home.onBackPressed()
        // Once the player has started, back moves the task to the background.
        assertTrue(shadowOf(home).isTaskMovedToBack)
    }

    @Test
    fun playerPlaysVideoAndRadioThenReturnsCanShow() {
        val radios = mutableListOf<Any>()
        // Records every data source handed to MediaPlayer and answers with default media info, so
        // preparation can finish.
        ShadowMediaPlayer.setMediaInfoProvider { radios += it; ShadowMediaPlayer.MediaInfo() }
        val home = home()
        pick(home, 0)
        // Sound off and 1.5x before walking should reach the player as setVolume(0) and
        // setPlaybackRate(1.5).
        home.homeSoundTV.performClick()
        home.homeSpeed1_5xTV.performClick()
        val intent = walk(home)
        val player = buildActivity(PlayerActivity::class.java, intent).setup().get()
        // Fires onAvailable on every registered network callback, so anything waiting for
        // connectivity can go on.
        shadowOf(player.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        looper.idle()
        // The WebView sits two levels inside the YouTube view; calling its JS bridge directly
        // stands for the iframe API loading and the player becoming ready.
        val web = (player.playerYoutubeView.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        (shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).run {
            sendYouTubeIFrameAPIReady()
            sendReady()
        }
        val calls = mutableListOf<String?>()
        // Tasks run one at a time and the last loaded URL is saved after each, because each
        // javascript: call replaces the one before.
        while (!looper.isIdle) {
            looper.runOneTask()
            calls += shadowOf(web).lastLoadedUrl
        }
        assertTrue(calls.containsAll(listOf("javascript:loadVideo('${intent.getStringExtra("mediaUrl")}',0.0)", "javascript:setPlaybackRate(1.5)", "javascript:setVolume(0)")))
        val urls = MyApp.cityResponse.city[0].radioUrls!!
        // Opening prepares exactly one source, the first station; the tap below adds the second.
        assertEquals(listOf(toDataSource(urls[0])), radios)
        assertEquals("Istanbul Pop", player.playerRadioTV.text)
        player.playerRadioTV.performClick()
        assertEquals("Istanbul Jazz", player.playerRadioTV.text)
        assertEquals(toDataSource(urls[1]), radios.last())
        player.onBackPressed()
        // canShow is true because rateUsDialogShowed was reset to false before the test.
        assertTrue(shadowOf(player).resultIntent.getBooleanExtra("canShow", false))
    }

    @Test
    fun rateUsShowsOnceAndItsYesOpensTheStorePage() {
        val home = home()
        // Sends HomeActivity a result with request code 1, in the form PlayerActivity returns one.
        val result = { canShow: Boolean -> shadowOf(home).callOnActivityResult(1, RESULT_OK, Intent().putExtra("canShow", canShow)) }
        result(false)
        // With canShow false, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())
        result(true)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        looper.idle()
        // Yes dismisses the dialog and then opens the store page below.
        assertFalse(dialog.isShowing)
        assertEquals("market://details?id=com.garrivex.walkingman", shadowOf(home).nextStartedActivity.dataString)
        result(true)
        // After another canShow result the earlier dialog stays closed.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun infoOpensAbout() {
        val home = home()
        home.homeInfoButtonIV.performClick()
        val about = buildActivity(AboutActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("1.0", about.aboutVersionTV.text)
    }

    @Test
    fun otherAppOpensItsStorePage() {
        val home = home()
        home.openOtherAppView.performClick()
        assertEquals("market://details?id=com.garrivex.worldrive", shadowOf(home).nextStartedActivity.dataString)
    }
}

// Robolectric ends the ads SDK's thread after each test: this class gets a JVM of its own.
@RunWith(RobolectricTestRunner::class)
class InterstitialTest {
    @Test
    fun walkAfter75SecondsGoesThroughTheInterstitial() {
        val home = home()
        pick(home, 0)
        val player = buildActivity(PlayerActivity::class.java, walk(home)).setup()
        // 76 simulated seconds on the player push countForInterstitialAd past 75000 once destroy
        // adds the time on screen.
        looper.idleFor(Duration.ofSeconds(76))
        player.pause().stop().destroy()
        val start = SystemClock.uptimeMillis()
        assertEquals(PlayerActivity::class.java.name, walk(home).component!!.className)
        // Simulated uptime must advance more than 10 seconds before the player starts, meaning
        // walk() polls more than ten times.
        assertTrue(SystemClock.uptimeMillis() - start > 10000)
    }
}
