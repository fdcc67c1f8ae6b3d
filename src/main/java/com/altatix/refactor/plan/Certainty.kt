package com.altatix.refactor.plan

/**
 * How confident a change is: certain or only possible.
 */
enum class Certainty(val id: String) {
    /**
     * Each id is the lowercase form of its constant's name.
     */
    CERTAIN("certain"), POSSIBLE("possible")
}
