// Stand-in for the maker's client response types: the answer to list-offers.
package com.altatix.client.response

/** The cards offered at a caret or selection. */
data class RefactorOffersResponse(val offers: List<RefactorOfferResponse>)
