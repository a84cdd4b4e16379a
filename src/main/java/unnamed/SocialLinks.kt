/*
 * Turns a schema label and an id into an Android intent. openLink lowercases the schema, strips
 * its accents, and picks a branch for e-mail, dialing, websites, messaging, video, social profiles
 * or sharing. Phone ids go through normalizePhone and handles through stripAtSign. Several
 * app-specific branches check isAppInstalled against the package constants and fall back to web
 * URLs where the branch defines one. Most failures are caught and ignored, so callers get no
 * result or error back.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import br.com.dalrinex.kradio.AppSettings

object SocialLinks {

    /**
     * Prefix that stripAtSign prints next to the stripped handle.
     */
    private val logTag = "CLZ"

    // Default social media schemas
    val facebookName = "Facebook"
    /**
     * After lowercasing this becomes the facebook_id branch key; capitalised labels such as
     * Facebook, Instagram or E-mail also match their branches only after openLink lowercases them.
     */
    val facebookIdName = "facebook_id"
    val instagramName = "Instagram"
    val whatsappName = "WhatsApp"
    val youtubeName = "YouTube"
    val twitterName = "Twitter"
    val businessPhoneName = "Telefone Comercial"
    val callName = "call"

    val siteName = "Site"
    val emailName = "E-mail"
    val birthdayName = "Aniversariantes"
    val programName = "Programacao"
    val promotionsName = "Promocoes"
    val shareName = "Compartilhar"


    // Package mapping
    private val facebookPackage = "com.facebook.katana"
    private val instagramPackage = "com.instagram.android"
    private val whatsappPackage = "com.whatsapp"
    private val youtubePackage = "com.google.android.youtube"
    private val twitterPackage = "com.twitter.android"

    /**
     * With the default empty id the call does nothing, and text is read only by the WhatsApp
     * branch.
     */
    fun openLink(schema: String, context: Context, id: String = "", text: String = "") {
        if (id.isNullOrBlank()) {
            return
        }

        // For example, 'E-mail' becomes 'e-mail' and 'Compartilhar' becomes 'compartilhar'; a
        // schema that matches no branch falls through and nothing is launched.
        when (schema.toLowerCase().normalize()) {
            "e-mail" -> {
                try {
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse("mailto:$id")
                    // ACTION_SENDTO with a mailto URI limits handlers to mail apps, and the
                    // subject names the current station.
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(id))
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Contato: App ${AppSettings.accessor.currentStation.estacao}")
                    context.startActivity(intent)
                } catch (e: android.content.ActivityNotFoundException) {
                }
            }

            "call" -> {
                // Spaces, dashes, brackets and similar symbols are removed, so '(12) 345-678'
                // becomes '12345678'.
                val number = normalizePhone(id)
                // Stops when the id held only removed symbols.
                if (number.isNullOrBlank()) {
                    return
                }

                try {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$number")
                    context.startActivity(intent)
                } catch (e: Exception) {
                }
            }

            "site" -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(id))
                    context.startActivity(intent)
                } catch (e: android.content.ActivityNotFoundException) {
                }

            }

            "whatsapp" -> {
                val number = normalizePhone(id)
                // Without the app the user sees a toast instead, and there is no web fallback.
                if (isAppInstalled(whatsappPackage, context)) {
                    val uri: String
                    if (text.isNullOrBlank()) {
                        // A '+' is placed before the number, so the id is expected to already
                        // carry its country code.
                        uri = "whatsapp://send?phone=+" + number + "&abid=\"+" + number + "\""
                    } else {
                        uri = "whatsapp://send?phone=+" + number + "&abid=" + number + "&text=" + text
                    }
                    val sendIntent = Intent(Intent.ACTION_VIEW)
                    sendIntent.data = Uri.parse(uri)
                    context.startActivity(sendIntent)
                } else {
                    Toast.makeText(context, "Instale o WhatsApp para usar essa função", Toast.LENGTH_SHORT).show()
                }
            }

            "youtube" -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Targets the YouTube app with id used as a full URI; if no activity handles
                    // it, the catch opens a browser URL that treats id as a channel id.
                    intent.setPackage(youtubePackage)
                    intent.data = Uri.parse(id)
                    context.startActivity(intent)
                } catch (e: android.content.ActivityNotFoundException) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://www.youtube.com/channel/$id")
                    context.startActivity(intent)
                }
            }

            "instagram" -> {
                if (isAppInstalled(instagramPackage, context)) {
                    // Builds a profile URL with a _u segment, pinned below to the Instagram
                    // package; a failure, or a missing app, opens the plain web profile instead.
                    val uri = Uri.parse("https://instagram.com/_u/${stripAtSign(id)}")
                    val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
                    instagramIntent.`package` = instagramPackage

                    try {
                        context.startActivity(instagramIntent)
                    } catch (e: android.content.ActivityNotFoundException) {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/${stripAtSign(id)}")))
                    }

                } else {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/${stripAtSign(id)}")))
                }
            }

            "facebook" -> {
                // Here id is used as a full URI, and when the app is not installed this branch
                // launches nothing.
                if (isAppInstalled(facebookPackage, context)) {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(id)))
                    } catch (e: Exception) {
                    }

                }
            }

            "twitter" -> {
                if (isAppInstalled(twitterPackage, context)) {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=${stripAtSign(id)}")))
                    } catch (e: android.content.ActivityNotFoundException) {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/${stripAtSign(id)}")))
                    }

                } else {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/${stripAtSign(id)}")))
                }
            }

            "facebook_id" -> {
                if (isAppInstalled(facebookPackage, context)) {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$id")))
                    } catch (e: Exception) {
                    }

                }
            }

            "compartilhar" -> {
                // The share text combines the current station name with a fixed hashtag and store
                // link.
                val appName = AppSettings.accessor.currentStation.estacao
                val txtExtra = "#radio https://play.google.com/store/apps/details?id=com.example.radioapp"
                val shareMsg = "Estou ouvindo: $appName $txtExtra"
                val shareIntent = Intent(Intent.ACTION_SEND)

                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg)

                try {
                    // createChooser always shows the app picker instead of any remembered default
                    // handler.
                    context.startActivity(Intent.createChooser(shareIntent, "Compartilhar"))
                } catch (e: Exception) {
                    print(e.stackTrace)
                }
            }
        }
    }

    private fun stripAtSign(username: String): String {
        var stripedUsername = username
        // Only '@' is removed, so '@radio' becomes 'radio'.
        val symbolsToBeStripped = arrayOf("@")

        symbolsToBeStripped.forEach {
            stripedUsername = stripedUsername.replace(it, "")
        }

        println("$logTag $stripedUsername")
        return stripedUsername
    }

    private fun isAppInstalled(packageName: String, context: Context): Boolean {
        val pm = context.packageManager
        return try {
            // Any returned PackageInfo counts as installed, and NameNotFoundException counts as
            // not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    private fun normalizePhone(phone: String): String {

        // Plus signs, dots and letters are kept, so '+55 11' becomes '+5511'.
        val symbolsToBeStripped = arrayOf(" ", "-", "_", "(", ")", "[", "]", "{", "}", "*", "%", "&", "#")

        var normalizedTel = phone
        symbolsToBeStripped.forEach {
            normalizedTel = normalizedTel.replace(it, "")
        }

        return normalizedTel
    }
}
