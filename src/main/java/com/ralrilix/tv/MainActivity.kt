package com.ralrilix.tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Launcher activity. Its layout holds MainFragment, the home screen.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
