package kotlinx.coroutines

internal class z0(
        list: p1
) : a1 {
    private val e: p1 = list
    /**
     * Never active; b() exposes the list given at construction.
     */
    override val isActive: Boolean get() = false
    override fun b(): p1 = e
    override fun toString(): String = b().a("New")
}
