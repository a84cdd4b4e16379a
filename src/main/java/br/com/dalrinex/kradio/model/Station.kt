/*
 * Holds a fixed set of string-valued settings, every one with a default, so a Station can be built
 * with no arguments or from partial data.
 */
package br.com.dalrinex.kradio.model

/**
 * Every property is a read-only String, even those defaulting to "0" or "1", with volume_bar the
 * only one defaulting to "1"; changed values come through copy().
 */
data class Station(
    val estacao: String = "",
    val streaming: String = "",
    val logomarca: String = "",
    val background: String = "",
    val slogan: String = "",
    val whatsapp: String = "",
    val telefone: String = "",
    val email: String = "",
    val website: String = "",
    val studio: String = "",
    val fanpage: String = "",
    val fbid: String = "",
    val instagram: String = "",
    val twitter: String = "",
    val youtube: String = "",
    val promocao: String = "",
    val aniversario: String = "",
    val programacao: String = "",
    val cor_background: String = "",
    val cor_texto: String = "",
    val ativo: String = "0",
    val arte: String = "0",
    val metadados: String = "0",
    val admob: String = "0",
    val cor_player: String = "",
    val volume_bar: String = "1",
    val texto_sombra: String = "0",
    val bg_range: String = "0",
    val bg_controls: String = "0",
    val updtandroid: String = "0",
    val ticket: String = ""
)
