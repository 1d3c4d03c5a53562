/*
 * Starts each list with one placeholder entry, id "0" and an empty url, which the grid binder
 * shows as the add-photo slot.
 */
package com.braderel.douyaorg.views

internal object ImagesProvider : () -> MutableList<Map<String, String>> {
    override fun invoke(): MutableList<Map<String, String>> {
        return mutableListOf(mapOf("id" to "0", "url" to ""))
    }
}
