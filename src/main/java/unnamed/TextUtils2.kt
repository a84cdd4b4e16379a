/*
 * Small text helpers: matching two fixed placeholder time strings, removing accents, and cutting
 * text at the first digit-in-parentheses marker.
 */
@file:JvmName("TextUtils2")

package unnamed

import java.text.Normalizer

fun isPlaceholderTime(text: String): Boolean {
    return arrayOf(
            "Unknown - Hora",
            "Unknown - Minuto"
    ).contains(text)
}

// Removes accents by stripping the combining marks left after NFD decomposition
fun String.normalize(): String {
    val regex = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
    return regex.replace(temp, "")
}

fun stripNumberMarkers(text: String): String {
    val toBeRemoved = arrayOf("(1)", "(2)", "(3)", "(4)", "(5)", "(6)", "(7)", "(8)", "(9)", "(0)")
    var normalized = text
    toBeRemoved.forEach {
        // Each pass keeps only the text before a marker, or all of it if the marker is absent, so
        // 'Song (2) live' becomes 'Song '.
        normalized = normalized.substringBefore(it)
    }
    return normalized
}
