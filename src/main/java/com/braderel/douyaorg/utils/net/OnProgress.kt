/*
 * Receives progress reported as one floating-point value.
 */
package com.braderel.douyaorg.utils.net

interface OnProgress {
    fun onProgressPercent(p: Float)
}
