package com.braderel.douyaorg

import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the app's tests: the stand-in server is up (and Constants pointed at it) before the
 * App starts, and each test begins with empty stored settings.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun freshConfig() = Ui.freshConfig()

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.url
        }
    }
}
