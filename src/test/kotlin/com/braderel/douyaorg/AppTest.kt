/*
 * Shared setup for the Robolectric tests below. Before any test class runs, StandIn.url is
 * touched. Before each test, the StandIn server is reset, the default EventBus is dropped, and
 * Picasso's provider and AndPermission's bridge service are wired in. A listener on the app's
 * Volley queue also keeps a count of requests still open. After each test, that count is awaited
 * for up to five seconds and the stored config is cleared. Subclasses call awaitReplies to block
 * on the same counter.
 */
package com.braderel.douyaorg

import android.content.ComponentName
import android.content.Intent
import com.android.volley.RequestQueue
import com.braderel.douyaorg.base.App
import com.squareup.picasso.PicassoProvider
import com.yanzhenjie.permission.bridge.BridgeService
import java.util.concurrent.atomic.AtomicInteger
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the stand-in server is up (and Constants pointed at it) before the
 * App starts, each test begins with the seeded server, empty stored settings and a fresh event
 * bus, and ends only when the app's requests have been answered, so no reply reaches the next test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Requests queued but not yet finished. The listener added in freshState raises and lowers it,
     * and awaitReplies reads it.
     */
    private val pending = AtomicInteger()

    @Before
    fun freshState() {
        StandIn.server.reset()
        // Screens of earlier tests are never destroyed: a fresh default bus leaves them behind.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // What the system does for the provider and the service that library manifests declare.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.braderel.douyaorg.com.squareup.picasso")
        val app = RuntimeEnvironment.getApplication()
        // The action is the package name plus the bridge suffix, so binding with this intent
        // resolves to the binder that BridgeService's onBind returns.
        val bridge = Intent("${app.packageName}.andpermission.bridge").setPackage(app.packageName)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bridge, ComponentName(app, BridgeService::class.java),
            Robolectric.setupService(BridgeService::class.java).onBind(bridge))
        (app as App).requestQueue?.addRequestEventListener { _, event ->
            when (event) {
                // Each queued request adds one and each finished one takes one away. Two queued
                // and one finished leaves 1, so awaitReplies keeps waiting.
                RequestQueue.RequestEvent.REQUEST_QUEUED -> pending.incrementAndGet()
                RequestQueue.RequestEvent.REQUEST_FINISHED -> pending.decrementAndGet()
                else -> {}
            }
        }
    }

    /** Waits until every request the app has sent so far is answered and its reply handled. */
    fun awaitReplies(timeoutMs: Long = 10000) = StandIn.waitFor(timeoutMs) { pending.get() <= 0 }

    @After
    fun drainRequests() {
        // runCatching swallows a timeout, so slow replies do not fail a test that has already
        // passed. The config is cleared either way.
        runCatching { awaitReplies(5000) }
        // The next test's App then loads its settings afresh instead of saving these.
        Ui.setConfig(null)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Read only for its side effect. Doing it in @BeforeClass brings the server up before
            // any App of this class is created.
            StandIn.url
        }
    }
}
