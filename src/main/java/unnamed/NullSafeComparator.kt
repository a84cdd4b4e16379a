/*
 * Compares two nullable Comparable values and orders null below any non-null value.
 */
@file:JvmName("NullSafeComparator")

package unnamed

// Orders null before any non-null value
fun <T : Comparable<*>> compareNullable(first: T?, second: T?): Int {
    // The identity check also covers both being null, which gives 0.
    if (first === second) {
        return 0
    } else if (first == null) {
        return -1
    } else if (second == null) {
        return 1
    } else {
        // The cast works only if first's compareTo accepts second's type.
        @Suppress("UNCHECKED_CAST")
        return (first as Comparable<Any>).compareTo(second)
    }
}
