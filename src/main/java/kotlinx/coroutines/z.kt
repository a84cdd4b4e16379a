@file:JvmName("z")

package kotlinx.coroutines

import java.util.ServiceLoader
import kotlin.coroutines.CoroutineContext

/**
 * Looked up once, through the handler class's own class loader, when this file's class
 * initialises.
 */
private val a: List<CoroutineExceptionHandler> =
    ServiceLoader.load(
            CoroutineExceptionHandler::class.java,
            CoroutineExceptionHandler::class.java.classLoader
    ).toList()

fun a(context: CoroutineContext, exception: Throwable) {
    for (handler in a) {
        try {
            handler.handleException(context, exception)
        } catch (t: Throwable) {
            // A failing handler is reported with both exceptions combined, and the loop continues.
            Thread.currentThread().let {
                it.uncaughtExceptionHandler.uncaughtException(it, a0.a(exception, t))
            }
        }
    }
    // The thread's own handler always receives the exception, after every loaded handler.
    Thread.currentThread().let {
        it.uncaughtExceptionHandler.uncaughtException(it, exception)
    }
}
