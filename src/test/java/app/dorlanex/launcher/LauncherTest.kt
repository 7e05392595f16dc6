package app.dorlanex.launcher

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorlanex.launcher.Fixtures.ctx
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvolin.luigi.Entry
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class LauncherTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = Fixtures.serveDocuments()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startShowsTheRememberedDiscAsACard() {
        for (flag in listOf("toastShown", "bannerStarted")) {
            Entry::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
        }
        Fixtures.installLibrary()
        val uri = Fixtures.document("Zelda.iso", Fixtures.disc("GZLE01", "Wind Game"))
        ctx.getSharedPreferences("launcher", 0).edit().putString("disc", uri.toString()).commit()
        start()
        compose.waitUntil(5000) { runCatching { compose.onNodeWithContentDescription("Wind Game").assertExists() }.isSuccess }
        assertEquals("SAMPLESITE.EXAMPLE", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutALibrarySetupIsShown() {
        start()
        compose.onNodeWithText("Choose game library (.so)").assertExists()
    }
}
