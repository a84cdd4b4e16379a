package unnamed

/**
 * Combines VarargCallable<R> and kotlin.Function<R>; adds no members.
 */
internal interface Producer<R> : VarargCallable<R>, kotlin.Function<R>
