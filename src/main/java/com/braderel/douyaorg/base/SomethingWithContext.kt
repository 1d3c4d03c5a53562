/*
 * Supplies the Android Context used for strings, toasts and dialogs.
 */
package com.braderel.douyaorg.base

import android.content.Context

interface SomethingWithContext {
    fun getOwnerContext(): Context
}
