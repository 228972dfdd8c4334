package com.fenladex.money.scheduler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.MaintenanceRunner;
import com.fenladex.money.data.dao.Transaction;

import java.util.Date;

/**
 * Started by MoneyAppAlarmReceiver when an alarm goes off: posts a note for each planned transaction whose date
 * has come, runs the upkeep, sets the next alarm and releases the receiver's wake lock.
 */
public final class MoneyAppAlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            MoneyApp app = MoneyApp.getInstance();
            DataManager dataManager = app.getDatabase();
            Date now = new Date();
            // Status 1 is planned.
            for (Transaction transaction : dataManager.getTransactionManager().newQueryBuilder().withStatus(1).fetch()) {
                if (!transaction.getDate().after(now)) {
                    dataManager.getNoteRepository().notifyTransactionWaiting(transaction);
                }
            }
            new MaintenanceRunner(dataManager).runMaintenance();
            app.getScheduler().reschedule();
        } finally {
            if (intent != null) {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
