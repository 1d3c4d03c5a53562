// Stand-in for the Pgyer crash reporter (com.pgyersdk.crash), an outside service that can't be
// reached here: registering does nothing.
package com.pgyersdk.crash

object PgyCrashManager {
    @JvmStatic
    fun register() {}
}
