/*
 * Drives screens the way a person would under Robolectric's paused main looper: a view must lay
 * out and show before it is clicked, each click is followed by running the looper, and lists are
 * scrolled and drawn until the wanted row shows. Started screens are read from the activity's
 * shadow queue, so next, nextName and awaitNext consume intents, and starts that were passed over
 * are lost. The login, settings and photo helpers prepare CustomConfig, StandIn.server and cache
 * files, so that screens find the state a real session would leave.
 */
package com.braderel.douyaorg

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braderel.douyaorg.configs.CustomConfig
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Helpers for driving the app's screens as a person would. */
object Ui {
    /** The first view under [root] showing [text]. */
    fun find(root: View, text: String): View? {
        // Searches depth first, parent before children, and the whole text must match exactly.
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * The cast fails when no dialog has shown yet or when the latest one is not an
     * android.app.AlertDialog.
     */
    fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Clicks a view as a person would: scrolled into view, it must show on the screen; then lets the
     * main looper run what the click posted (Anko's onClick is a coroutine).
     */
    fun click(view: View) {
        // A frame runs first, so that a pending layout has given the view its size before it is
        // judged.
        frame(view)
        if (!showsOnScreen(view)) throw AssertionError("${view.resources.getResourceEntryName(view.id)} does not show (${view.width}x${view.height})")
        view.performClick()
        idle()
    }

    /**
     * Runs only the tasks already due; delayed ones wait until something moves the looper's clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Picks item [index] of the latest selector dialog. */
    fun choose(index: Int) {
        shadowOf(latestDialog()).clickOnItem(index)
        idle()
    }

    fun clickInDialog(text: String) = click(find(latestDialog().window!!.decorView, text)!!)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Types into an EditText found by id. */
    fun type(activity: Activity, id: Int, text: String) {
        // setText passes through the field's input filters and text watchers, so rewritten text
        // can be read back at once.
        activity.findViewById<android.widget.EditText>(id).setText(text)
    }

    /** Clicks a view by id and waits until [done] holds while the stand-in answers. */
    fun clickAndWait(activity: Activity, id: Int, done: () -> Boolean = { true }) {
        click(activity.findViewById(id))
        // With the default done, waitFor returns at once, because it checks done before idling.
        StandIn.waitFor(done = done)
    }

    fun nextName(activity: Activity): String? = next(activity)?.component?.className

    /** Waits, while the stand-in answers, until the activity starts [screen]; earlier starts are passed over. */
    fun awaitNext(activity: Activity, screen: Class<*>): Intent {
        var found: Intent? = null
        // Each try drains queued intents until one names screen, and the ones passed over are
        // dropped for good.
        StandIn.waitFor { found = generateSequence { next(activity) }.firstOrNull { it.component?.className == screen.name }; found != null }
        return found!!
    }

    /**
     * Lets the main looper run a frame, so that the layouts a change asked for happen, and draws the
     * window of [view] as the screen would (a pager's or a list's scroll moves on when drawn).
     */
    fun frame(view: View? = null) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        // Drawing is skipped until the window has a size, since a bitmap needs nonzero width and
        // height.
        val root = view?.rootView?.takeIf { it.width > 0 && it.height > 0 } ?: return
        root.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    /**
     * Row [index] of a list as the screen lays it out: the list scrolls it into view, and pages and
     * lists get up to a second to settle; fails when the row does not show.
     */
    fun row(rv: androidx.recyclerview.widget.RecyclerView, index: Int): View {
        rv.scrollToPosition(index)
        // Allows up to 50 frames of 20 ms each, one second of looper time, for the list to scroll
        // and bind the row.
        repeat(50) {
            frame(rv)
            rv.findViewHolderForAdapterPosition(index)?.itemView?.takeIf { shows(it) }?.let { return it }
        }
        throw AssertionError("row $index of ${rv.adapter?.itemCount} does not show (list ${rv.width}x${rv.height})")
    }

    /** Item [index] of a grid or list view as the screen lays it out, scrolled into view; fails when it does not show. */
    fun cell(list: android.widget.AbsListView, index: Int): View {
        list.setSelection(index)
        repeat(50) {
            frame(list)
            // Children are indexed from the first visible position, so index minus
            // firstVisiblePosition finds the item's view, and getChildAt yields null while it is
            // not laid out.
            list.getChildAt(index - list.firstVisiblePosition)?.takeIf { showsOnScreen(it) }?.let { return it }
        }
        throw AssertionError("item $index of ${list.adapter?.count} does not show (view ${list.width}x${list.height})")
    }

    /** Taps the item of a list view that shows [text], looking down the list as a person would. */
    fun pick(list: android.widget.AbsListView, text: String) {
        for (i in 0 until list.adapter.count) {
            val item = cell(list, i)
            if (find(item, text) != null) {
                // Passes the adapter's id for the item, as a real tap would.
                list.performItemClick(item, i, list.adapter.getItemId(i))
                return idle()
            }
        }
        throw AssertionError("no item shows $text")
    }

    /**
     * getGlobalVisibleRect is false when the parents clip the view away entirely.
     */
    private fun shows(view: View) = view.width > 0 && view.height > 0 && view.getGlobalVisibleRect(android.graphics.Rect())

    /** Scrolls the view's parents to bring it onto the screen, then tells whether it shows there. */
    private fun showsOnScreen(view: View): Boolean {
        // With immediate true the parents scroll without animation, so the check right after sees
        // the new position.
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        return shows(view)
    }

    /** The text of view [id] in each row of a list, read row by row as the screen shows them. */
    fun texts(rv: androidx.recyclerview.widget.RecyclerView, id: Int): List<String> =
        (0 until (rv.adapter?.itemCount ?: 0)).map { row(rv, it).findViewById<TextView>(id).text.toString() }

    /** Drags a finger over a view: up the screen (negative dy) or down it. */
    /** Scrolls [rv] to its last row and pulls [refresh] up there, as a user asks for the next page. */
    fun pullUp(rv: androidx.recyclerview.widget.RecyclerView, refresh: View) {
        // Brings the last row into view first, then drags 300 px up the refresh view.
        row(rv, rv.adapter!!.itemCount - 1)
        drag(refresh, -300f)
    }

    fun drag(view: View, dy: Float) {
        val t = android.os.SystemClock.uptimeMillis()
        // Every event shares one down and event time and x = 100; y starts at 400 and moves by dy
        // in two halves before the finger lifts, and each event is recycled once dispatched.
        fun ev(action: Int, y: Float) = android.view.MotionEvent.obtain(t, t, action, 100f, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        ev(android.view.MotionEvent.ACTION_DOWN, 400f)
        ev(android.view.MotionEvent.ACTION_MOVE, 400f + dy / 2)
        ev(android.view.MotionEvent.ACTION_MOVE, 400f + dy)
        ev(android.view.MotionEvent.ACTION_UP, 400f + dy)
        idle()
    }

    /** The next screen the activity started (the permission requests every screen makes aside). */
    fun next(activity: Activity): Intent? = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    /** Starts the activity an intent names, as the system would. */
    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Confirms the latest dialog (a picker's or the district picker's OK). */
    fun confirmDialog() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A picture file, as a gallery would hand one over. */
    fun photo(activity: Activity, name: String, width: Int = 300, height: Int = 200): java.io.File =
        java.io.File(activity.cacheDir, name).apply {
            // Writes a blank PNG of the given size, replacing any cache file of the same name.
            outputStream().use { android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }

    /** Adds a photo through the grid's add cell (the last) and the gallery, as a person would. */
    fun addPhoto(page: Activity, grid: android.widget.GridView, name: String) {
        val before = grid.adapter.count
        // The add cell is always the last one, and item 1 of the selector it opens is the gallery.
        click(cell(grid, before - 1).findViewById(R.id.iv_image))
        choose(1)
        val pick = shadowOf(page).nextStartedActivityForResult
        // Hands back a 40x30 picture as the gallery's result, then waits for the grid to gain one
        // cell.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo(page, name, 40, 30))))
        StandIn.waitFor { grid.adapter.count == before + 1 }
    }

    /** Runs the child screen [parent] opened for a result, drives it, and hands its result back. */
    fun <T : Activity> child(parent: Activity, drive: (T) -> Unit) {
        val request = shadowOf(parent).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(request.intent.component!!.className) as Class<T>, request.intent).setup().get()
        drive(screen)
        shadowOf(parent).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /**
     * Sets the settings singleton. Robolectric keeps statics between tests: null makes the next
     * test's App load its settings from that test's empty storage.
     */
    fun setConfig(config: CustomConfig?) {
        // single is a static field, so set takes null as its receiver.
        CustomConfig::class.java.getDeclaredField("single").apply { isAccessible = true }.set(null, config)
    }

    /** Logs in as the seeded organisation and makes it certified, on the stand-in and in the app. */
    fun loginCertified() {
        login()
        StandIn.server.users[0].put("is_certification", "1")
        // Both copies change: StandIn.server's user for later fetches, and the app's stored user
        // for checks made without a fetch.
        CustomConfig.instance.currentUser!!.put("is_certification", "1")
    }

    /** Logs in as the seeded organisation on the stand-in. */
    fun login(index: Int = 0) {
        val server = StandIn.server
        val token = server.issueToken(server.users[index])
        // The token, its expiry and the public view of the user go into the settings, and save
        // writes them so that a freshly loaded config sees the login.
        CustomConfig.instance.apply {
            this.token = token.getString("token")
            tokenExpireTime = token.getInt("expire_time")
            currentUser = server.publicUser(server.users[index])
            save()
        }
    }
}
