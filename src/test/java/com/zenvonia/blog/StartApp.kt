/*
 * Uses launch without launchToList and waits for the page label instead of FIRST_TITLE, so it
 * still finishes when page 1 is empty.
 */
package com.zenvonia.blog

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches the app as its host does, waits past the splash until the
 * first page of articles is on screen, writes target/screenshot.png and prints the texts shown.
 * The default test run leaves it out.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = launch().activity()
        rule.mainClock.advanceTimeBy(1300)
        waitForText("第 1 页")
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        File("target/screenshot.png").outputStream().use { screen(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The unmerged tree gives one line per Text node instead of the texts merged into their
        // parent nodes.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        texts.fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        println("Screenshot: target/screenshot.png")
    }
}
