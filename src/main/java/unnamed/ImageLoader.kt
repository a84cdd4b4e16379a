/*
 * Loads a URL into an ImageView through Picasso and passes the outcome to optional callbacks.
 */
package unnamed

import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

fun ImageView.loadImageFromUrl(
        url: String?,
        onSuccess: (() -> Unit)? = null,
        onError: ((throwable: Throwable) -> Unit)? = null
) {
    Picasso.get().load(url).into(this, object : Callback {
        override fun onSuccess() {
            onSuccess?.invoke()
        }

        override fun onError(e: Exception?) {
            // The error callback runs only when both it and the exception are non-null, so a null
            // exception is dropped.
            if (onError != null && e != null) {
                onError.invoke(e)
            }
        }
    })
}
