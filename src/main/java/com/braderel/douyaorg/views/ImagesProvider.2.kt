package com.braderel.douyaorg.views

internal object ImagesProvider : () -> MutableList<Map<String, String>> {
    override fun invoke(): MutableList<Map<String, String>> {
        // Seeds one placeholder entry, id "0" with empty url, shown as the add-photo slot.
        return mutableListOf(mapOf("id" to "0", "url" to ""))
    }
}
