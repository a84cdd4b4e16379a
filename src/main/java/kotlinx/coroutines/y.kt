package kotlinx.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Base class of coroutine dispatchers.
 */
public abstract class y :
    AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    /**
     * Returns whether execution has to go through [a]; `true` by default.
     */
    public open fun b(context: CoroutineContext): Boolean = true

    /**
     * Runs the given [block] in the given [context].
     */
    public abstract fun a(context: CoroutineContext, block: Runnable)

    /**
     * Final: subclasses change dispatch only through a and b; every continuation is handed to m0
     * together with this dispatcher.
     */
    @Suppress("UNCHECKED_CAST")
    public final override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        m0(this, continuation)

    override fun toString(): String = "${g0.a(this)}@${g0.b(this)}"
}
