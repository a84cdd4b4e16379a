@file:JvmName("w0")

package kotlinx.coroutines

import kotlinx.coroutines.internal.u

private val a = u("REMOVED_TASK")
private val b = u("CLOSED_EMPTY")

fun a(): u = b

fun b(): u = a

fun c(): u0 {
    return c(Thread.currentThread())
}

/**
 * Clamps instead of overflowing: 5 gives 5,000,000; huge values give Long.MAX_VALUE.
 */
fun a(delay: Long): Long = when {
    delay <= 0 -> 0L
    delay >= Long.MAX_VALUE / 1_000_000 -> Long.MAX_VALUE
    else -> delay * 1_000_000 // convert millis to nanoseconds
}
