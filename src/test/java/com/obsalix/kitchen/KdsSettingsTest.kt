package com.obsalix.kitchen

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obsalix.kitchen.util.KdsLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The settings dialog: save, reset, cancel, the server test, the test chime and the upgrade. */
class KdsSettingsTest : KdsTestBase() {

    private fun openSettings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        waitText("General Settings")
    }
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test fun saveResetAndCancel() {
        launch()
        openSettings()
        field("Merchant Code").performTextReplacement("DEMO02")
        // The general tab's switches, in order: Sound, Haptics, Keep screen on, Dark theme, ...
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[0].performScrollTo().performClick().assertIsOff()
        button("Save").performClick()
        waitGone("General Settings")
        assertEquals("DEMO02", prefs.getString("merchant_code", ""))
        assertFalse(prefs.getBoolean("sound_enabled", true))
        waitUntil { backend.calls("GET", "/api/orders/recent?merchantCode=DEMO02").isNotEmpty() }

        openSettings()
        field("Merchant Code").assert(hasText("DEMO02"))
        button("Reset to defaults").performClick()
        button("Reset").performClick()
        waitUntil { runCatching { field("Merchant Code").assert(hasText("YOUR_MERCHANT_CODE")) }.isSuccess }
        field("Base API (Server URL)").assert(hasText("https://api.kitchen.example"))
        button("Cancel").performClick()
        waitGone("General Settings")
        assertEquals("DEMO02", prefs.getString("merchant_code", ""))
        assertEquals(backend.url, prefs.getString("server_url", ""))
        assertFalse(prefs.getBoolean("sound_enabled", true))
    }

    @Test fun labelsFollowTheChosenLanguage() {
        launch()
        openSettings()
        button(KdsLanguage.EN.displayName).performScrollTo().performClick()
        button(KdsLanguage.DE.displayName).performClick()
        waitText("Einstellungen")
        field("Basis-API (Server URL)").assertExists()
        button("Save").performClick()
        waitText("TOKENS / TISCHE")
    }

    @Test fun connectionTestShowsTheAnswer() {
        launch()
        openSettings()
        button("Test").performClick()
        waitText("OK (", substring = true)
        assertEquals(2, backend.calls("GET", "/api/orders/recent?merchantCode=DEMO01").size)
    }

    @Test fun testChimePlays() {
        val players = recordPlayers()
        launch()
        openSettings()
        button("Test Chime").performScrollTo().performClick()
        waitUntil { playing(players) }
    }

    @Test fun apkUpgradeDownloadsAndStartsTheInstaller() {
        launch()
        openSettings()
        compose.onNode(hasText("Upgrade APK") and isSelectable()).performClick()
        compose.onNode(hasText("Upgrade APK") and !isSelectable()).performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        waitUntil { app.peekNextStartedActivity() != null }
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(100, state.apkDownloadProgress)
        assertTrue(backend.calls("GET", "/apps/kds.apk").isNotEmpty())
        waitText("Download complete, installing…")
    }
}
