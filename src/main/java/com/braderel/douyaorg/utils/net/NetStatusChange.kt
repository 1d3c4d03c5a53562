/*
 * Callbacks fired when connectivity becomes Wi-Fi, mobile or absent.
 */
package com.braderel.douyaorg.utils.net

interface NetStatusChange {
    fun onWifi()
    fun onMobile()
    fun onNoNet()
}
