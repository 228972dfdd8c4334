package com.fenladex.money.ui.activity

/** Ignores the emitted value. */
internal object NoOpAction : rx.c.b_2<Unit> {
    override fun a(t: Unit?) {}
}
