/*
 * Gives each subclass a running StandInSite, with SiteConfig reset to the first mirror before
 * every test and the site stopped afterwards; restart swaps in a site set up differently in the
 * middle of a test.
 */
package com.ralrilix.tv

import com.ralrilix.tv.util.SiteConfig
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInSite

/**
 * Runs each test against the stand-in site, starting from its first mirror.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInSiteTestBase {
    protected var site = StandInSite()

    @Before
    fun startSite() {
        SiteConfig.activeBaseUrl = "https://site-one.example"
        site.start()
    }

    @After
    fun stopSite() = site.stop()

    protected fun restart(with: StandInSite) {
        site.stop()
        site = with.start()
    }
}
