/*
 * Trims before matching the pattern, so surrounding spaces are accepted.
 */
package com.braderel.douyaorg.utils

object StringUtil {
    private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    @JvmStatic
    fun isEmail(s: String): Boolean = EMAIL.matches(s.trim())
}
