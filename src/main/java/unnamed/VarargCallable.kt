/*
 * Lets an implementer be invoked with any number of untyped arguments, returning R.
 */
package unnamed

interface VarargCallable<out R> : Invocable {

	public operator fun invoke(vararg args: Any?): R
}
