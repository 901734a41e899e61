package family.tv.brave

import android.app.UiModeManager
import android.content.res.Configuration
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import family.tv.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BraveAudioSettingsTest {
    @Test
    fun consentArmsTheFeatureAndOpensAccessibilitySettingsAndStopDisarms() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        activity.setContent { BraveAudioSettings() }
        val screen = Screen(activity)
        screen.settle { node("brave-audio-switch") != null }
        assertEquals("Accessibility permission: not granted", screen.text("brave-audio-permission"))
        screen.click("brave-audio-switch")
        screen.settle { node("brave-audio-accept") != null }
        screen.click("brave-audio-accept")
        assertTrue(BraveAudioStore.armed(app))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        screen.click("brave-audio-stop")
        assertFalse(BraveAudioStore.armed(app))
    }
}
