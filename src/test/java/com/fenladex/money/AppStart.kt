package com.fenladex.money

import android.app.Activity
import android.content.Intent
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.ui.activity.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app from its launcher as a user would, for the tests: the splash hands on to the next screen,
 * which is followed until no further screen is started.
 */
object AppStart {

    /** Starts the launcher with the given intent action (a section name or none) and returns the screen shown. */
    fun launch(action: String? = Intent.ACTION_MAIN): Activity {
        val intent = Intent(MoneyApp.getInstance(), SplashActivity::class.java).setAction(action)
        return follow(Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get())
    }

    /** Follows the screens that [from] starts and returns the last one. */
    fun follow(from: Activity): Activity {
        var shown = from
        while (true) {
            ShadowLooper.idleMainLooper()
            val next = shadowOf(shown).nextStartedActivity ?: return shown
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            last = Robolectric.buildActivity(type, next).setup()
            shown = last!!.get()
        }
    }

    /** The last screen that [follow] started. */
    private var last: ActivityController<Activity>? = null

    /** Re-creates the last screen that [follow] started, as a rotation does, and returns the new one. */
    fun recreate(): Activity = last!!.recreate().get().also { ShadowLooper.idleMainLooper() }

    /** Goes through the first start with its defaults (Next on the setup screen) and returns the main screen. */
    fun completeFirstStart(): Activity {
        val setup = launch()
        setup.findViewById<android.view.View>(R.id.next_btn).performClick()
        return follow(setup)
    }
}
