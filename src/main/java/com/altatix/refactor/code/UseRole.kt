package com.altatix.refactor.code

/**
 * How a use site touches the selected name.
 *
 * @property READ the name is read.
 * @property WRITE the name is written or partially assigned.
 * @property READ_WRITE the name is both read and written.
 * @property DECLARE the node declares or imports the name.
 */
public enum class UseRole {
    /** The name is read. */
    READ,

    /** The name is written or partially assigned. */
    WRITE,

    /** The name is both read and written. */
    READ_WRITE,

    /** The node declares or imports the name. */
    DECLARE;

    /** True when this use reads the selected declaration. */
    public val reads: Boolean
        get() = this == READ || this == READ_WRITE

    /** True for every role except [READ]. */
    public val writes: Boolean
        get() = this != READ
}
