/*
 * Formats, parses and validates text in one fixed date-time pattern, and shifts dates in place:
 * setHour and addField overwrite the receiver's own time and return that same Date object.
 */
package unnamed

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.formatDate(): String {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return format.format(this)
}
fun String.parseDate(): Date {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return format.parse(this)
}

fun Date.setHour(hour: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    val date = calendar.time
    // Only the hour changes, so minutes and seconds stay: 14:35:10 with setHour(9) becomes
    // 09:35:10.
    date.hours = hour
    this.time = date.time
    calendar.clear()
    return this
}

fun String.isValidDate(): Boolean {
    try {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        format.parse(this)
        return true
    } catch (e: ParseException) {
        return false
    }
}

fun Date.addField(field: Int, amount: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Overflow carries into larger fields, so 23:00 plus 25 hours gives 00:00 two days later.
    calendar.add(field, amount)
    this.time = calendar.time.time
    calendar.clear()
    return this
}

fun Date.addHours(hours: Int): Date = addField(Calendar.HOUR_OF_DAY, hours)
