/*
 * Hosts the first-run setup. It shows FirstStepFragment, and when openMain is called it starts the
 * main screen and closes itself.
 */
package com.fenladex.money.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenladex.money.R
import com.fenladex.money.ui.fragment.FirstStepFragment

class FirstStartActivity : BaseActivity {

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, FirstStartActivity::class.java)
            context.startActivity(intent)
        }
    }

    constructor(): super("FirstStartActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_first_start)
        setupToolbar()

        // On recreation the restored fragment is kept, so the fragment is added only on first
        // creation.
        if (savedInstanceState == null) {
            addSettingsFragment()
        }
    }

    /**
     * The first screen of the app has no screen to go up to.
     */
    override fun hasUpNavigation(): Boolean = false

    private fun addSettingsFragment() {
        replaceFragment(R.id.content_frame, FirstStepFragment.create(), "settings")
    }

    /**
     * Finishing after the start keeps this screen off the back stack.
     */
    fun openMain() {
        MainActivity.start(this, null)
        finish()
    }
}
