package com.fenladex.money.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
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
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setToolbar(toolbar)

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            addSettingsFragment()
        }
    }

    private fun addSettingsFragment() {
        addFragment(R.id.content_frame, FirstStepFragment.newInstance(), "settings")
    }

    /**
     * Finishing here means Back from the main screen does not return to first start.
     */
    fun openMain() {
        MainActivity.launch(this, null)
        finish()
    }
}
