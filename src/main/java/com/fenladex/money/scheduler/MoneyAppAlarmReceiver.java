package com.fenladex.money.scheduler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receiver which is triggered when alarm goes off for some event.
 */
public final class MoneyAppAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent svc = new Intent(context, MoneyAppAlarmService.class);
        // startWakefulService keeps the device awake until the started service releases the wake
        // lock.
        startWakefulService(context, svc);
    }
}
