package com.braderel.douyaorg.base

/**
 * Two separate codes so the two permission results can be told apart.
 */
private const val REQUEST_CODE_PERMISSIONS = 200
private const val REQUEST_CODE_PERMISSIONS2 = 201
