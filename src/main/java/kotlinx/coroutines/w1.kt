package kotlinx.coroutines

object w1 {
    private val a = ThreadLocal<u0?>()

    /**
     * Creates one u0 per thread on first call, then reuses it.
     */
    fun a(): u0 {
        a.get()?.let { return it }
        val eventLoop = c()
        a.set(eventLoop)
        return eventLoop
    }

    @Suppress("unused")
    fun b() {
        a.set(null)
    }

    fun a(eventLoop: u0) {
        a.set(eventLoop)
    }
}
