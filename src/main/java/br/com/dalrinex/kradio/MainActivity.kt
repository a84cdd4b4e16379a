/*
 * Drives the main radio-player screen. It builds the drawer, the bottom navigation and the theme
 * from AppSettings.accessor.currentStation, then starts playback by sending intent actions to
 * StreamService. Playback state comes back as broadcasts, which PlayerReceiver routes into
 * onPlayerAction; that method toggles the loading indicator, the play icon and the now-playing
 * text. updateNowPlaying reads PlayerController metadata and, when cover art is enabled, obterCapa
 * searches for a cover and hands the image URL to updateCoverArt. The volume keys and the slider
 * both write the music stream volume through audioManager, which initAudio must assign before any
 * volume method has an effect.
 */
package br.com.dalrinex.kradio

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import br.com.jireh.radioapp002.R
import br.com.dalrinex.kradio.model.Radio
import br.com.dalrinex.kradio.stream.service.StreamService

import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment
import com.commit451.modalbottomsheetdialogfragment.Option
import com.commit451.modalbottomsheetdialogfragment.OptionRequest
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.wang.avi.AVLoadingIndicatorView
import com.warkiz.widget.IndicatorSeekBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

import retrofit2.HttpException

import java.io.IOException
import java.util.Date

import kotlin.system.exitProcess

import unnamed.DeviceSupport
import unnamed.ItunesApiProvider
import unnamed.NetworkUtils
import unnamed.PlayerController
import unnamed.PlayerListener
import unnamed.PreferencesStore
import unnamed.SocialLinks
import unnamed.addHours
import unnamed.darkenColor
import unnamed.formatDate
import unnamed.gone
import unnamed.isPlaceholderTime
import unnamed.isValidDate
import unnamed.loadImageFromUrl
import unnamed.parseColorOrDefault
import unnamed.parseDate
import unnamed.setHour
import unnamed.stripNumberMarkers

