package com.fenladex.money.ui.activity

/**
 * Ignores the emitted value; only error and completion drive the callers (the splash among them).
 * The one copy of this class: NoOpAction.java repeats it and stays out of the build.
 */
internal object NoOpAction : rx.functions.Action1<Any?> {
    /** One shared instance serves any T, since the value is never read. */
    @JvmField val instance = this

    override fun call(t: Any?) {}
}
