/*
 * Holds app-wide settings in one shared companion object: fixed flags and contact arrays are read
 * through getters, and any caller can read or replace mutable globals such as the current station
 * and the mode flags.
 */
package br.com.dalrinex.kradio

import br.com.dalrinex.kradio.model.Station

/** Configurações globais do App, mantidas no companion object. */
class AppSettings {
    companion object accessor {
        private val DEBUG_ENABLED = false
        private var ASPECT_RATIO = 1.6
        var currentStation = Station()
        var isSecretMode = false
        private val EMAILS: Array<String>
        private val WEBSITE_URLS: Array<String>
        private val ABOUT_TITLES: Array<String>
        private val PHONES: Array<String>
        var hasInteractionLinks = false
        var hasSocialLinks = false

        /**
         * Runs once, on first access to the companion and after the property initializers above,
         * and fills each of the four private arrays with two entries.
         */
        init {
            ASPECT_RATIO = 1.6
            EMAILS = arrayOf("contato@alfa.example", "contato@beta.example")
            WEBSITE_URLS = arrayOf("http://www.alfa.example", "http://www.beta.example")
            ABOUT_TITLES = arrayOf("Sobre o desenvolvedor", "Sobre o Distribuidor")
            PHONES = arrayOf("+5500000000001", "+5500000000002")
        }

        val isDebugEnabled: Boolean
            get() = DEBUG_ENABLED

        val aspectRatio: Double
            get() = ASPECT_RATIO


        /**
         * Returns the array itself, so a caller that writes an element changes what every later
         * caller sees.
         */
        fun getEmails(): Array<String> {
            return EMAILS
        }


        fun getWebsiteUrls(): Array<String> {
            return WEBSITE_URLS
        }


        fun getAboutTitles(): Array<String> {
            return ABOUT_TITLES
        }


        fun getPhones(): Array<String> {
            return PHONES
        }
    }
}
