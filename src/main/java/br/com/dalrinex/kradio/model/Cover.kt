package br.com.dalrinex.kradio.model

/** Dados da capa de um album. */
class Cover {
    /**
     * Every field starts as an empty string rather than null.
     */
    var kind = ""
    var trackName = ""
    var artistName = ""
    var artworkUrl100 = ""
}
