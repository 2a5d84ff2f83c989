/*
 * Base class for every app test: rule setup, launching, server file overrides and cleanup. A test
 * launches through launch or launchToList. It changes server files with serve and reads started
 * intents and views through the helpers. restore then puts everything back. The frames idling
 * resource is in place for the whole test, so every rule wait also flushes snapshot writes and
 * moves the test clock.
 */
package com.zenvonia.blog

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * The first article title on page 1. Tests wait for it as the sign that the list has loaded.
 */
const val FIRST_TITLE = "Compose 入门笔记"

/**
 * Starts the app as the host does, against the stand-in server that build/run.sh starts, and lets
 * a test change the server's answers for its own run.
 */
abstract class AppTest {
    /**
     * An empty rule starts no activity. Tests launch through ActivityScenario, and the rule finds
     * whatever Compose content is on screen.
     */
    val rule = createEmptyComposeRule()

    /**
     * Under Robolectric two things can keep Compose from ever getting idle: snapshot writes from
     * the app's IO threads that land after a test, once the main looper that would apply them is
     * reset, and a dialog window whose layout waits for a frame on a clock that nothing moves.
     * At every idle check the writes are applied and the clock moves on by one frame.
     */
    private val frames = object : IdlingResource {
        override fun getName() = "frames"
        // It always reports idle, so it never blocks a wait. Its side effects are why it exists.
        override fun isIdleNow() = true.also {
            Snapshot.sendApplyNotifications()
            ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    /**
     * frames is registered outside rule, so it is in place before the compose rule starts and is
     * removed only after the rule ends. The first flush clears writes left over from an earlier
     * test.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Snapshot.sendApplyNotifications()
                IdlingRegistry.getInstance().register(frames)
                try { base.evaluate() } finally { IdlingRegistry.getInstance().unregister(frames) }
            }
        }
    }.around(rule)

    /**
     * Keeps the file's content from before the first serve call only, so a second serve on the
     * same file still restores the original.
     */
    private val changed = mutableMapOf<File, String>()
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun startProvider() {
        // The authority must match the one the manifest gives androidx.startup's provider.
        // Otherwise the provider does not run its initializers.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenvonia.blog.androidx-startup")
    }

    /** The host's part: androidx.startup's provider, then MainActivity from the launcher intent. */
    fun launch(): ActivityScenario<MainActivity> {
        startProvider()
        // !! throws if the package has no launcher activity.
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    fun <A : Activity> start(intent: Intent): ActivityScenario<A> = ActivityScenario.launch<A>(intent).also { scenarios += it }

    /** Launches and waits past the splash (1.2 s on the test clock) until page 1 is on screen. */
    fun launchToList(): ActivityScenario<MainActivity> = launch().also {
        // 1300 ms is 100 ms past the 1.2 s splash, so the list has replaced it before the wait
        // starts.
        rule.mainClock.advanceTimeBy(1300)
        waitForText(FIRST_TITLE)
    }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Each call removes the intent it returns from Robolectric's queue, so two assertions in a row
     * read two different started activities.
     */
    fun startedIntent(): Intent = shadowOf(app).nextStartedActivity

    /** Draws the activity's window as the screen shows it (needs GraphicsMode NATIVE). */
    fun screen(activity: Activity): Bitmap {
        val view = activity.window.decorView
        // Drawing uses the view's current size. A window that is not laid out yet has zero width,
        // and createBitmap throws.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /**
     * waitUntil throws once 15 s pass without a node carrying this exact text.
     */
    fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Rewrites one of the server's files, e.g. "sample.example/app/update/update_data.txt"; null removes it. */
    fun serve(path: String, text: String?) {
        // The path is relative to the working directory, under the served www tree.
        val file = File("target/stubs/www", path)
        changed.getOrPut(file) { file.readText() }
        // Deleting the file makes the server answer as for a missing file. restore writes it again
        // afterwards.
        if (text == null) file.delete() else file.writeText(text)
    }

    fun <A : Activity> ActivityScenario<A>.activity(): A {
        var activity: A? = null
        // onActivity runs its block on the main thread before returning, so activity is set when
        // it is read.
        onActivity { activity = it }
        return activity!!
    }

    fun webView(activity: Activity): WebView? {
        // Walks the view tree breadth first and returns the first WebView it meets, or null if the
        // tree has none.
        val views = mutableListOf<View>(activity.window.decorView)
        while (views.isNotEmpty()) {
            val view = views.removeAt(0)
            if (view is WebView) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) views += view.getChildAt(i)
        }
        return null
    }

    @After
    fun restore() {
        // Closed here, so that no activity outlives its test.
        scenarios.forEach { it.close() }
        // Writes back every changed file, recreating the ones serve deleted.
        changed.forEach { (file, text) -> file.writeText(text) }
        // WorkManager and androidx.startup are process-wide singletons, while Robolectric makes a
        // new application for every test: forget them so the next test's provider starts afresh.
        WorkManagerImpl.setDelegate(null)
        // Reflection sets each static field to null. The next test's startProvider then builds new
        // instances for its new application.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
