package unnamed

/**
 * Combines VarargCallable<R> and kotlin.c<R>; adds no members.
 */
internal interface Producer<R> : VarargCallable<R>, kotlin.c<R>
