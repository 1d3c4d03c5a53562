package com.braderel.douyaorg.views

/**
 * Top-level and private, so only code in this file can use it.
 */
private val REQUEST_CODE_PERMISSIONS = 200
