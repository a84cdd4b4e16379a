package br.com.dalrinex.kradio.model

import java.util.ArrayList

/** Lista os Objetos Cover. */
class ListCovers {
    /**
     * Starts empty and the reference never changes; entries are added in place.
     */
    val results = ArrayList<Cover>()
}
