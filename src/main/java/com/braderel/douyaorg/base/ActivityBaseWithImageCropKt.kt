package com.braderel.douyaorg.base

/**
 * File-private, so reusing the name and value elsewhere does not conflict.
 */
private const val REQUEST_CODE_PERMISSIONS = 200