class MainActivity : AppCompatActivity(), PlayerListener,
    NavigationView.OnNavigationItemSelectedListener, ModalBottomSheetDialogFragment.Listener {

    /**
     * Key handed to currentModel.getArtWork when updateCoverArt is called without a URL.
     */
    private var artWorkKey: String? = null
    /**
     * Non-null exactly while the receiver is registered. registerPlayerReceiver checks it to avoid
     * registering twice, and onDestroy clears it after unregistering.
     */
    private var receiver: PlayerReceiver? = null
    private var audioManager: AudioManager? = null
    /**
     * Set in onPause and cleared in onResume, so the volume slider is resynced only when returning
     * from a pause, not on the first resume after onCreate.
     */
    private var paused: Boolean = false
    /**
     * Playback state captured just before the video screen opens. onActivityResult resumes audio
     * only if this is true, then resets it.
     */
    private var wasPlaying = false
    /**
     * Last id handed out by addDrawerItem. Each drawer item gets the next integer, so the first
     * one is 1.
     */
    private var menuItemId: Int = 0
    /**
     * Counts the cover-search fallbacks. At 0, obterCapa retries once with the artist alone after
     * an empty result; at any other value it shows the logo instead.
     */
    var coverAttempts: Int = 0
    lateinit var mAdView: AdView

    /**
     * These titles are also dispatch keys. onNavigationItemSelected compares item titles with
     * these strings, so editing the text also changes what matches.
     */
    private val aboutTitle: String = "Sobre a Rádio"
    private val closeTitle: String = "Fechar App"
    private val restartTitle: String = "Reiniciar"
    /**
     * Passed when the video screen is launched and checked again in onActivityResult.
     */
    private val videoRequestCode = 1

    /** The version check runs here, and onDestroy cancels it, so no dialog opens on a closed screen. */
    private val scope = MainScope()

    /**
     * Waits 200 ms on a GlobalScope coroutine, then starts AboutActivity with Data -1 on the UI
     * thread. This launch is not on scope, so onDestroy does not cancel it.
     */
    private fun openAbout() {
        GlobalScope.launch {
            delay(200)
            runOnUiThread {
                val intent = Intent(this@MainActivity, AboutActivity::class.java)
                intent.putExtra("Data", -1)
                startActivity(intent)
            }

        }
    }

    /**
     * Same delayed launch as openAbout, but Data carries the partiner_id string resource converted
     * with toInt inside the coroutine.
     */
    private fun openAboutDev() {
        GlobalScope.launch {
            delay(200)
            runOnUiThread {
                val intent = Intent(this@MainActivity, AboutActivity::class.java)
                val partnerId = getString(R.string.partiner_id)
                intent.putExtra("Data", partnerId.toInt())
                startActivity(intent)
            }

        }
    }

    /**
     * Puts the logo drawable back on the cover image. The null check skips the update when the
     * layout has no such view.
     */
    private fun resetPlayImage() {
        if (findViewById<ImageView>(ResourceIds.img_play_song) != null)
            findViewById<ImageView>(ResourceIds.img_play_song).setImageResource(R.drawable.logo)
    }


    /**
     * Schedules SplashActivity through AlarmManager 100 ms ahead, then ends the process. The
     * Nothing return type means code after a call to it never runs.
     */
    private fun restartApp(): Nothing {
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code, so
        // the alarm always carries this fresh intent.
        val restartIntent = PendingIntent.getActivity(this, 101, Intent(baseContext, SplashActivity::class.java), PendingIntent.FLAG_CANCEL_CURRENT)
        val manager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent)
        exitProcess(0)
    }

    /**
     * Colors the screen from the station fields. Each color string goes through
     * parseColorOrDefault with a literal fallback before Color.parseColor. The background color
     * and image apply only when their field is not blank, while text and icon colors are always
     * set.
     */
    private fun applyTheme() {
        // Global Colors
        if (!AppSettings.accessor.currentStation.cor_background.isNullOrBlank()) {
            val color = AppSettings.accessor.currentStation.cor_background
            findViewById<ConstraintLayout>(ResourceIds.layout_app).setBackgroundColor(Color.parseColor(parseColorOrDefault(color, "#F1F1F1")))
        }
        // Background
        if (!AppSettings.accessor.currentStation.background.isNullOrBlank()) {
            val img_fundo = findViewById<ImageView>(ResourceIds.iv_c)
            // The background image is loaded from the station URL through the loadImageFromUrl
            // extension.
            img_fundo.loadImageFromUrl(AppSettings.accessor.currentStation.background)
        }
        // Text Colors
        findViewById<TextView>(ResourceIds.tv_drag_song).setTextColor(Color.parseColor(parseColorOrDefault(AppSettings.accessor.currentStation.cor_texto, "#000000")))
        findViewById<TextView>(ResourceIds.tv_drag_singer).setTextColor(Color.parseColor(parseColorOrDefault(AppSettings.accessor.currentStation.cor_texto, "#000000")))
        findViewById<TextView>(ResourceIds.tv_name_bar).setTextColor(Color.parseColor(parseColorOrDefault(AppSettings.accessor.currentStation.cor_texto, "#000000")))
        // Icon Colors
        findViewById<ImageView>(ResourceIds.bt_menu).setColorFilter(Color.parseColor(parseColorOrDefault(AppSettings.accessor.currentStation.cor_texto, "#000000")))
        findViewById<ImageView>(ResourceIds.btPlayRadio).setColorFilter(Color.parseColor(parseColorOrDefault(AppSettings.accessor.currentStation.cor_player, "#000000")))
        findViewById<AVLoadingIndicatorView>(ResourceIds.play_progressBar1).setIndicatorColor(Color.parseColor(parseColorOrDefault(AppSettings.accessor.currentStation.cor_player, "#000000")))

        // Only the exact string "1" adds the shadow: black, radius 2, offset 6 px right and 6 px
        // down.
        if (AppSettings.accessor.currentStation.texto_sombra == "1") {
            findViewById<TextView>(ResourceIds.tv_drag_song).setShadowLayer(2f, 6f, 6f, ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(ResourceIds.tv_drag_singer).setShadowLayer(2f, 6f, 6f, ContextCompat.getColor(this, R.color.black))

        }

        // Any value other than "1", including an empty one, hides both volume icons and the
        // slider.
        if (AppSettings.accessor.currentStation.volume_bar != "1") {
            findViewById<ImageView>(ResourceIds.img_volume_off).gone()
            findViewById<ImageView>(ResourceIds.img_volume_max).gone()
            findViewById<IndicatorSeekBar>(ResourceIds.seekBar1).gone()
        }
    }

    /**
     * Fills the bottom bar. Items 1 and 2 open bottom sheets whose choices come back through
     * onModalOptionSelected. Item 3 opens WhatsApp directly, item 4 opens YouTube and item 5 opens
     * the video screen.
     */
    private fun setupNavigation() {
        updateInteractionFlags()

        // Forces white icons and labels on all five items, whatever the station colors are.
        setNavigationColors("#ffffff")

        // The Interagir item is shown only when updateInteractionFlags has found at least one
        // interaction field.
        if (AppSettings.accessor.hasInteractionLinks) {
            findViewById<TextView>(ResourceIds.navText_1).setText("Interagir")
            findViewById<ImageButton>(ResourceIds.navButton_1).setImageResource(R.drawable.ic_interagir)
            findViewById<LinearLayout>(ResourceIds.navItem_1).visibility = View.VISIBLE

            findViewById<LinearLayout>(ResourceIds.navItem_1).setOnClickListener {
                // Each option is added only when its field is non-blank, so the sheet lists
                // exactly the fields that can make hasInteractionLinks true.
                val modal = ModalBottomSheetDialogFragment.Builder()
                modal.header("Interagir")

                if (AppSettings.accessor.currentStation.website.isNotBlank())
                    modal.add(OptionRequest(0, SocialLinks.siteName, R.drawable.interagir_site))

                if (AppSettings.accessor.currentStation.email.isNotBlank())
                    modal.add(OptionRequest(2, SocialLinks.emailName, R.drawable.interagir_email))

                if (AppSettings.accessor.currentStation.whatsapp.isNotBlank())
                    modal.add(OptionRequest(3, SocialLinks.whatsappName, R.drawable.social_whatsapp))

                if (AppSettings.accessor.currentStation.programacao.isNotBlank())
                    modal.add(OptionRequest(4, SocialLinks.programName, R.drawable.interagir_programacao))

                if (AppSettings.accessor.currentStation.aniversario.isNotBlank())
                    modal.add(OptionRequest(5, SocialLinks.birthdayName, R.drawable.interagir_aniversario))

                if (AppSettings.accessor.currentStation.promocao.isNotBlank())
                    modal.add(OptionRequest(6, SocialLinks.promotionsName, R.drawable.interagir_promocao))

                modal.show(supportFragmentManager, "Interagir")
            }
        } else {
            findViewById<LinearLayout>(ResourceIds.navItem_1).visibility = View.GONE
        }

        // The Social item follows hasSocialLinks, computed just before in updateInteractionFlags.
        if (AppSettings.accessor.hasSocialLinks) {
            findViewById<TextView>(ResourceIds.navText_2).setText("Social")
            findViewById<ImageButton>(ResourceIds.navButton_2).setImageResource(R.drawable.ic_social)

            findViewById<LinearLayout>(ResourceIds.navItem_2).visibility = View.VISIBLE

            findViewById<LinearLayout>(ResourceIds.navItem_2).setOnClickListener {
                val modal = ModalBottomSheetDialogFragment.Builder()
                modal.header("Social")
                // Facebook is offered when either a page name or an id is present.
                // onModalOptionSelected later chooses which of the two to open.
                if (AppSettings.accessor.currentStation.fanpage.isNotBlank() ||
                    AppSettings.accessor.currentStation.fbid.isNotBlank()
                )
                    modal.add(OptionRequest(1, SocialLinks.facebookName, R.drawable.social_facebook))

                if (AppSettings.accessor.currentStation.instagram.isNotBlank())
                    modal.add(OptionRequest(2, SocialLinks.instagramName, R.drawable.social_instagram))

                if (AppSettings.accessor.currentStation.twitter.isNotBlank())
                    modal.add(OptionRequest(3, SocialLinks.twitterName, R.drawable.social_twitter))

                if (AppSettings.accessor.currentStation.youtube.isNotBlank())
                    modal.add(OptionRequest(4, SocialLinks.youtubeName, R.drawable.social_youtube))


                modal.show(supportFragmentManager, "social")
            }
        } else {
            findViewById<LinearLayout>(ResourceIds.navItem_2).visibility = View.GONE
        }

        // Item 3 visibility follows the whatsapp field alone, independent of both interaction
        // flags.
        findViewById<LinearLayout>(ResourceIds.navItem_3).visibility =
            if (AppSettings.accessor.currentStation.whatsapp.isNotBlank()) View.VISIBLE else View.GONE
        findViewById<TextView>(ResourceIds.navText_3).setText("WhatsApp")
        findViewById<ImageButton>(ResourceIds.navButton_3).setImageResource(R.drawable.ic_whatsapp)

        // Item 5 appears only when a studio value exists, and its click opens the video screen.
        findViewById<LinearLayout>(ResourceIds.navItem_5).visibility =
            if (AppSettings.accessor.currentStation.studio.isNotBlank()) View.VISIBLE else View.GONE
        findViewById<TextView>(ResourceIds.navText_5).setText("Studio")
        findViewById<ImageButton>(ResourceIds.navButton_5).setImageResource(R.drawable.ic_radio)

        // The bar itself is made visible again after hideNavigationItems hid it in onCreate.
        findViewById<ConstraintLayout>(ResourceIds.navigation).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(ResourceIds.navigation).invalidate()

        findViewById<LinearLayout>(ResourceIds.navItem_3).setOnClickListener {
            SocialLinks.openLink(
                SocialLinks.whatsappName,
                this,
                AppSettings.accessor.currentStation.whatsapp
            )
        }
        // Item 4 opens the station's YouTube link through SocialLinks.
        findViewById<LinearLayout>(ResourceIds.navItem_4).setOnClickListener {
            SocialLinks.openLink(
                SocialLinks.youtubeName,
                this,
                AppSettings.accessor.currentStation.youtube
            )
        }
        findViewById<LinearLayout>(ResourceIds.navItem_5).setOnClickListener { openVideoActivity() }

    }

    /**
     * Hides the bar and all five items, so setupNavigation starts from a known state and reveals
     * only what applies.
     */
    private fun hideNavigationItems() {
        findViewById<ConstraintLayout>(ResourceIds.navigation).visibility = View.GONE

        findViewById<LinearLayout>(ResourceIds.navItem_1).visibility = View.GONE
        findViewById<LinearLayout>(ResourceIds.navItem_2).visibility = View.GONE
        findViewById<LinearLayout>(ResourceIds.navItem_3).visibility = View.GONE
        findViewById<LinearLayout>(ResourceIds.navItem_4).visibility = View.GONE
        findViewById<LinearLayout>(ResourceIds.navItem_5).visibility = View.GONE
    }

    /**
     * hasInteractionLinks becomes true when any interaction field is set, and it gates navItem_1.
     * hasSocialLinks becomes true when any of fbid, twitter, instagram or youtube is set, and
     * it gates navItem_2. setupNavigation relies on both being refreshed first.
     */
    private fun updateInteractionFlags() {
        AppSettings.accessor.hasInteractionLinks = !AppSettings.accessor.currentStation.website.isNullOrBlank() ||
                !AppSettings.accessor.currentStation.email.isNullOrBlank() ||
                !AppSettings.accessor.currentStation.whatsapp.isNullOrBlank() ||
                !AppSettings.accessor.currentStation.promocao.isNullOrBlank() ||
                !AppSettings.accessor.currentStation.aniversario.isNullOrBlank() ||
                !AppSettings.accessor.currentStation.programacao.isNullOrBlank()

        AppSettings.accessor.hasSocialLinks = !AppSettings.accessor.currentStation.fbid.isNullOrBlank() ||
                !AppSettings.accessor.currentStation.twitter.isNullOrBlank() ||
                !AppSettings.accessor.currentStation.instagram.isNullOrBlank() ||
                !AppSettings.accessor.currentStation.youtube.isNullOrBlank()

        // Both flags are logged at error level under separate tags.
        Log.e("Interagir", AppSettings.accessor.hasInteractionLinks.toString())
        Log.e("Social", AppSettings.accessor.hasSocialLinks.toString())
    }

    /**
     * Tries the store app's market URI first. If no activity can handle it, the
     * ActivityNotFoundException branch opens the web listing instead.
     */
    private fun openStoreListing() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=br.com.example.radioapp002")))
        } catch (ignored: ActivityNotFoundException) {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=br.com.example.radioapp002"))
            )
        }
    }

    /**
     * Refreshes the text from the current metadata, then sets the cover to the station logo.
     * Because the logo call comes after updateNowPlaying, the logo stays visible until any cover
     * search started there returns. Exceptions are only logged.
     */
    private fun refreshNowPlaying() {
        try {
            if (Radio.getInstance() != null) {
                updateNowPlaying()
                updateCoverArt(AppSettings.accessor.currentStation.logomarca)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        /**
         * Log tag used by the play button handler.
         */
        val TAG = MainActivity::class.java.simpleName
    }

    /**
     * Parses the color once and applies it to all five icons and labels. The fallback color is
     * white as well.
     */
    private fun setNavigationColors(color: String) {
        val c = Color.parseColor(parseColorOrDefault(color, "#ffffff"))
        findViewById<ImageButton>(ResourceIds.navButton_1).setColorFilter(c)
        findViewById<TextView>(ResourceIds.navText_1).setTextColor(c)
        findViewById<ImageButton>(ResourceIds.navButton_2).setColorFilter(c)
        findViewById<TextView>(ResourceIds.navText_2).setTextColor(c)
        findViewById<ImageButton>(ResourceIds.navButton_3).setColorFilter(c)
        findViewById<TextView>(ResourceIds.navText_3).setTextColor(c)
        findViewById<ImageButton>(ResourceIds.navButton_4).setColorFilter(c)
        findViewById<TextView>(ResourceIds.navText_4).setTextColor(c)
        findViewById<ImageButton>(ResourceIds.navButton_5).setColorFilter(c)
        findViewById<TextView>(ResourceIds.navText_5).setTextColor(c)
    }

    /**
     * Records whether audio was playing, stops the stream, and opens VideoActivity for a result so
     * that onActivityResult can resume playback.
     */
    private fun openVideoActivity() {
        wasPlaying = PlayerController.getInstance().isPlaying
        stopPlayback()

        val intent = Intent(this, VideoActivity::class.java)
        startActivityForResult(intent, videoRequestCode)
    }

    /**
     * Runs on scope with Dispatchers.Default. It fetches the store page, whose URL can be
     * overridden by the system property kradio.store.url. It finds the value paired with the label
     * "Current Version" and parses it as a float; an IOException leaves the version at 0.
     */
    private fun getVersion() {
        scope.launch(Dispatchers.Default) {
            var version = 0.0f;
            try {
                val doc = Jsoup.connect(
                    System.getProperty("kradio.store.url", "https://play.google.com/store/apps/details?id=br.com.example.radioapp002")
                ).get()

                // Labels and values are paired by position, so index i of one list is read with
                // index i of the other.
                val currentVersionDiv = doc.select(".BgcNfc")
                val currentVersion = doc.select("div.hAyfc div span.htlgb")

                var versionString = ""

                for (i in 0 until currentVersionDiv.size) {

                    // When several labels match, the last match wins, because the loop keeps
                    // overwriting versionString.
                    if (currentVersionDiv[i].text() == "Current Version") {
                        versionString = currentVersion[i].text().trim()
                    }
                }
                // A missing or non-numeric value gives 0.0, which never passes the check below.
                version = versionString.toFloatOrNull() ?: 0.0f
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Example: a store value "2.3" parses to 2.3, which is above 2.1, so the check passes.
            // "2.1" itself fails, and so does "2.1.5", because toFloatOrNull returns null and the
            // version becomes 0.
            if (version > ("2.1".toFloatOrNull() ?: 0f)) {
                val today = Date()
                today.setHour(0)
                // A new PreferencesStore is created for each read and write of the Expire key.
                if (PreferencesStore(this@MainActivity).getString("Expire").isValidDate()) {
                    val expireDate = PreferencesStore(this@MainActivity)
                        .getString("Expire").parseDate()
                    expireDate.addHours(1)
                    // Example: with Expire stored as an earlier day, that date plus one hour is
                    // before today, so the dialog opens. Expire is not rewritten here, so later
                    // qualifying runs open it again.
                    if (today > expireDate)
                        // The dialog is posted to the Main dispatcher because views must be built
                        // there. This launch is a child of the outer coroutine, so cancelling
                        // scope drops it too.
                        launch(Dispatchers.Main) {
                            showUpdateDialog(this@MainActivity)
                        }
                } else {
                    // The first qualifying run only records today's date, so the dialog cannot
                    // appear before a later run.
                    PreferencesStore(this@MainActivity).putString(
                        "Expire", today.formatDate()
                    )
                }
            }
        }
    }

    /**
     * Returns true only for a non-null, non-empty radio list. Any exception thrown by the
     * controller counts as false.
     */
    private fun hasRadioList(): Boolean {
        try {
            val radios = PlayerController.getInstance().radioList
            return radios != null && radios.size > 0
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }
    /**
     * While playing, the service is asked to toggle. Otherwise requestPlay checks the connection
     * and starts the stream.
     */
    private fun togglePlaybackState(){
        if(PlayerController.getInstance().isPlaying){
            sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK")
        }else{
            requestPlay()
        }
    }

    /**
     * Called from startDefaultStation during onCreate. It assigns audioManager before
     * syncVolumeSlider needs it, wires the slider, and registers the receiver before playback is
     * requested, so the receiver is already in place when the service starts.
     */
    fun initAudio() {
        // Passing false clears the light-status-bar flag, so the status bar icons are drawn light
        // on the darkened station color.
        configureStatusBar(false)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        syncVolumeSlider()
        refreshNowPlaying()
        findViewById<IndicatorSeekBar>(ResourceIds.seekBar1)?.setOnSeekChangeListener(object : IndicatorSeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: IndicatorSeekBar, progress: Int,
                progressFloat: Float, fromUser: Boolean
            ) {
                if (fromUser) {
                    // Only changes made by the user's drag reach the system volume. The
                    // setProgress calls made for the volume keys report fromUser false and are
                    // ignored here.
                    audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                }
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar, thumbPosOnTick: Int) {
            }

            override fun onSectionChanged(seekBar: IndicatorSeekBar, thumbPosOnTick: Int, textBelowTick: String, fromUser: Boolean) {
            }
        })
        registerPlayerReceiver()
        togglePlaybackState()
        setupPlayButton()
    }

    fun syncVolumeBar() {
        syncVolumeSlider()
    }


    /**
     * The filter action is the package name plus the broadcast suffix, which is the same string
     * PlayerReceiver compares against.
     */
    fun registerPlayerReceiver() {
        if (receiver != null)
            return
        receiver = PlayerReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("${packageName}.action.ACTION_BROADCAST_PLAYER")
        registerReceiver(receiver, intentFilter)
    }

    /**
     * Any admob value other than "0" initializes Mobile Ads with the APP_ID string and loads a
     * banner. The value "0" hides the ad block. mAdView is assigned only on the ad branch.
     */
    fun setupAds() {
        Log.i("Ads", "Verificar suporte a Ads")
        if (AppSettings.accessor.currentStation.admob != "0") {
            MobileAds.initialize(this, getString(R.string.APP_ID))
            mAdView = findViewById<AdView>(R.id.adView)

            val adRequest = AdRequest.Builder()
                .build()

            mAdView.loadAd(adRequest)
            findViewById<LinearLayout>(ResourceIds.bloco_ad).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(ResourceIds.bloco_ad).visibility = View.GONE
        }
    }

    /**
     * Each tap toggles playback, then logs the current radio link, artist and song under TAG.
     */
    fun setupPlayButton() {
        findViewById<ImageView>(ResourceIds.btPlayRadio).setOnClickListener {
            togglePlaybackState()
            Log.e(MainActivity.TAG, Radio.getInstance()?.linkRadio)
            Log.e(MainActivity.TAG, Radio.getInstance().artist ?: "")
            Log.e(MainActivity.TAG, Radio.getInstance().song ?: "")
            Log.e(MainActivity.TAG, "play")
        }
    }

    /**
     * Wires the toolbar toggle to the drawer and fills the drawer menu. Every item is added with
     * the same order value, so items appear in the sequence of these calls. Restart appears only
     * in secret mode, About, Share and Close are always added, and the other items depend on
     * non-blank station fields.
     */
    fun setupDrawerMenu() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        navView.setNavigationItemSelectedListener(this)
        if (AppSettings.accessor.isSecretMode) {
            addDrawerItem(restartTitle, R.drawable.ic_menu_restart)
        }
        addDrawerItem(aboutTitle, R.drawable.ic_menu_microphone)
        if (AppSettings.accessor.currentStation.instagram.isNotBlank()) {
            addDrawerItem(SocialLinks.instagramName, R.drawable.ic_menu_instagram)
        }
        if (AppSettings.accessor.currentStation.fanpage.isNotBlank() || AppSettings.accessor.currentStation.fbid.isNotBlank()) {
            addDrawerItem(SocialLinks.facebookName, R.drawable.ic_menu_facebook)
        }
        if (AppSettings.accessor.currentStation.twitter.isNotBlank()) {
            addDrawerItem(SocialLinks.twitterName, R.drawable.ic_menu_twitter)
        }
        if (AppSettings.accessor.currentStation.youtube.isNotBlank()) {
            addDrawerItem(SocialLinks.youtubeName, R.drawable.ic_menu_youtube)
        }
        if (AppSettings.accessor.currentStation.whatsapp.isNotBlank()) {
            addDrawerItem(SocialLinks.whatsappName, R.drawable.ic_menu_whatsapp)
        }
        if (AppSettings.accessor.currentStation.telefone.isNotBlank()) {
            addDrawerItem(SocialLinks.businessPhoneName, R.drawable.ic_menu_telefone)
        }
        if (AppSettings.accessor.currentStation.email.isNotBlank()) {
            addDrawerItem(SocialLinks.emailName, R.drawable.ic_menu_email)
        }
        if (AppSettings.accessor.currentStation.website.isNotBlank()) {
            addDrawerItem(SocialLinks.siteName, R.drawable.ic_menu_link)
        }
        // Share and Close are added last in every case, so they always end the list.
        addDrawerItem(SocialLinks.shareName, R.drawable.ic_menu_share)
        addDrawerItem(closeTitle, R.drawable.ic_menu_fechar)
        findViewById<NavigationView>(ResourceIds.nav_view).invalidate()
    }
    /**
     * Bound to the menu button. It returns true so the call counts as handled.
     */
    fun openDrawer() : Boolean{
        Log.e("CLZ", "Drawer Menu")
        findViewById<DrawerLayout>(ResourceIds.drawer_layout).openDrawer(GravityCompat.START)
        return true;
    }
    fun loadStation() {
        // -- Load Default Settings
        startDefaultStation()
    }

    /**
     * Asks the service to play. If that throws, a stop action is sent instead.
     */
    fun playStream() {
        try {
            sendServiceAction(".action.ACTION_PLAY")
        } catch (ex: Exception) {
            ex.printStackTrace()
            sendServiceAction(".action.ACTION_STOP")
        }
    }

    /**
     * When offline, a playing stream is stopped and a toast says a connection is needed. When
     * online and already playing, nothing happens. Otherwise the play action is sent and the
     * now-playing text is refreshed right away.
     */
    fun requestPlay() {
        if (!NetworkUtils.isConnected(this)) {
            if (PlayerController.getInstance().isPlaying) {
                sendServiceAction(".action.ACTION_STOP")
            }
            showMessageRes(R.string.info_connect_to_play)
            return
        }
        if (PlayerController.getInstance().isPlaying) {
            return
        }
        playStream()
        updateNowPlaying()
    }

    /**
     * Resumes audio after the video screen only when it returned RESULT_OK with a true "video"
     * extra and audio was playing when it opened. wasPlaying is reset only in that true case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == videoRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            val result = data.extras?.get("video") as Boolean
            if (result) {
                if (wasPlaying)
                    togglePlaybackState();
                wasPlaying = false
            }
        }
    }

    override fun onBackPressed() {
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            // When the drawer is closed, Back moves the task to the background instead of
            // finishing the activity, so onDestroy does not run and its stop is not sent.
            moveTaskToBack(true)
        }
    }

    /**
     * Order matters here. "Secret1" sets isSecretMode before setupDrawerMenu decides whether to
     * add the restart item. The items are hidden before setupNavigation shows the ones that apply.
     * loadStation starts audio last, before the version check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AppSettings.accessor.isSecretMode = PreferencesStore(this).getBoolean("Secret1")

        findViewById<ImageView>(ResourceIds.bt_menu).setOnClickListener { openDrawer() }
        findViewById<ImageView>(ResourceIds.bt_info).setOnClickListener {}

        hideNavigationItems()
        setupNavigation()
        setupDrawerMenu()
        applyTheme()
        setupAds()
        loadStation()
        getVersion()
    }

    /**
     * Inflates the toolbar options menu. Its settings item is consumed without any action in
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * The stream is stopped before the receiver is unregistered. Without a radio list the stop
     * goes straight to PlayerController instead of through the service.
     */
    override fun onDestroy() {
        scope.cancel()
        stopOrResumeService()
        val playerReceiver = receiver
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver)
            receiver = null
        }
        super.onDestroy()
    }

    /**
     * The volume keys are always consumed, and each press steps the music stream by one. Media
     * keys fall through to the default handler when offline or without a radio list. PLAY toggles
     * only when paused, PAUSE only when actively playing, and PLAY_PAUSE always toggles. A PLAY or
     * PAUSE that does not fit the current state reaches super at the end.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            increaseVolume()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            decreaseVolume()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (!NetworkUtils.isConnected(this) || !hasRadioList()) {
                return super.onKeyDown(keyCode, event)
            }
            if (PlayerController.getInstance().isPaused) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK")
                return true
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (!NetworkUtils.isConnected(this) || !hasRadioList()) {
                return super.onKeyDown(keyCode, event)
            }
            if (PlayerController.getInstance().isPlaying && !PlayerController.getInstance().isPaused) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK")
                return true
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (!NetworkUtils.isConnected(this) || !hasRadioList()) {
                return super.onKeyDown(keyCode, event)
            }
            sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK")
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Dispatch compares the item title with the same strings passed to addDrawerItem, so the
     * counter ids are never consulted. restartApp does not return, so the checks below never run
     * for the restart item.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.title.toString()
        if (id == restartTitle) {
            restartApp()
        }
        if (id == SocialLinks.shareName) {
            // Share passes the literal "via" as its value.
            SocialLinks.openLink(SocialLinks.shareName, this, "via")
        } else if (id == SocialLinks.whatsappName) {
            SocialLinks.openLink(
                SocialLinks.whatsappName, this, AppSettings.accessor.currentStation.whatsapp
            )
        } else if (id == SocialLinks.facebookName) {
            // An fbid takes precedence over a fanpage name and is opened with the id-based link
            // type.
            if (AppSettings.accessor.currentStation.fbid.isNotBlank()) {
                SocialLinks.openLink(
                    SocialLinks.facebookIdName, this, AppSettings.accessor.currentStation.fbid
                )
            } else {
                SocialLinks.openLink(
                    SocialLinks.facebookName, this, AppSettings.accessor.currentStation.fanpage
                )
            }
        } else if (id == SocialLinks.twitterName) {
            SocialLinks.openLink(
                SocialLinks.twitterName, this, AppSettings.accessor.currentStation.twitter
            )
        } else if (id == SocialLinks.instagramName) {
            SocialLinks.openLink(
                SocialLinks.instagramName, this, AppSettings.accessor.currentStation.instagram
            )
        } else if (id == SocialLinks.youtubeName) {
            SocialLinks.openLink(SocialLinks.youtubeName, this, AppSettings.accessor.currentStation.youtube)
        } else if (id == SocialLinks.businessPhoneName) {
            // The phone item is opened with the call link type, not with its own display name.
            SocialLinks.openLink(SocialLinks.callName, this, AppSettings.accessor.currentStation.telefone)
        } else if (id == SocialLinks.siteName) {
            SocialLinks.openLink(SocialLinks.siteName, this, AppSettings.accessor.currentStation.website)
        } else if (id == SocialLinks.emailName) {
            SocialLinks.openLink(SocialLinks.emailName, this, AppSettings.accessor.currentStation.email)
        } else if (id == SocialLinks.birthdayName) {
            // Birthday, programme and promotion entries reuse the site link type, each with its
            // own URL field.
            SocialLinks.openLink(SocialLinks.siteName, this, AppSettings.accessor.currentStation.aniversario)
        } else if (id == SocialLinks.programName) {
            SocialLinks.openLink(SocialLinks.siteName, this, AppSettings.accessor.currentStation.programacao)
        } else if (id == SocialLinks.promotionsName) {
            SocialLinks.openLink(SocialLinks.siteName, this, AppSettings.accessor.currentStation.promocao)
        } else if (id == aboutTitle) {
            openAbout()
        } else if (id == closeTitle) {
            // Close stops playback before finishing. onDestroy then also runs stopOrResumeService.
            stopPlayback()
            finish()
        } else if (id == "Desenvolvedor") {
            openAboutDev()
        }
        // The drawer is closed for every item, including titles that matched nothing.
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Marks the pause so that onResume resyncs the slider, because the volume may change while the
     * screen is away.
     */
    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        if (paused) {
            paused = false
            syncVolumeBar()
        }
    }

    fun stopPlayback() {
        sendServiceAction(".action.ACTION_STOP")
    }

    /**
     * Bottom-sheet choices are dispatched on the option's title, not on the OptionRequest id.
     * That text must equal the SocialLinks names.
     */
    override fun onModalOptionSelected(tag: String?, option: Option) {
        // A snackbar naming the chosen option appears first. A title with no matching branch still
        // shows the snackbar but opens nothing.
        Snackbar.make(
            findViewById<DrawerLayout>(ResourceIds.drawer_layout), "Abrindo: ${option.title} ", Snackbar.LENGTH_SHORT
        ).show()
        when (option.title.toString()) {
            SocialLinks.whatsappName -> SocialLinks.openLink(
                SocialLinks.whatsappName, this,
                AppSettings.accessor.currentStation.whatsapp
            )
            SocialLinks.facebookName -> {
                if (AppSettings.accessor.currentStation.fbid.isNotBlank()) {
                    SocialLinks.openLink(
                        SocialLinks.facebookIdName, this, AppSettings.accessor.currentStation.fbid
                    )
                } else {
                    SocialLinks.openLink(SocialLinks.facebookName, this, AppSettings.accessor.currentStation.fanpage)
                }
            }
            SocialLinks.twitterName -> SocialLinks.openLink(
                SocialLinks.twitterName, this, AppSettings.accessor.currentStation.twitter
            )
            SocialLinks.instagramName -> SocialLinks.openLink(
                SocialLinks.instagramName, this, AppSettings.accessor.currentStation.instagram
            )
            SocialLinks.youtubeName -> SocialLinks.openLink(SocialLinks.youtubeName, this, AppSettings.accessor.currentStation.youtube)
            SocialLinks.businessPhoneName -> SocialLinks.openLink(SocialLinks.callName, this, AppSettings.accessor.currentStation.telefone)
            SocialLinks.siteName -> SocialLinks.openLink(SocialLinks.siteName, this, AppSettings.accessor.currentStation.website)
            SocialLinks.emailName -> SocialLinks.openLink(SocialLinks.emailName, this, AppSettings.accessor.currentStation.email)
            SocialLinks.birthdayName -> SocialLinks.openLink(SocialLinks.siteName, this, AppSettings.accessor.currentStation.aniversario)
            SocialLinks.programName -> SocialLinks.openLink(SocialLinks.siteName, this, AppSettings.accessor.currentStation.programacao)
            SocialLinks.promotionsName -> SocialLinks.openLink(SocialLinks.siteName, this, AppSettings.accessor.currentStation.promocao)
        }

    }

    /**
     * Handles two independent parts. Text: when metadados is "1" and metadata exists, the song and
     * artist are shown with the station name bar; otherwise the station name and slogan are shown
     * and the bar is hidden. Cover: when arte is "1", a new search starts with coverAttempts at 0.
     * Exceptions are only logged.
     */
    fun updateNowPlaying() {
        try {
            if (Radio.getInstance() != null && AppSettings.accessor.currentStation.metadados == "1") {

                val metadata = PlayerController.getInstance().metadata

                if (metadata != null) {
                    var songName = metadata.song
                    var artistName = metadata.artist

                    // --- Titulo da musica
                    if (TextUtils.isEmpty(songName)) {
                        // Example: a song of "" with artist "Band" shows the radio name as the
                        // title and "Band" as the artist.
                        songName = Radio.getInstance().getName()
                    }

                    // --- Nome do artista
                    if (TextUtils.isEmpty(artistName)) {
                        artistName = Radio.getInstance().getRadioLocation()
                    }
                    findViewById<TextView>(ResourceIds.tv_drag_song).text = songName
                    findViewById<TextView>(ResourceIds.tv_drag_singer).text = artistName
                    // The name bar is shown only in the metadata case, because the title line then
                    // holds the song instead of the station name.
                    findViewById<TextView>(ResourceIds.tv_name_bar).visibility = View.VISIBLE
                    findViewById<TextView>(ResourceIds.tv_name_bar).text =
                        AppSettings.accessor.currentStation.estacao
                } else {
                    findViewById<TextView>(ResourceIds.tv_drag_song).text =
                        AppSettings.accessor.currentStation.estacao
                    findViewById<TextView>(ResourceIds.tv_drag_singer).text =
                        AppSettings.accessor.currentStation.slogan
                    findViewById<TextView>(ResourceIds.tv_name_bar).visibility = View.GONE
                }
            } else {
                findViewById<TextView>(ResourceIds.tv_drag_song).text =
                    AppSettings.accessor.currentStation.estacao
                findViewById<TextView>(ResourceIds.tv_drag_singer).text =
                    AppSettings.accessor.currentStation.slogan
                findViewById<TextView>(ResourceIds.tv_name_bar).visibility = View.GONE
            }

            if (Radio.getInstance() != null && AppSettings.accessor.currentStation.arte == "1") {
                // Fetch CoverArt
                val metadata = PlayerController.getInstance().metadata
                val singer = metadata.artist
                val title = metadata.song
                // Without an artist no search runs: the logo is shown, the name bar is hidden, and
                // the method returns.
                if (singer.isBlank()) {
                    Log.i("CLZ", "Não há um artista, cancelar busca por capa")
                    refreshLogo()
                    findViewById<TextView>(ResourceIds.tv_name_bar).visibility = View.GONE
                    return
                }

                coverAttempts = 0
                obterCapa(singer, title)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Shows the ended message, clears the artist line and asks the service to stop.
     */
    fun onPlaybackComplete() {
        try {
            findViewById<TextView>(ResourceIds.tv_drag_song).setText(R.string.info_radio_ended_title)
            findViewById<TextView>(ResourceIds.tv_drag_singer).text = ""
            sendServiceAction(".action.ACTION_STOP")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Restores the station name, slogan and logo. onPlayerAction calls this on stop and on error.
     */
    fun resetInfo() {
        findViewById<TextView>(ResourceIds.tv_drag_song).text =
            AppSettings.accessor.currentStation.estacao
        findViewById<TextView>(ResourceIds.tv_drag_singer).text =
            AppSettings.accessor.currentStation.slogan
        refreshLogo()
    }

    /**
     * Sets the slider range to the stream's maximum and its position to the current volume. Before
     * initAudio assigns audioManager, the !! throws and the catch only logs the exception.
     */
    fun syncVolumeSlider() {
        try {
            val streamVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

            findViewById<IndicatorSeekBar>(ResourceIds.seekBar1).setMax(maxVolume)
            findViewById<IndicatorSeekBar>(ResourceIds.seekBar1).setProgress(streamVolume)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Copies the station's name, slogan, logo and stream URL into the Radio singleton, which
     * playback, logs and the text fallbacks read. It then sets the controller mode and runs
     * initAudio.
     */
    fun startDefaultStation() {
        Radio.getInstance().id = 9L
        // Nome Emissora
        Radio.getInstance().name = AppSettings.accessor.currentStation.estacao
        // Slogan - Ex: Cidade - Estado
        Radio.getInstance().radioLocation = AppSettings.accessor.currentStation.slogan
        // Capa
        Radio.getInstance().image = AppSettings.accessor.currentStation.logomarca
        // URL
        Radio.getInstance().linkRadio = AppSettings.accessor.currentStation.streaming
        PlayerController.getInstance().setMode(1)
        initAudio()
    }

    /**
     * Raises the volume by one step, clamped at the maximum. Example: with a max of 15 and a
     * current value of 15, the result is 16, clamped back to 15. The slider moves first, then the
     * system volume, and the flag 0 shows no system volume UI.
     */
    fun increaseVolume() {
        try {
            var currentVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            currentVolume++
            if (currentVolume >= maxVolume) {
                currentVolume = maxVolume
            }
            findViewById<IndicatorSeekBar>(ResourceIds.seekBar1).setProgress(currentVolume)
            audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Lowers the volume by one step, clamped at zero. Example: a current value of 0 becomes -1 and
     * is clamped back to 0.
     */
    fun decreaseVolume() {
        try {
            var currentVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)

            currentVolume--
            if (currentVolume < 0) {
                currentVolume = 0
            }

            findViewById<IndicatorSeekBar>(ResourceIds.seekBar1).setProgress(currentVolume)
            audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The play button is hidden on both paths and becomes visible again only through setPlayIcon.
     * The indicator is hidden only when it is currently visible.
     */
    fun setLoading(loading: Boolean) {
        findViewById<ImageView>(ResourceIds.btPlayRadio).visibility = View.INVISIBLE
        if (loading) {
            findViewById<AVLoadingIndicatorView>(ResourceIds.play_progressBar1).visibility =
                View.VISIBLE
            findViewById<AVLoadingIndicatorView>(ResourceIds.play_progressBar1).show()
        } else {
            if (findViewById<AVLoadingIndicatorView>(ResourceIds.play_progressBar1).visibility == View.VISIBLE) {
                findViewById<AVLoadingIndicatorView>(ResourceIds.play_progressBar1).hide()
                findViewById<AVLoadingIndicatorView>(ResourceIds.play_progressBar1).visibility =
                    View.INVISIBLE
            }
        }
    }

    /**
     * Shows the button again, picks the pause icon while playing and the play icon otherwise, and
     * reapplies cor_player as the color filter.
     */
    fun setPlayIcon(isPlaying: Boolean) {
        findViewById<ImageView>(ResourceIds.btPlayRadio).visibility = View.VISIBLE
        val playPauseIcon =
            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        findViewById<ImageView>(ResourceIds.btPlayRadio).setImageResource(playPauseIcon)
        findViewById<ImageView>(ResourceIds.btPlayRadio).setColorFilter(
            Color.parseColor(
                parseColorOrDefault(
                    AppSettings.accessor.currentStation.cor_player, "#000000"
                )
            )
        )

    }

    fun showMessageRes(resId: Int) {
        showToast(getString(resId))
    }

    /**
     * The action suffix is prefixed with the package name, so ".action.ACTION_PLAY" becomes
     * packageName followed by that suffix. The service is started rather than bound, so each call
     * is delivered as a separate start command. Exceptions are only logged.
     */
    fun sendServiceAction(action: String) {
        try {
            val intent = Intent(this, StreamService::class.java)
            intent.action = "${packageName}${action}"
            startService(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun stopOrResumeService() {
        if (hasRadioList()) {
            sendServiceAction(".action.ACTION_STOP")
        } else {
            PlayerController.getInstance().stop()
        }
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }


    /**
     * An inner class, so it can call the activity's UI methods. A dynamically registered receiver
     * runs onReceive on the main thread, so these view updates happen on the UI thread.
     */
    private inner class PlayerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) {
                return
            }
            try {
                val action: String? = intent.action

                // Null intents, empty actions, other actions and an empty KEY_ACTION all end here
                // without any effect.
                if (!TextUtils.isEmpty(action)) {
                    if (action == "${packageName}.action.ACTION_BROADCAST_PLAYER") {

                        val actionPlay = intent.getStringExtra("KEY_ACTION")
                        if (TextUtils.isEmpty(actionPlay)) {
                            return
                        }

                        // The cover-art action carries a string value and is handled apart. Every
                        // other action reads "value" as a long, which is -1 when absent.
                        if (actionPlay.equals(".action.ACTION_UPDATE_COVER_ART", true)) {
                            val value = intent.getStringExtra("value")
                            updateCoverArt(value)
                            return
                        }

                        val millis = intent.getLongExtra("value", -1)
                        onPlayerAction(actionPlay!!, millis)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    }

    /**
     * Matching is case-insensitive. The three if-chains run one after another, so LOADING,
     * DIMINISH_LOADING, RESET_INFO and BUFFERING are handled before the playback-state chain is
     * checked.
     */
    fun onPlayerAction(actionPlay: String, millis: Long) {
        if (actionPlay.equals(".action.ACTION_LOADING", true)) {
            setLoading(true)
        }
        if (actionPlay.equals(".action.ACTION_DIMINISH_LOADING", true)) {
            setLoading(false)
        }
        if (actionPlay.equals(".action.ACTION_RESET_INFO", true)) {
            updateNowPlaying()
            // updateCoverArt(null) falls back to the current model's artwork, and to the logo when
            // that is also empty.
            updateCoverArt(null)
        } else if (actionPlay.equals(".action.ACTION_BUFFERING", true)) {
            setLoading(false)
        }

        if (actionPlay.equals(".action.ACTION_COMPLETE", true)) {
            onPlaybackComplete()
            updateCoverArt(null)
        } else if (actionPlay.equals(".action.ACTION_PAUSE", true)) {
            setPlayIcon(false)
        } else if (actionPlay.equals(".action.ACTION_PLAY", true)) {
            setPlayIcon(true)
        } else if (actionPlay.equals(".action.ACTION_STOP", true) || actionPlay.equals(
                ".action.ACTION_ERROR", true
            )
        ) {
            setPlayIcon(false)
            resetInfo()
            if (actionPlay.equals(".action.ACTION_ERROR", true)) {
                showMessageRes(
                    if (NetworkUtils.isConnected(this)) R.string.info_play_error else R.string.info_connect_to_play
                )
            }
        } else if (actionPlay.equals(".action.ACTION_UPDATE_INFO", true)) {
            updateNowPlaying()
        }
    }

    /**
     * An empty URL falls back to the current model's artwork for artWorkKey. The logo is set
     * before loadImageFromUrl so the previous cover is not shown while the new one loads. No URL at
     * all shows the logo. Exceptions are only logged.
     */
    fun updateCoverArt(imageUrl: String?) {
        try {
            val url = if (TextUtils.isEmpty(imageUrl)) {
                PlayerController.getInstance().currentModel?.getArtWork(artWorkKey)
            } else {
                imageUrl
            }

            if (!TextUtils.isEmpty(url)) {
                findViewById<ImageView>(ResourceIds.img_play_song).setImageResource(R.drawable.logo)
                findViewById<ImageView>(ResourceIds.img_play_song).loadImageFromUrl(url)
            } else {
                resetPlayImage()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * On Lollipop and later, the status bar takes the darkened background color, with #F1F1F1 as
     * the fallback. On Marshmallow and later, enabled selects dark status icons, and false clears
     * all system UI flags.
     */
    fun configureStatusBar(enabled: Boolean) {
        if (DeviceSupport.isLollipopOrLater()) {
            val defaultColor = Color.parseColor(
                parseColorOrDefault(
                    AppSettings.accessor.currentStation.cor_background, "#F1F1F1"
                )
            )
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            getWindow().setStatusBarColor(darkenColor(defaultColor))
        }
        try {
            if (DeviceSupport.isMarshmallowOrLater()) {
                val decor = window.decorView
                if (enabled) {
                    decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    decor.systemUiVisibility = 0
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Shows the logo, builds the query and searches on an IO coroutine, handling the response on
     * Main. Example: artist "A" and song "B" with no results. Attempt 0 searches "A" alone and
     * coverAttempts becomes 1. A second empty response then shows the logo.
     */
    private fun obterCapa(artista: String, musica: String = "") {
        if (musica.isNotBlank()) {
            // Only a call with a song resets the counter. The artist-only retry passes no song, so
            // the count survives the retry.
            coverAttempts = 0
        }
        refreshLogo()

        Log.i("CLZ", "Capa: Etapa 1")

        val dados = if (musica.isNotBlank()) {
            // The query is "artist - song", with the song passed through stripNumberMarkers, or
            // the artist alone when there is no song.
            artista + " - " + stripNumberMarkers(musica)
        } else {
            artista
        }

        Log.i("CLZ", "Buscando: " + dados)
        val service = ItunesApiProvider.itunesService;
        // When isPlaceholderTime matches the query, no request is made and the logo stays.
        if (isPlaceholderTime(dados)) {
            refreshLogo()
            return
        }

        // A fresh CoroutineScope not tied to the activity, so onDestroy does not cancel this
        // search.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = service.searchCovers(dados, "1")
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val obj = response.body()
                        if (obj != null) {
                            // coverAttempts is incremented only after the retry call returns. By
                            // the time the retry's response arrives, it already reads 1.
                            if (obj.results.isEmpty()) {
                                Log.e(
                                    "CLZ",
                                    "1- Não há uma capa: Musica e Artista: " + artista + " - " + musica + " "
                                )
                                if (coverAttempts == 0) {
                                    Log.i("CLZ", "Buscar capa usando apenas artista: " + artista)
                                    obterCapa(artista)
                                    coverAttempts++
                                } else {
                                    refreshLogo()
                                }
                            } else {
                                // Every result is applied in turn, so with several hits the last
                                // one decides what ends up shown.
                                for (item in obj.results) {
                                    Log.i("CLZ", item.artistName)
                                    Log.i("CLZ", item.kind)
                                    Log.i("CLZ", item.trackName)
                                    Log.i("CLZ", item.artworkUrl100.replace("100x100", "800x800"))

                                    // Asks for a larger image by rewriting the 100x100 size in the
                                    // URL to 800x800.
                                    val imageUrl = item.artworkUrl100.replace("100x100", "800x800")
                                    Log.i("CLZ", "Capa encontrada!")

                                    // Only results of kind song set the cover. Any other kind
                                    // shows the logo.
                                    if (item.kind.toLowerCase() == "song") {
                                        updateCoverArt(imageUrl)

                                    } else {
                                        refreshLogo()
                                        Log.i("CLZ", "A capa não é de uma música")
                                    }
                                }
                            }
                        } else {
                            refreshLogo()
                        }
                    } else {
                        Log.e("CLZ", "Erro tipo: " + response.code())
                        refreshLogo()
                    }
                }
            } catch (e: HttpException) {
                Log.e("REQUEST", "Exception ${e.message}")
            } catch (e: Throwable) {
                Log.e("REQUEST", "Ooops: Something else went wrong")
            }
            Log.i("CLZ", "Terminou a capa...!")
        }
    }

    /**
     * A blank logomarca makes updateCoverArt fall back to the model artwork, then to the drawable
     * logo.
     */
    fun refreshLogo() {
        val url = AppSettings.accessor.currentStation.logomarca
        updateCoverArt(url)
    }

    /**
     * Ids come from the counter, so each item gets a unique id. All items use the app_group group
     * and order 0.
     */
    fun addDrawerItem(name: String, icon: Int) {
        menuItemId++
        val m: Menu = findViewById<NavigationView>(ResourceIds.nav_view).menu
        // group, id, order, title
        m.add(R.id.app_group, menuItemId, 0, name)
        m.findItem(menuItemId).setIcon(icon)
    }

    /**
     * The dialog cannot be cancelled with Back or an outside tap, so one of its two buttons must
     * close it.
     */
    fun showUpdateDialog(ctx: Context) {
        val modalContent = LayoutInflater.from(ctx).inflate(R.layout.dialog_update, null, false)

        val dialog = AlertDialog.Builder(ctx, R.style.MyAlertDialogTheme)
            .setView(modalContent)
            .setTitle("")
            .setCancelable(false)
            .setPositiveButton(getString(R.string.update_now), null)
            .setNeutralButton(getString(R.string.update_later), null)
            .show()

        // The buttons are looked up after show(), because getButton returns them only once the
        // dialog has been shown. The builder got null listeners, and the real ones are attached
        // here.
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            openStoreListing()
            dialog.dismiss()
        }

        val neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        neutralButton.setOnClickListener {
            dialog.dismiss()
        }
    }

}
