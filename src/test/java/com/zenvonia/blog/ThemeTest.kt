package com.zenvonia.blog

import android.app.Activity
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvonia.blog.ui.theme.睿朗的秘密基地Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest : AppTest() {
    private val prefs get() = app.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)

    private lateinit var main: MainActivity

    private fun openSettings(): Activity {
        main = launchToList().activity()
        click("⚙")
        return start<SettingsActivity>(startedIntent()).activity().also { waitForText("设置") }
    }

    /** Whether the screen's background, at the bottom middle, is dark. */
    private fun isDark(activity: Activity): Boolean {
        rule.waitForIdle()
        val screen = screen(activity)
        return Color(screen.getPixel(screen.width / 2, screen.height - 4)).luminance() < 0.5f
    }

    private fun openColourDialog() {
        click("色彩\uD83D\uDD25")
        rule.onNode(isToggleable()).performClick()
        waitForText("预设方案")
    }

    @Test
    fun job13_themeModeAppliesToBothScreensAndCancelKeepsIt() {
        val settings = openSettings()
        assertFalse(isDark(settings))
        click("色彩模式")
        click("始终深色模式")
        click("关闭")
        assertEquals(2, prefs.getInt("theme_mode", 0))
        assertTrue(isDark(settings))
        assertTrue(isDark(main))
        click("色彩模式")
        click("始终浅色模式")
        click("取消")
        assertEquals(2, BlogAppConfig.themeMode.intValue)
        assertTrue(isDark(settings))
    }

    @Test
    fun job14_themeColourFromHexFieldIsSaved() {
        openSettings()
        openColourDialog()
        click("点击前往复制更多颜色的编码>>")
        assertEquals("https://photokit.com/colors/color-picker/?lang=zh", startedIntent().dataString)
        rule.onNode(hasSetTextAction()).performTextReplacement("#B91D1D")
        click("确定")
        assertFalse(prefs.getBoolean("use_dynamic", true))
        assertEquals(0xFFB91D1D.toInt(), prefs.getInt("custom_color", 0))
        assertEquals(Color(0xFFB91D1D), BlogAppConfig.customSavedColor.value)
        rule.onNodeWithText("当前:Custom").assertExists()
    }

    @Test
    fun hexFieldTakesOnlyHashAndSixDigits() {
        openSettings()
        openColourDialog()
        for (text in listOf("B91D1D", "#B91D1", "#B91D1DD", "#B91D1G")) rule.onNode(hasSetTextAction()).performTextReplacement(text)
        click("确定")
        assertEquals(Color(0xFF6750A4), BlogAppConfig.customSavedColor.value)
    }

    @Test
    fun job15_savedModeAndColourAreInForceAtNextStart() {
        prefs.edit().putInt("theme_mode", 2).putBoolean("use_dynamic", false).putInt("custom_color", 0xFF006A60.toInt()).commit()
        main = launchToList().activity()
        assertEquals(2, BlogAppConfig.themeMode.intValue)
        assertFalse(BlogAppConfig.useDynamicColor.value)
        assertEquals(Color(0xFF006A60), BlogAppConfig.customSavedColor.value)
        assertTrue(isDark(main))
    }

    @Test
    fun themeFollowsModeSystemAndColourChoice() {
        RuntimeEnvironment.setQualifiers("+night")
        val settings = openSettings()
        var scheme: ColorScheme? = null
        (settings as SettingsActivity).setContent { 睿朗的秘密基地Theme { scheme = MaterialTheme.colorScheme } }
        fun scheme(mode: Int, dynamic: Boolean): ColorScheme {
            BlogAppConfig.themeMode.intValue = mode
            BlogAppConfig.useDynamicColor.value = dynamic
            rule.waitForIdle()
            return scheme!!
        }
        val custom = Color(0xFF944B00)
        BlogAppConfig.customSavedColor.value = custom
        scheme(0, false).run { assertEquals(custom, primary); assertTrue(background.luminance() < 0.5f) }
        scheme(1, false).run { assertEquals(custom, primary); assertTrue(background.luminance() > 0.5f) }
        scheme(2, false).run { assertEquals(custom, primary); assertTrue(background.luminance() < 0.5f) }
        scheme(1, true).run {
            assertNotEquals(custom.toArgb(), primary.toArgb())
            assertEquals(dynamicLightColorScheme(settings).primary, primary)
        }
    }
}
