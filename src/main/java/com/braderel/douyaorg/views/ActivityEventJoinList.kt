package com.braderel.douyaorg.views

/**
 * Must differ from every other request code in this file, since results are told apart by this
 * value.
 */
private const val REQUEST_CODE_PERMISSIONS = 200
