package com.ralrilix.tv.ui.detail

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ralrilix.tv.R

/**
 * Shows one event's details. The intent's "channel" extra is handed on as the fragment's
 * "channel" argument.
 */
class ChannelDetailsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.details_fragment, ChannelDetailsFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
