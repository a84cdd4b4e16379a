/*
 * Shows an About screen built with the AboutPage library: either a default radio page or a contact
 * page chosen by the integer "Data" extra of the launching intent. onCreate colours the action bar
 * and status bar from the current station's background colour and fills the icon, description and
 * group-title fields for the chosen page. It then builds the page, which replaces the layout set
 * first. Contact pages read their title, phone, email and website from AppSettings lists at one
 * shared position. Three build-info items drive a tap-counter state machine; the right sequence
 * stores "Secret1" as true and restarts the app, while tapping the rights item outside debug mode
 * stores it as false.
 */
package br.com.dalrinex.kradio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.jireh.radioapp002.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.system.exitProcess

import mehdi.sakout.aboutpage.AboutPage
import mehdi.sakout.aboutpage.Element
import unnamed.DeviceSupport
import unnamed.PreferencesStore
import unnamed.SocialLinks
import unnamed.darkenColor
import unnamed.parseColorOrDefault

class AboutActivity : AppCompatActivity() {

    /**
     * Progress through the secret tap sequence, one counter per item: version taps, publish taps
     * and name-version taps. Any out-of-order tap sets all three back to zero.
     */
    private var firstTapCount = 0
    private var secondTapCount = 0
    private var thirdTapCount = 0

    /**
     * These defaults match case 0 in onCreate, so a Data value of 2 or more keeps them when
     * showAboutPage runs.
     */
    private var iconRes = R.drawable.ic_ipti
    private var groupTitleRes = R.string.about_contact_group_title
    private var description = ""

    private val primaryColorHex: String
        get() = getString(R.color.colorPrimary)

    /**
     * Gives "label: name" when the director string has content, and otherwise a single space.
     */
    private val directorInfo: String
        get() {
            return if (getString(R.string.radio_diretor).length > 0)
                getString(R.string.about_diretor) + ": " + getString(R.string.radio_diretor)
            else
                " "
        }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        val defaultColor = primaryColorHex
        // The station background colour is used unless parseColorOrDefault falls back to the
        // primary colour; Color.parseColor throws if the chosen string is not a valid colour.
        val color = parseColorOrDefault(AppSettings.currentStation.cor_background, defaultColor)

