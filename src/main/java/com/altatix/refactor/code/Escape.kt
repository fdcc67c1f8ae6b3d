package com.altatix.refactor.code

/** Ways control can leave a piece of code. */
public enum class Escape { RETURN, BREAK, CONTINUE, YIELD, AWAIT, SELF }
