/*
 * Holds the request channel of one language server, reachable as a property or through requests().
 */
package app.refactor

/** One running language server, as the host started it for the open folder. */
class RefactorSession(val requests: LanguageServerRequests) {
    fun requests(): LanguageServerRequests = requests
}
