package com.elvotra.route220

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.allViews
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import androidx.lifecycle.Observer
import com.elvotra.route220.database.AppDatabase
import com.elvotra.route220.util.getSelectedUser
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.elvotra.route220.viewcontrollers.activities.user.UserDetailsActivity
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.elvotra.route220.viewcontrollers.activities.loginregister.LoginActivity
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/**
 * The stand-in server of this JVM, emptied, reading credentials with the app's key; the app's database,
 * one per process as in the app, emptied too.
 */
fun standIn(): StandInServer {
    // This runs on the IO dispatcher because Room refuses clearAllTables on the main thread.
    runBlocking(Dispatchers.IO) { AppDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables() }
    return StandInServer.start(RuntimeEnvironment.getApplication().getString(R.string.encryption_key))
}

/**
 * Runs the main looper until [done] holds (network answers and Room queries arrive on other threads);
 * its clock moves on with the wall clock, so delayed posts come due.
 */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline uses the wall clock, not the looper's clock, so waiting time counts even when
    // nothing is queued.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // The timeout is checked before each round and throws IllegalStateException naming the
        // limit.
        check(System.currentTimeMillis() < deadline) { "not done within $timeoutMs ms" }
        // idleFor moves the looper clock on by 10 ms so delayed posts run. The sleep gives network
        // and Room threads time to post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    // This final idle runs whatever the last check itself caused to be posted.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The first value the LiveData delivers that [accept] takes. */
fun <T> LiveData<T>.awaitValue(accept: (T?) -> Boolean = { it != null }): T? {
    var value: T? = null
    var delivered = false
    // delivered is kept apart from value because null is a real delivery, for example an empty
    // table.
    val observer = Observer<T> { value = it; delivered = true }
    observeForever(observer)
    try {
        idleUntil { delivered && accept(value) }
    } finally {
        removeObserver(observer)
    }
    return value
}

/** Starts the app as a device would: the image loader's provider first, then the launcher. */
fun launchApp(intent: Intent? = null): MainActivity {
    // The provider goes first because Picasso takes its context from it, before the launcher loads
    // any image.
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.elvotra.route220.com.squareup.picasso")
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Logs [email] in through the login screen, as a driver types it; the app then keeps the user. */
fun logIn(email: String, password: String) {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.username_text).setText(email)
    login.findViewById<EditText>(R.id.password_text).setText(password)
    login.findViewById<View>(R.id.login_btn).performClick()
    // Only a successful login finishes the screen. Wrong credentials end in the 10 s timeout.
    idleUntil { login.isFinishing }
}

/** Waits until [activity] has started the screen [screen], and returns that intent. */
fun awaitStarted(activity: Activity, screen: Class<*>): Intent = awaitStarted(activity) { it.component?.className == screen.name }

/** Waits until [activity] has started an intent with [action], and returns it. */
fun awaitStarted(activity: Activity, action: String): Intent = awaitStarted(activity) { it.action == action }

/** The screen [screen] that [from] has started, shown. */
fun <T : Activity> next(from: Activity, screen: Class<T>): T = Robolectric.buildActivity(screen, awaitStarted(from, screen)).setup().get()

/** The profile hub, opened for the driver the app keeps as the profiles tab opens it. */
fun profileHub(): UserDetailsActivity {
    val app = RuntimeEnvironment.getApplication()
    // Without a stored user, the extra is the JSON text "null".
    return Robolectric.buildActivity(UserDetailsActivity::class.java, Intent(app, UserDetailsActivity::class.java)
        .putExtra("user", Gson().toJson(getSelectedUser(app)))).setup().get()
}

private fun awaitStarted(activity: Activity, wanted: (Intent) -> Boolean): Intent {
    var found: Intent? = null
    idleUntil {
        // All started intents are drained on each round, and the last match is kept. Non-matching
        // ones are consumed and lost.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { if (wanted(it)) found = it }
        found != null
    }
    return found!!
}

/** The texts a driver sees under [view]. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

/**
 * Taps what a driver sees labelled [label] under [root] (its text, or the hint of an empty field), as a finger
 * would: the clickable control below [root] that lies under the label's middle, topmost first; where several
 * show the label, the first that has such a control. Fails unless there is one, laid out on screen.
 */
fun tap(root: View, label: String) {
    shadowOf(Looper.getMainLooper()).idle()
    // The test fails at once when no visible view carries the label.
    val labels = labelled(root, label).ifEmpty { throw AssertionError("no \"$label\" on screen") }
    val target = labels.firstNotNullOfOrNull { shown ->
        // scrolled into sight first, as a driver would
        shown.requestRectangleOnScreen(Rect(0, 0, shown.width, shown.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        // Window coordinates match the ones under() compares against.
        val (left, top) = IntArray(2).also { shown.getLocationInWindow(it) }
        (root as? ViewGroup)?.let { under(it, left + shown.width / 2, top + shown.height / 2) }
    } ?: throw AssertionError("no control under \"$label\"")
    // A zero-height target counts as not shown, even when under() found it.
    check(target.isShown && target.height > 0) { "\"$label\" is not shown" }
    target.performClick()
}

fun Activity.tap(label: String) = tap(window.decorView, label)

/** [text] typed into the one field [picker] shows. */
fun type(picker: View, text: String) = picker.allViews.filterIsInstance<EditText>().single { it.isShown }.setText(text)

private fun labelled(view: View, label: String): List<View> = when {
    !view.isShown -> emptyList()
    // A hint counts only while the field's text is empty.
    view is TextView && (view.text.toString() == label || view.text.isEmpty() && view.hint?.toString() == label) -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { labelled(view.getChildAt(it), label) }
    else -> emptyList()
}

/** The clickable view below [group] that a touch at [x], [y] (in the window) reaches: the topmost child first. */
private fun under(group: ViewGroup, x: Int, y: Int): View? = (group.childCount - 1 downTo 0).map { group.getChildAt(it) }.firstNotNullOfOrNull { child ->
    val (left, top) = IntArray(2).also { child.getLocationInWindow(it) }
    if (!child.isShown || x !in left until left + child.width || y !in top until top + child.height) null
    else (child as? ViewGroup)?.let { under(it, x, y) } ?: child.takeIf { it.isClickable }
}

/** Whether a dialog on screen shows [text]. */
fun dialogShows(text: String): Boolean =
    ShadowDialog.getShownDialogs().any { it.isShowing && text in shownTexts(it.window!!.decorView) }

/** The row at [position] of [list], once the list shows it. */
fun rowAt(list: RecyclerView, position: Int = 0): View {
    idleUntil { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Swipes the row at [position] of [rows] away, as the list's swipe handler sees it. */
fun swipe(rows: RecyclerView, position: Int) {
    val row = rows.getChildViewHolder(rowAt(rows, position))
    // This reads ItemTouchHelper's private field by name and fails if the recyclerview library
    // renames it.
    val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
        .get((0 until rows.itemDecorationCount).map { rows.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()) as ItemTouchHelper.Callback
    // The handler is told of a left swipe directly, with no touch events.
    callback.onSwiped(row, ItemTouchHelper.LEFT)
}

/** Presses the positive button of the dialog shown last. */
fun positive() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

/** The dialog on screen that shows [text], newest first. */
fun dialogShowing(text: String): android.app.Dialog =
    ShadowDialog.getShownDialogs().last { it.isShowing && text in shownTexts(it.window!!.decorView) }
