package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A scope whose context is [EmptyCoroutineContext].
 */
public object y0 : d0 {
    /**
     * The context holds no elements, so no job or dispatcher is attached.
     */
    override fun e(): CoroutineContext = EmptyCoroutineContext
}
