package com.braderel.douyaorg.utils.net

/**
 * These values match Volley's Request.Method constants, which is why PATCH is 7.
 */
const val GET = 0
const val POST = 1
const val PUT = 2
const val DELETE = 3
const val PATCH = 7
const val REQUEST_SUCCESS = 20000
const val TOKEN_INVALID = 50100
