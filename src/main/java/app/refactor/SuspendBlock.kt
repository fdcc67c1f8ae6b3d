/*
 * Wraps a suspending block in a new lambda that calls it and returns its result.
 */
package app.refactor

internal class SuspendBlock {
    fun wrap(fS: suspend () -> Any?): suspend () -> Any? {
        return { fS() }
    }
}
