/*
 * Initializes SiteConfig when the application starts, before any activity runs.
 */
package com.ralrilix.tv

import android.app.Application

import com.ralrilix.tv.util.SiteConfig

class RalriLixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SiteConfig.initialize(this)
    }
}
