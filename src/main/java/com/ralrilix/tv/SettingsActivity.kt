/*
 * Shows a static settings screen: onCreate inflates activity_settings, then fills its version_text
 * and credits_text views, so both ids must exist in that layout. The version name and code are
 * literals written here, and only the SDK level is read from the device at runtime.
 */
package com.ralrilix.tv

import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

/**
 * Settings activity for version information and credits
 */
class SettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setupVersionInfo()
        setupCredits()
    }

    private fun setupVersionInfo() {
        val versionText = findViewById<TextView>(R.id.version_text)
        // These are fixed literals, not read from the installed package, so they change only when
        // this code is edited.
        val versionName = "2.0"
        val versionCode = 3
        versionText.text = buildString {
            append("Version: $versionName")
            append("\n")
            append("Codigo de version: $versionCode")
            append("\n")
            // SDK_INT is the API level of the device running the app.
            append("Android TV SDK: ${Build.VERSION.SDK_INT}")
        }
    }

    private fun setupCredits() {
        val creditsText = findViewById<TextView>(R.id.credits_text)
        // The credits are one string; each doubled newline leaves a blank line between sections.
        creditsText.text = buildString {
            append("Futbol Libre TV\n\n")
            append("Aplicacion de codigo abierto para ver futbol en vivo en Android TV.\n\n")
            append("Desarrollado con amor para la comunidad.\n\n")
            append("Caracteristicas:\n")
            append("- Transmisiones en vivo\n")
            append("- Guia de partidos\n")
            append("- Interfaz optimizada para TV\n")
            append("- Soporte para control remoto\n\n")
            append("Agradecimientos:\n")
            append("- Comunidad de Futbol Libre\n")
            append("- Desarrolladores de Android TV\n")
            append("- ExoPlayer Team\n")
        }
    }
}
