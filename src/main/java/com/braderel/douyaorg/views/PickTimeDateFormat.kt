/*
 * A SimpleDateFormat built from a pattern, constructible only inside this module.
 */
package com.braderel.douyaorg.views

import java.text.SimpleDateFormat

class PickTimeDateFormat internal constructor(pattern: String) : SimpleDateFormat(pattern)
