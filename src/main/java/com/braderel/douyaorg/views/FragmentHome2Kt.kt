package com.braderel.douyaorg.views

/**
 * Top-level and private, so only this file can refer to it.
 */
private const val REQUEST_CODE_PERMISSIONS = 10001
