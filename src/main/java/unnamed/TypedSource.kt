/*
 * Declares an internal generic interface that joins three supertypes and adds no members.
 */
package unnamed

internal interface TypedSource<T> : MemberHolder, Invocable, TypeMarker {

}
