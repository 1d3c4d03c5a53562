/*
 * Defines a single callback with no arguments and no result, run through call().
 */
package com.braderel.douyaorg.v2.base.interfaces

interface Callback {
    fun call()
}
