/*
 * Each call returns a new list holding one placeholder map: id "0", empty url.
 */
package com.braderel.douyaorg.views

internal object Images2Provider : () -> MutableList<Map<String, String>> {
    override fun invoke(): MutableList<Map<String, String>> {
        return mutableListOf(mapOf("id" to "0", "url" to ""))
    }
}
