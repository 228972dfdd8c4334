package com.fenladex.money.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.app.MoneyApp;

/**
 * Receiver which listens to device boot event.
 */
public final class MoneyAppBootReceiver extends BroadcastReceiver {

    /**
     * Receives a boot event and re-schedules all tasks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed action triggers re-scheduling. A null intent or any other action
        // is ignored.
        if (Intrinsics.areEqual("android.intent.action.BOOT_COMPLETED", intent != null ? intent.getAction() : null)) {
            MoneyApp.getInstance().getScheduler().reschedule();
        }
    }
}
