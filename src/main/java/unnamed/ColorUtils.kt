/*
 * Checks a color string, adds a leading '#' when it is missing, and falls back to a default when
 * parsing fails. It also darkens packed color ints.
 */
@file:JvmName("ColorUtils")

package unnamed

import android.graphics.Color

fun parseColorOrDefault(corInformada: String, defaultColor: String): String {
    var corParaUsar = corInformada
    try {
        // Strings under three characters return the default as given, and the default itself is
        // never checked.
        if (corInformada.length < 3) return defaultColor
        if (corInformada[0] != '#') corParaUsar = "#" + corParaUsar

        // The parsed int is thrown away; the call only validates, and the possibly prefixed string
        // is returned.
        Color.parseColor(corParaUsar)
    } catch (e: IllegalArgumentException) {
        DebugLogger.log("Cor padrão: $defaultColor")
        corParaUsar = defaultColor
    }
    return corParaUsar
}

fun darkenColor(color: Int): Int {
    val hsv = FloatArray(3)
    Color.colorToHSV(color, hsv)
    // Scales brightness by 0.8, so a value of 1.0 becomes 0.8, while hue and saturation stay the
    // same.
    hsv[2] *= 0.8f
    return Color.HSVToColor(hsv)
}
