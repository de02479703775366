/*
 * Declares an empty class that has no members, state or behavior.
 */
package com.gartenex.kryptos.TokenLibrary

class PresentTokenKt
