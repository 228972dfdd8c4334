/*
 * Registers a Main-activity fragment as an activity listener for the lifetime of its view, pairing
 * addListener in onViewCreated with removeListener in onDestroyView.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.View
import com.fenladex.money.ui.activity.MainActivity

/**
 * Base class for fragments used in Main activity
 */
abstract class MainActivityFragment : BaseFragment(), MainActivity.ActivityFragmentListener {

    fun getMainActivity(): MainActivity {
        return activity as MainActivity
    }

    override fun onDestroyView() {
        // The listener is removed before super tears down the subscriptions, and the type check
        // avoids a cast failure under any other host.
        if (activity is MainActivity) {
            (activity as MainActivity).removeListener(this)
        }

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity is MainActivity) {
            (activity as MainActivity).addListener(this)
        }
    }
}
