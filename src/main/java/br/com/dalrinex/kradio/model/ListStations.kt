package br.com.dalrinex.kradio.model

import java.util.ArrayList

/** Lista os objetos Station. */
class ListStations {
    /**
     * Starts empty and the reference never changes; entries are added in place.
     */
    val station = ArrayList<Station>()
}
