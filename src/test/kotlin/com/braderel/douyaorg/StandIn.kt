/*
 * Starts the REST server once for the test process and points the app's server properties at it,
 * while waitFor alternates main-looper time with real sleeps until a condition holds or the
 * timeout passes.
 */
package com.braderel.douyaorg

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import restserver.RestStandIn

/** The REST stand-in, started once on 127.0.0.1 before Constants is first read. */
object StandIn {
    val server = RestStandIn()
    val url: String = server.start()

    /**
     * Runs on the object's first use, right after start, so both properties name the same url.
     */
    init {
        System.setProperty("douya.http.server", url)
        System.setProperty("douya.h5.server", url)
    }

    /** Runs the main looper until [done] holds, while Volley's threads talk to the stand-in. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }
}
