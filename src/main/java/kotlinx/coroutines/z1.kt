package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext

internal object z1 : y() {
    override fun a(context: CoroutineContext, block: Runnable) {
        throw UnsupportedOperationException()
    }

    /**
     * False means execution need not go through a, which here always throws.
     */
    override fun b(context: CoroutineContext): Boolean = false
    override fun toString(): String = "Unconfined"
}
