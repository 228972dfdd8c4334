package com.fenladex.money.ui

import com.fenladex.money.AppStart
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.ui.activity.FirstStartActivity
import com.fenladex.money.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstStartGoesThroughSetupToMainScreenWithSeedData() {
        assertTrue(AppStart.launch() is FirstStartActivity)
        val main = AppStart.completeFirstStart()
        assertTrue(main is MainActivity)
        val prefs = MoneyApp.getInstance().appPreferences
        assertEquals("USD", prefs.mainCurrencyCode)
        assertTrue(MoneyApp.getInstance().database.accountRepository.accountsFor(false, false, false).isNotEmpty())
    }
}
