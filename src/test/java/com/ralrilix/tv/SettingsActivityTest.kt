package com.ralrilix.tv

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun `settings show the version info and the credits`() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(
            "Version: 2.0\nCodigo de version: 3\nAndroid TV SDK: 35",
            activity.findViewById<TextView>(R.id.version_text).text.toString()
        )
        val credits = activity.findViewById<TextView>(R.id.credits_text).text.toString()
        assertTrue(credits.contains("Agradecimientos:\n- Comunidad de"))
        assertTrue(credits.endsWith("- ExoPlayer Team\n"))
    }
}
