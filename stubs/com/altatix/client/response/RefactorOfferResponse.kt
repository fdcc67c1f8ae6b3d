// Stand-in for the maker's client response types: one refactoring card offered at a place.
package com.altatix.client.response

/** The card [id], its [title], and what it works on ([subject]). */
data class RefactorOfferResponse(val id: String, val title: String, val subject: String)
