/*
 * Sets a view to GONE so it takes no layout space.
 */
package unnamed

import android.view.View

fun View.gone() {
    visibility = View.GONE
}
