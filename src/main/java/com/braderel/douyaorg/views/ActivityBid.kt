package com.braderel.douyaorg.views

/**
 * Marks this screen's permission request when results come back.
 */
private const val REQUEST_CODE_PERMISSIONS = 200
