/*
 * Checks that the system's app-preferences intent, limited to this package, resolves to
 * SettingsActivity, and that the activity it starts shows the version lines and the credits list.
 */
package com.ralrilix.tv

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun `the system's app settings open the version info and the credits`() {
        val context = RuntimeEnvironment.getApplication()
        // ACTION_APPLICATION_PREFERENCES is the action system settings use to open an app's own
        // settings; setPackage keeps other apps' answers out.
        val query = Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(context.packageName)
        val info = context.packageManager.resolveActivity(query, 0)!!.activityInfo
        assertEquals("com.ralrilix.tv.SettingsActivity", info.name)

        val intent = Intent(query).setClassName(info.packageName, info.name)
        // The class is loaded by the resolved name, so the test starts exactly what the manifest
        // declares for that action.
        val answered = Class.forName(info.name).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(answered, intent).setup().get()
        assertEquals(
            "Version: 2.0\nCodigo de version: 3\nAndroid TV SDK: 35",
            activity.findViewById<TextView>(R.id.version_text).text.toString()
        )
        // The credits open with a thanks heading and end with the ExoPlayer line and its newline.
        val credits = activity.findViewById<TextView>(R.id.credits_text).text.toString()
        assertTrue(credits.contains("Agradecimientos:\n- Comunidad de"))
        assertTrue(credits.endsWith("- ExoPlayer Team\n"))
    }
}
