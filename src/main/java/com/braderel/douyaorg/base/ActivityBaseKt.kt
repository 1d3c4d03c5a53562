package com.braderel.douyaorg.base

/**
 * Private to this file, so the same name in sibling files does not clash.
 */
private const val REQUEST_CODE_PERMISSIONS = 999