        val intValue = Color.parseColor(color)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(intValue))

        // Passing false gives dark status-bar icons, because on Marshmallow and later it clears
        // every systemUiVisibility flag.
        applyStatusBarStyle(false)

        val extras = intent.extras
        // A missing extra, or a missing "Data" key (getInt returns 0 then), picks a page: no
        // extras at all gives -1 and the default page.
        val data = if (extras != null) extras.getInt("Data") else -1

        if (data >= 0) {
            when (data) {
                0 -> {
                    iconRes = R.drawable.ic_ipti
                    description = getString(R.string.about_description)
                    groupTitleRes = R.string.about_contact_group_title
                }

                1 -> {
                    iconRes = R.drawable.ic_jireh
                    description = getString(R.string.about_description_partiner)
                    groupTitleRes = R.string.about_contact_group_title_partiner
                }
            }

            // showAboutPage reads the fields set just above, so they must be assigned before this
            // call.
            showAboutPage(data)
        } else
            showDefaultAboutPage()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The home (up) arrow enabled in onCreate is routed to the same back handling.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a centred heading row with no icon and no click action, used as a group title.
     */
    private fun createTextItem(titleRes: Int): Element {
        val element = Element()
        element.setTitle(getString(titleRes))
        element.setGravity(Gravity.CENTER)
        return element
    }

    private fun createRightsItem(url: String): Element {
        val element = Element()
        if (AppSettings.isDebugEnabled) {
            element.setTitle(getString(R.string.direitos_info))
            element.setGravity(Gravity.START)
        }
        else {
            element.setTitle(getString(R.string.direitos, getString(R.string.app_name)))
            element.setGravity(Gravity.START)
            // Outside debug mode, tapping the rights line turns the secret flag off again; in
            // debug mode the row only shows text.
            element.setOnClickListener { PreferencesStore(this).putBoolean("Secret1", false) }
        }
        return element
    }

    private fun createEmailItem(url: String): Element {
        val element = Element()
        element.setTitle(getString(R.string.about_label_email))
        element.setGravity(Gravity.START)
        element.setIconDrawable(R.drawable.about_icon_email)
        // Each contact row passes SocialLinks a type name plus the value for this page, and
        // openLink decides how to open it.
        element.setOnClickListener { SocialLinks.openLink(SocialLinks.emailName, this@AboutActivity, url) }

        return element
    }

    private fun createWebsiteItem(url: String): Element {
        val element = Element()
        element.setTitle(getString(R.string.about_website))
        element.setGravity(Gravity.START)
        element.setIconDrawable(R.drawable.about_icon_link)
        element.setOnClickListener { SocialLinks.openLink(SocialLinks.siteName, this@AboutActivity, url) }

        return element
    }

    private fun createWhatsAppItem(url: String): Element {
        val element = Element()
        element.setTitle(getString(R.string.about_whats_app_title))
        element.setIconTint(R.color.colorWhatsAppLogo)
        element.setGravity(Gravity.START)
        element.setIconDrawable(R.drawable.ic_whatsapp_gray)
        element.setOnClickListener { SocialLinks.openLink(SocialLinks.whatsappName, this@AboutActivity, url) }

        return element
    }

    /**
     * The publish, version and name-version rows report tap levels 2, 1 and 3 to onItemClicked,
     * which tracks the unlock sequence.
     */
    private fun createPublishItem(): Element {
        val element = Element()
        element.setTitle(getString(R.string.publish) + "  2")
        element.setGravity(Gravity.START)
        element.setIconDrawable(R.drawable.ic_check_box)
        element.setOnClickListener { onItemClicked(2) }

        return element
    }

    private fun createVersionItem(): Element {
        val element = Element()
        element.setTitle(getString(R.string.version) + "  2.1")
        element.setGravity(Gravity.START)
        element.setIconDrawable(R.drawable.ic_check_box)
        element.setOnClickListener { onItemClicked(1) }

        return element
    }

    private fun createNameVersionItem(): Element {
        val element = Element()
        element.setTitle(getString(R.string.name_version) + " " + getString(R.string.app_version_name) + " " + AppSettings.aspectRatio)
        element.setGravity(Gravity.START)
        element.setIconDrawable(R.drawable.ic_check_box)
        element.setOnClickListener { onItemClicked(3) }

        return element
    }

    private fun createShareItem(url: String): Element {
        val element = Element()
        element.setTitle(getString(R.string.about_share))
        element.setGravity(Gravity.START)
        element.setIconDrawable(R.drawable.ic_menu_share)
        element.setOnClickListener { SocialLinks.openLink(SocialLinks.shareName, this@AboutActivity, url) }

        return element
    }

    private fun showDefaultAboutPage() {
        title = "Sobre a Rádio"

        val aboutPage = AboutPage(this)
                .setImage(R.drawable.logo_wide)
                .setDescription(directorInfo)
                .addItem(createTextItem(R.string.about_radio_group_title))
                .addPlayStore("br.com.jireh.radioapp002", getString(R.string.about_rate))
                .addItem(createShareItem("via"))
                .addItem(createTextItem(R.string.about_radio_legal))
                .addItem(createRightsItem(""))
                .create()

        // The description view is hidden only when its text is empty.
        val description = aboutPage.findViewById<TextView>(R.id.description)
        description.gravity = Gravity.CENTER
        val text = description.text
        if (text.isEmpty())
            description.visibility = View.GONE
        val image = aboutPage.findViewById<ImageView>(R.id.image)
        val imgParams = image.layoutParams as LinearLayout.LayoutParams
        imgParams.topMargin = 0
        // Converts 16 dp to pixels, for example 32 px at density 2.0. The layout params object is
        // changed in place before the page is shown.
        imgParams.bottomMargin = (16 * this.getResources().getDisplayMetrics().density).toInt()
        setContentView(aboutPage)
    }

    private fun showAboutPage(pos: Int) {
        // The same pos indexes the titles, phones, emails and website lists, so each list needs an
        // entry at that position.
        title = AppSettings.getAboutTitles()[pos]

        val aboutPage = AboutPage(this)
                .setImage(iconRes)
                .setDescription(description)
                .addItem(createTextItem(groupTitleRes))
                .addItem(createWhatsAppItem(AppSettings.getPhones()[pos]))
                .addItem(createEmailItem(AppSettings.getEmails()[pos]))
                .addItem(createWebsiteItem(AppSettings.getWebsiteUrls()[pos]))
                .addItem(createTextItem(R.string.app_data))
                .addItem(createVersionItem())
                .addItem(createPublishItem())
                .addItem(createNameVersionItem())
                .create()

        val description = aboutPage.findViewById<TextView>(R.id.description)
        description.gravity = Gravity.LEFT
        val image = aboutPage.findViewById<ImageView>(R.id.image)
        val imgParams = image.layoutParams as LinearLayout.LayoutParams
        imgParams.topMargin = 0
        imgParams.bottomMargin = (16 * this.getResources().getDisplayMetrics().density).toInt()
        setContentView(aboutPage)
    }

    // Tap sequence 3x version, 1x publish, 2x name version unlocks the secret mode
    private fun onItemClicked(nivel: Int) {
        // In debug mode taps are ignored, so the counters never move.
        if (AppSettings.isDebugEnabled)
            return;

        when (nivel) {
            1 -> {
                // Taps on version count 0, 1, 2, 3; a fourth tap finds the count in 3..5 and
                // resets everything, so exactly three are needed.
                if (firstTapCount <= 5 &&
                        firstTapCount >= 3)
                {
                    firstTapCount = 0
                    secondTapCount = 0
                    thirdTapCount = 0
                }
                else {
                    firstTapCount++
                }
            }
            2 -> {
                // Publish counts only once three version taps are in place; a second publish tap,
                // or one made too early, resets all counters.
                if (secondTapCount < 1 &&
                        firstTapCount == 3)
                {
                    secondTapCount++;
                }
                else {
                    firstTapCount = 0
                    secondTapCount = 0
                    thirdTapCount = 0
                }
            }
            3 -> {
                // Name version counts only after 3 version taps and 1 publish tap, up to 2 taps; a
                // third tap resets.
                if (thirdTapCount < 2 &&
                        firstTapCount == 3 &&
                        secondTapCount == 1)
                {
                    thirdTapCount++;
                }
                else {
                    firstTapCount = 0
                    secondTapCount = 0
                    thirdTapCount = 0
                }
            }
        }
        // This is checked after every tap. For example, version ×3 gives 3,0,0, then publish gives
        // 3,1,0, and name version ×2 gives 3,1,2, which matches.
        if (firstTapCount == 3 &&
                secondTapCount == 1 &&
                thirdTapCount == 2)
            // Runs on the main thread so the toast can show and the delay does not block the UI
            // before the restart.
            GlobalScope.launch(Dispatchers.Main) {
                showToast(this@AboutActivity, "Modo secreto (1) liberado, reinciando o App");
                
                PreferencesStore(this@AboutActivity).putBoolean("Secret1", true)

                // Wait 5 seconds
                delay(5000)
                
                restartApp()
            }
    }

    private fun showToast(context: Context, message:String){
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * Declared Nothing because exitProcess never returns. The alarm set first is what brings the
     * app back up.
     */
    private fun restartApp(): Nothing {

        val requestId = 101
        val intent = Intent(this.baseContext, SplashActivity::class.java)

        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request id 101 before this
        // one is created.
        val mPendingIntent = PendingIntent.getActivity(
                this,
                requestId,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        )

        val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Fires SplashActivity about 100 ms from now on wall-clock time, after the process has
        // exited.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        exitProcess(0)
    }

    private fun applyStatusBarStyle(lightStatusBar: Boolean) {
        // Before Lollipop, window.statusBarColor does not exist, so the colour step is skipped.
        if (DeviceSupport.isLollipopOrLater()) {
            val defaultColor = "#F1F1F1"
            val color = parseColorOrDefault(AppSettings.currentStation.cor_background,
                    defaultColor)

            val intValue = Color.parseColor(color)
            // The status bar colour only takes effect when the window draws system bar backgrounds
            // and the status bar is not translucent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // darkenColor gives a shade of the background colour for the status bar, with #F1F1F1
            // as the fallback colour.
            window.statusBarColor = darkenColor(intValue)
        }
        // Any exception while setting the status-bar flags is printed and ignored, so the screen
        // still opens.
        try {
            if (DeviceSupport.isMarshmallowOrLater()) {
                val decor = window.decorView

                if (lightStatusBar) {
                    decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

                } else {
                    decor.systemUiVisibility = 0
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }
}
